/*
 * Exercises the auction offers list and the screens it leads to. Setup walks from the main menu
 * through the auction hub into the offers list, as a user would. The tests then cover paging,
 * search, sorting, the my-offers, my-bids and won tabs, item clicks, filter settings and the
 * category picker. Filter and category choices are made on separately built settings screens and
 * torn down. A freshly built offers screen is then checked for the narrowed list, which shows that
 * the choice reaches its next request.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.models.AuctionOffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AuctionOffersActivityTest extends WithServer {

    /**
     * Set by openOffers; tests that build a new offers screen reassign list, so names() reads that
     * screen's adapter.
     */
    private AuctionOffersActivity offers;
    private ListView list;

    @Before
    public void openOffers() {
        MainMenuActivity menu = logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        // The auction entry in the menu slider is found by its tag, not by an id.
        menu.findViewById(R.id.menuslider).findViewWithTag("auction").performClick();
        AuctionActivity hub = next(menu, AuctionActivity.class);
        // The hub callbacks are called directly with a null view. The orders one is checked only
        // for the activity it starts, then the offers one is used to reach the list.
        hub.ordersCallback(null);
        assertEquals(AuctionOrdersActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.offersCallback(null);
        offers = next(hub, AuctionOffersActivity.class);
        waitForRequests();
        list = (ListView) offers.findViewById(R.id.itemlist);
    }

    /**
     * Item names in adapter order, taken from the AuctionOffer models, not from rendered rows.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AuctionOffer) list.getAdapter().getItem(i)).getItemName());
        }
        return names;
    }

    /**
     * Every tab switch sends a request, so the wait comes before any read of the list.
     */
    private void tab(int id) {
        offers.findViewById(id).performClick();
        waitForRequests();
    }

    @Test
    public void allOffersSearchSortAndPage() {
        assertEquals("Calypso", ((TextView) offers.findViewById(R.id.planet)).getText().toString());
        // The first page holds 20 offers; loadMore appends the remaining 4, giving 24.
        assertEquals(20, list.getAdapter().getCount());
        View pistol = list.getAdapter().getView(names().indexOf("Sollomate Pistol"), null, list);
        assertEquals("12.00", ((TextView) pistol.findViewById(R.id.auction_itembid)).getText().toString());
        assertEquals("20.00", ((TextView) pistol.findViewById(R.id.auction_itembuyout)).getText().toString());

        offers.loadMore();
        waitForRequests();
        assertEquals(24, list.getAdapter().getCount());

        // Searching "Ore Sample 1" leaves 10 matches.
        type(offers, R.id.search, "Ore Sample 1");
        waitForRequests();
        assertEquals(10, list.getAdapter().getCount());

        // The search is cleared and awaited before sorting, so the sort runs over the whole list.
        type(offers, R.id.search, "");
        waitForRequests();
        // The column header tagged y is clicked twice, waiting after each click. After the second
        // click Lysterium Ingot comes first, and the header has a right-hand compound drawable,
        // which is index 2 of getCompoundDrawables.
        offers.findViewById(android.R.id.content).findViewWithTag("y").performClick();
        waitForRequests();
        offers.findViewById(android.R.id.content).findViewWithTag("y").performClick();
        waitForRequests();
        assertEquals("Lysterium Ingot", names().get(0));
        assertTrue(((TextView) offers.findViewById(android.R.id.content).findViewWithTag("y")).getCompoundDrawables()[2] != null);
    }

    @Test
    public void offerOpensItsDetailsWhenTheScreenWasOpenedForAnotherView() {
        // Built directly with open_view set to bids; tapping the first row must still start the
        // detail screen.
        offers = Robolectric.buildActivity(AuctionOffersActivity.class, new Intent().putExtra("open_view", "bids")).setup().get();
        waitForRequests();
        list = (ListView) offers.findViewById(R.id.itemlist);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(AuctionDetailedOfferActivity.class.getName(), shadowOf(offers).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myOffersMyBidsAndWonOffers() throws Exception {
        tab(R.id.auction_myoffers_btn);
        assertEquals(List.of("Lysterium Ingot"), names());

        tab(R.id.auction_mybids_btn);
        assertEquals(List.of("Iron Helmet"), names());

        tab(R.id.auction_wonauctions_btn);
        assertEquals(List.of("Rifle Scope"), names());
        // While the server is stopped, the click on the won offer must not produce the retrieved
        // toast.
        server.stop();
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForRequests();
        assertFalse(ShadowToast.showedToast(offers.getString(R.string.auction_retrievedwon)));
        // After the restart the same click succeeds: item 9506 reaches jane's storage and the won
        // list empties.
        server.start(gameserver.GameServer.DEFAULT_PORT);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForRequests();
        assertEquals(offers.getString(R.string.auction_retrievedwon), ShadowToast.getTextOfLatestToast());
        assertTrue(world.account("jane").storage.stream().anyMatch(item -> item.id.equals("9506")));
        assertTrue(names().isEmpty());
    }

    @Test
    public void tappingAnOfferOpensItsDetails() {
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = shadowOf(offers).getNextStartedActivity();
        assertEquals(AuctionDetailedOfferActivity.class.getName(), details.getComponent().getClassName());
        // The detail screen gets the tapped offer's id as the id extra.
        assertEquals(((AuctionOffer) list.getAdapter().getItem(0)).getId(), details.getStringExtra("id"));
    }

    @Test
    public void filterSettingsReachTheNextRequest() {
        // The filter button starts the settings screen. That intent is reused to build it, so it
        // gets the same extras as in the app.
        offers.findViewById(R.id.filter).performClick();
        Intent intent = shadowOf(offers).getNextStartedActivity();
        ActivityController<AuctionSettingsActivity> settings = Robolectric.buildActivity(AuctionSettingsActivity.class, intent).setup();
        ((ToggleButton) settings.get().findViewById(R.id.buyout_only)).setChecked(true);
        // The settings screen is taken down before the new offers screen is built. That new
        // screen's request then applies buyout-only and leaves two offers.
        settings.pause().stop().destroy();

        ActivityController<AuctionOffersActivity> again = Robolectric.buildActivity(AuctionOffersActivity.class).setup();
        waitForRequests();
        list = (ListView) again.get().findViewById(R.id.itemlist);
        assertEquals(List.of("Sollomate Pistol", "Lysterium Ingot"), names());

        // The settings are reopened, and gender female is clicked before and after clearCallback.
        // The list that follows holds only Iron Helmet.
        settings = Robolectric.buildActivity(AuctionSettingsActivity.class, intent).setup();
        settings.get().findViewById(R.id.gender_female).performClick();
        settings.get().clearCallback(null);
        settings.get().findViewById(R.id.gender_female).performClick();
        settings.pause().stop().destroy();
        again = Robolectric.buildActivity(AuctionOffersActivity.class).setup();
        waitForRequests();
        list = (ListView) again.get().findViewById(R.id.itemlist);
        assertEquals(List.of("Iron Helmet"), names());
    }

    /**
     * The names that the shown page lists, as far as its list view knows of them.
     */
    private static List<String> categories(greendroid.widget.PagedView pages) {
        ListView level = (ListView) pages.getChildAt(0);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < level.getCount(); i++) {
            // Rows are built through the adapter with no recycled view, so every entry is counted
            // even if the list has not laid it out.
            View row = level.getAdapter().getView(i, null, level);
            names.add(((TextView) row.findViewById(R.id.auction_filtercategory)).getText().toString());
        }
        return names;
    }

    /**
     * Clicks the next-category arrow on the row whose label equals name on the page held as child
     * 0. It throws with the name as message when no row matches.
     */
    private static void openCategory(greendroid.widget.PagedView pages, String name) {
        ListView level = (ListView) pages.getChildAt(0);
        for (int i = 0; i < level.getAdapter().getCount(); i++) {
            View row = level.getAdapter().getView(i, null, level);
            if (((TextView) row.findViewById(R.id.auction_filtercategory)).getText().toString().equals(name)) {
                row.findViewById(R.id.auction_filternextcategory).performClick();
                return;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void categoryPickerWalksTheLevelsAndReturnsThePick() {
        // The settings tag extra chooses which stored settings this screen edits.
        ActivityController<AuctionSettingsActivity> settings = Robolectric.buildActivity(AuctionSettingsActivity.class,
                new Intent().putExtra("settings_tag", "com.norrinor.entropiamobile.auction_offer_settings")).setup();
        assertEquals("All categories", ((TextView) settings.get().findViewById(R.id.category)).getText().toString());
        settings.get().findViewById(R.id.category).performClick();
        // The category button starts the picker for a result; that intent builds the picker below.
        Intent pickerIntent = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        AuctionFilterActivity picker = Robolectric.buildActivity(AuctionFilterActivity.class, pickerIntent).setup().get();

        greendroid.widget.PagedView pages = (greendroid.widget.PagedView) picker.findViewById(R.id.pagedview);
        ListView level = (ListView) pages.getChildAt(0);
        // The top level has one row, All categories; opening it gives four rows, and opening
        // Weapons moves to page 2.
        assertEquals(1, level.getAdapter().getCount());
        level.getAdapter().getView(0, null, level).findViewById(R.id.auction_filternextcategory).performClick();
        level = (ListView) pages.getChildAt(0);
        assertEquals(4, level.getAdapter().getCount());
        openCategory(pages, "Weapons");
        assertEquals(2, pages.getCurrentPage());

        // Back on the first page, opening its category again drops the deeper pages, so Armor's
        // level follows; back one page, Weapons then replaces the page after it.
        pages.scrollToPage(0);
        openCategory(pages, "All categories");
        openCategory(pages, "Armor");
        assertEquals(List.of("Helmets"), categories(pages));
        pages.scrollToPage(1);
        openCategory(pages, "Weapons");
        assertEquals(List.of("Pistols", "Rifles"), categories(pages));
        // After the page changes, child 0 is read again so the rows of the Weapons level are used.
        ListView children = (ListView) pages.getChildAt(0);
        View pistols = children.getAdapter().getView(0, null, children);
        assertEquals("Pistols", ((TextView) pistols.findViewById(R.id.auction_filtercategory)).getText().toString());
        // Tapping the label instead of the arrow picks the category. The picker finishes with
        // category extra "11".
        pistols.findViewById(R.id.auction_filtercategory).performClick();
        assertTrue(picker.isFinishing());
        assertEquals("11", shadowOf(picker).getResultIntent().getStringExtra("category"));

        // The picker's result is handed back by hand, as the system would, and the settings label
        // switches to Pistols.
        shadowOf(settings.get()).receiveResult(pickerIntent, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Pistols", ((TextView) settings.get().findViewById(R.id.category)).getText().toString());
        settings.pause().stop().destroy();
        // A new offers screen uses the Pistols category: Sollomate Pistol stays and Chip Rifle is
        // left out.
        ActivityController<AuctionOffersActivity> again = Robolectric.buildActivity(AuctionOffersActivity.class).setup();
        waitForRequests();
        list = (ListView) again.get().findViewById(R.id.itemlist);
        assertEquals(List.of("Sollomate Pistol"), names());
        assertFalse(names().contains("Chip Rifle"));
    }
}
