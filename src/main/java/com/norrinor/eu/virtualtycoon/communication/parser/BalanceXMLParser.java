/*
 * Reads an account balance from the text of a balance element into a double.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.utils.Log;

public class BalanceXMLParser extends XMLParser {

    public double balance = 0.0;

	public void endElement(String namespaceURI, String localName, String qName) {
        // Matched case-sensitively. Every other element's text is only logged, and non-numeric
        // balance text throws NumberFormatException.
        if(localName.equals("balance")) {
        	balance = Double.parseDouble(currentText);
        } else {
        	Log.d(TAG, "Ignoring content: " + currentText);
        }
        currentText = "";
    }
}
