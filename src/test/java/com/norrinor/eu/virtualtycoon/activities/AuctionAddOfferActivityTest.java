/*
 * Runs the sell form against the local game server after jane logs in. The tests pick the days,
 * the opening bid and the buyout bid through the wheel picker, check the fee and markup labels,
 * and submit. A second case shows a buyout below the opening bid refused with a dialog, with the
 * earlier value kept.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;

import gameserver.World;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AuctionAddOfferActivityTest extends WithServer {

    private AuctionAddOfferActivity form;

    @Before
    public void openForm() {
        // Logging in first and waiting lets every login request finish before the form opens.
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        // Item 9001 of class 5001, quantity 0 and an item value of 10.94.
        Intent sell = new Intent().putExtra("id", "9001").putExtra("class", "5001").putExtra("quantity", 0L).putExtra("itemValue", 10.94);
        form = Robolectric.buildActivity(AuctionAddOfferActivity.class, sell).setup().get();
        waitForRequests();
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void storageItemBecomesAnOffer() {
        assertEquals("Sollomate Pistol", text(R.id.item_name));
        form.findViewById(R.id.auction_days).performClick();
        // pick asserts that the count of wheels matches the digits, so the days picker has a
        // single wheel here.
        pick("5");
        form.findViewById(R.id.auction_openingbid).performClick();
        // Seven wheels for the bid; "0000015" sets 15.
        pick("0000015");
        // Waits for the requests the pick started before the labels are read.
        waitForRequests();
        assertEquals("15", text(R.id.auction_openingbid_label));
        assertEquals("0.65 PED", text(R.id.item_auctionfee));
        assertEquals("137.14%", text(R.id.item_markup));
        ((ToggleButton) form.findViewById(R.id.auction_buyout)).setChecked(true);
        form.findViewById(R.id.auction_buyoutbid).performClick();
        pick("0000030");
        waitForRequests();
        // Markup now follows the buyout of 30, which is twice the opening bid of 15.
        assertEquals("274.29%", text(R.id.item_markup));

        form.findViewById(R.id.accept).performClick();
        waitForRequests();
        assertEquals(form.getString(R.string.auction_offeradded), ShadowToast.getTextOfLatestToast());
        assertEquals(AuctionOffersActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The offer added last in the world is the new one.
        World.Offer offer = world.offers.get(world.offers.size() - 1);
        assertEquals("9001", offer.item.id);
        assertEquals(15, offer.startPrice, 0.001);
        assertEquals(30, offer.buyout, 0.001);
        // The item has left jane's storage.
        assertFalse(world.account("jane").storage.stream().anyMatch(item -> item.id.equals("9001")));
        // The balance drops by 0.8, though 0.65 showed as the fee before the buyout was set.
        assertEquals(1234.56 - 0.8, world.account("jane").balance, 0.001);
    }

    @Test
    public void refusedPickKeepsThePreviousBid() {
        form.findViewById(R.id.auction_days).performClick();
        pick("3");
        form.findViewById(R.id.auction_openingbid).performClick();
        pick("0000015");
        ((ToggleButton) form.findViewById(R.id.auction_buyout)).setChecked(true);
        form.findViewById(R.id.auction_buyoutbid).performClick();
        pick("0000012");
        // 12 is below the opening bid of 15, so the pick is refused with this message.
        assertEquals("The value must be at least 15.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Closes the refused pick through the form's cancel callback.
        form.cancelNumericWheelCallback(null);
        waitForRequests();
        // The buyout label stays at 15, and the markup stays at the figure for 15.
        assertEquals("15", text(R.id.auction_buyoutbid_label));
        assertEquals("137.14%", text(R.id.item_markup));

        form.findViewById(R.id.accept).performClick();
        waitForRequests();
        // The submitted offer carries the kept buyout of 15.
        assertEquals(15, world.offers.get(world.offers.size() - 1).buyout, 0.001);
    }
}
