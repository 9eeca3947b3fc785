/*
 * Drives the auction offer detail screen against the test game server. Each test logs in as jane,
 * builds the screen from an intent that carries an offer id and sometimes a planet, and waits for
 * its requests before checking anything. Results are checked on screen through views, toasts,
 * alert dialogs and the next started activity. They are also checked in the server-side world, so
 * a bid or a removal is shown to have reached the server and not only the display.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.models.Account;

import gameserver.World;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AuctionDetailedOfferActivityTest extends WithServer {

    /**
     * Login has to finish before the screen is built, because the screen sends its own requests
     * during setup. The second wait lets those answers arrive, so the returned activity already
     * shows the server's data.
     */
    private AuctionDetailedOfferActivity open(Intent intent) {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        AuctionDetailedOfferActivity offer = Robolectric.buildActivity(AuctionDetailedOfferActivity.class, intent).setup().get();
        waitForRequests();
        return offer;
    }

    private static String text(AuctionDetailedOfferActivity offer, int id) {
        return ((TextView) offer.findViewById(id)).getText().toString();
    }

    @Test
    public void offerDetailsShowTheFieldsAndBidders() {
        AuctionDetailedOfferActivity offer = open(new Intent().putExtra("id", "5501"));

        assertEquals("Sollomate Pistol", text(offer, R.id.item_name));
        assertEquals("Carl Card", text(offer, R.id.seller));
        assertEquals("10.00", text(offer, R.id.opening_bid));
        assertEquals("12.00", text(offer, R.id.current_bid));
        assertEquals("20.00", text(offer, R.id.buyout_bid));
        assertEquals("11.88 PED", text(offer, R.id.item_value));
        // The first bidder is read from child 1 of the table, not child 0, at column 0 of that
        // row.
        TableLayout bidders = (TableLayout) offer.findViewById(R.id.bidder_table);
        assertEquals("Dora Double", ((TextView) ((TableRow) bidders.getChildAt(1)).getChildAt(0)).getText().toString());
        // Offer 5501 is not jane's, so only the bid button shows; offer 5503 in
        // ownOfferCanBeRemoved shows the reverse.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.place_bid).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.remove_offer).getVisibility());

        // The item info button leads to ItemDetailedActivity, whose header must name the same item
        // once its request is answered.
        offer.findViewById(R.id.item_info).performClick();
        ItemDetailedActivity info = next(offer, ItemDetailedActivity.class);
        waitForRequests();
        assertEquals("Sollomate Pistol", ((TextView) info.findViewById(R.id.item_info_header_text)).getText().toString());
    }

    @Test
    public void bidGoesThroughThePickerWithinItsRange() {
        AuctionDetailedOfferActivity offer = open(new Intent().putExtra("id", "5501"));
        offer.findViewById(R.id.place_bid).performClick();

        // The picker digits are the bid in hundredths: 000001000 is 10.00, below the 12.01
        // minimum, which is the 12.00 current bid plus 0.01. The alert appears and no bid is sent.
        pick("000001000");
        assertEquals("The lowest bid allowed is 12.01 PED.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // 000002500 is 25.00, above the 20.0 buyout, so it is refused as well; the server still
        // holds only the one bid it had.
        pick("000002500");
        assertEquals("The highest bid allowed is 20.0 PED.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, world.offers.get(0).bids.size());

        // 000001500 is 15.00, inside the range, so the bid is sent. Jane's balance drops from
        // 1234.56 to 1219.56, and the screen moves on to the offers list.
        pick("000001500");
        waitForRequests();
        assertEquals(offer.getString(R.string.success_placedbid), ShadowToast.getTextOfLatestToast());
        World.Offer pistol = world.offers.get(0);
        assertEquals(15, pistol.leading().price, 0.001);
        assertEquals("Jane Doe", pistol.leading().bidder.avatarName);
        assertEquals(AuctionOffersActivity.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1219.56", Account.getInstance(context).getBalance());
    }

    @Test
    public void ownOfferCanBeRemoved() {
        // Offer 5503 belongs to jane, so removal is offered instead of bidding.
        AuctionDetailedOfferActivity offer = open(new Intent().putExtra("id", "5503"));
        assertEquals(View.VISIBLE, offer.findViewById(R.id.remove_offer).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.place_bid).getVisibility());

        offer.findViewById(R.id.remove_offer).performClick();
        waitForRequests();
        assertEquals(offer.getString(R.string.auction_removedoffer_message), ShadowToast.getTextOfLatestToast());
        assertTrue(offer.isFinishing());
        assertFalse(world.offers.stream().anyMatch(o -> o.id.equals("5503")));
        // The removed offer's item, 9503, must be back in jane's storage on the server.
        assertTrue(world.account("jane").storage.stream().anyMatch(item -> item.id.equals("9503")));
    }

    @Test
    public void offerThatNoLongerExistsSaysSoAndCloses() {
        // No offer 4242 exists, so the screen shows a no-such-offer alert instead of details.
        AuctionDetailedOfferActivity offer = open(new Intent().putExtra("id", "4242"));

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(offer.getString(R.string.general_nosuchoffer_message), dialog.getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the looper run the work queued by the button click before the finishing check.
        idle();
        assertTrue(offer.isFinishing());
    }

    @Test
    public void offerOnAnotherPlanetIsAskedForThere() {
        // With the planet extra set, the request is answered with offer 5505's data from that
        // planet.
        AuctionDetailedOfferActivity offer = open(new Intent().putExtra("id", "5505").putExtra("planet", "2"));

        assertEquals("Laser Sight", text(offer, R.id.item_name));
        assertEquals("Dora Double", text(offer, R.id.seller));
    }
}
