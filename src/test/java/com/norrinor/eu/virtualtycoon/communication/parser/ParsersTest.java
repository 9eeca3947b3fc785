/*
 * Runs the parsers on fixed server XML under Robolectric and checks the fields they fill, with a
 * fresh parser in each test. An error element must make tryParse return false for both
 * PingXMLParser and SuccessXMLParser, and leave message holding just the user_message text.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The answers that the screens rest on, read by the parsers as the server words them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void errorMessageIsTheUserMessageAlone() {
        // The code 17 lies beside the message, so a message that took in all the element's text
        // would not equal "Session expired".
        String error = "<error>\n  <code>17</code>\n  <user_message>Session expired</user_message>\n</error>";
        PingXMLParser ping = new PingXMLParser("");
        assertFalse(ping.tryParse(error));
        assertEquals("Session expired", ping.message);
        SuccessXMLParser success = new SuccessXMLParser();
        assertFalse(success.tryParse(error));
        assertEquals("Session expired", success.message);
    }

    @Test
    public void residueKeepsItsAmountBesideTheStorageAmount() {
        BlueprintInfoXMLParser parser = new BlueprintInfoXMLParser();
        // Amount 3 and storage_amount 7 differ, so a parser that read the wrong element would give
        // "7" and fail the check.
        parser.tryParse("<bp id=\"8802\"><residue_list><item><class>5201</class><amount>3</amount><storage_amount>7</storage_amount></item>"
                + "</residue_list></bp>");
        assertEquals("3", parser.blueprint.getResidues().get(0).getAmount());
    }

    @Test
    public void attachmentsStartTheirList() {
        ItemInfoXMLParser parser = new ItemInfoXMLParser();
        // The attachment's id 9301 is an attribute and the item's own 9002 is an element, so the
        // check on get(0).getId() tells the two apart.
        parser.tryParse("<response><item_info><id>9002</id><class>5002</class><attachments><attachment id=\"9301\" indent=\"0\"><class>5301</class>"
                + "</attachment></attachments></item_info></response>");
        assertEquals(1, parser.item.getAttachments().size());
        assertEquals("9301", parser.item.getAttachments().get(0).getId());
    }
}
