/*
 * Robolectric tests of the storage screen, opened before each test by logging in and clicking the
 * storage icon on the menu slider. name reads an item from the adapter, row builds a view for a
 * named item wherever it is in the list, and tapRow scrolls the item into view, clicks it and
 * returns the context menu it opens. The tests cover what a row shows, paging with loadMore,
 * search, the category filter, sort toggling, which menu actions each item allows and what they
 * start, and a sale that succeeds or fails.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Item;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StorageActivityTest extends WithServer {

    private StorageActivity storage;
    private ListView list;

    @Before
    public void openStorage() {
        MainMenuActivity menu = logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        menu.findViewById(R.id.menuslider).findViewWithTag("storage").performClick();
        // next returns the storage activity the menu click started.
        storage = next(menu, StorageActivity.class);
        waitForRequests();
        list = (ListView) storage.findViewById(R.id.itemlist);
    }

    private String name(int row) {
        // Reads the item from the adapter rather than a view, so rows off screen can be named too.
        return ((Item) list.getAdapter().getItem(row)).getName();
    }

    /**
     * A fresh view from getView lets any row be checked without scrolling; a name not in the list
     * fails the test.
     */
    private View row(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(name(i))) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private Menu tapRow(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(name(i))) {
                // The row must be on screen before getChildAt can find it. Its child index is the
                // adapter position minus the first visible position.
                list.setSelection(i);
                idle();
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                // contextMenu returns the menu the item click opened on the storage screen.
                return contextMenu(storage);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void storageListsNamesConditionAndQuantityAndPagesOnScrolling() {
        // The first page holds 20 items, and loadMore fetches the next 7 for 27 in all.
        assertEquals(20, list.getAdapter().getCount());
        View pistol = row("Sollomate Pistol");
        // The pistol row shows condition without quantity; the ingot row shows quantity without
        // condition.
        assertEquals(View.VISIBLE, pistol.findViewById(R.id.itemstorage_condition).getVisibility());
        assertEquals(View.GONE, pistol.findViewById(R.id.itemstorage_quantity).getVisibility());
        View ingot = row("Lysterium Ingot");
        assertEquals("1200", ((TextView) ingot.findViewById(R.id.itemstorage_quantity)).getText().toString());
        assertEquals(View.GONE, ingot.findViewById(R.id.itemstorage_condition).getVisibility());

        storage.loadMore();
        waitForRequests();
        assertEquals(27, list.getAdapter().getCount());
    }

    @Test
    public void searchFiltersFromThreeCharacters() {
        // Two characters do not filter yet, so the full first page stays.
        type(storage, R.id.search, "Or");
        waitForRequests();
        assertEquals(20, list.getAdapter().getCount());

        // From three characters on, the list is filtered, and "Ore" still fills a page of 20
        // matches.
        type(storage, R.id.search, "Ore");
        waitForRequests();
        assertEquals(20, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(name(i).startsWith("Ore Sample"));
        }

        type(storage, R.id.search, "Helm");
        waitForRequests();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Iron Helmet", name(0));
    }

    @Test
    public void categoryFilterShowsOnlyThatCategory() {
        storage.findViewById(R.id.filter).performClick();
        LinearLayout categories = (LinearLayout) storage.findViewById(R.id.scroll_categories);
        // The first button clears the filter, and each category button carries its id as a tag.
        assertEquals(storage.getString(R.string.general_allcategories), ((Button) categories.getChildAt(0)).getText().toString());
        Button armor = (Button) categories.findViewWithTag("2");
        assertEquals("Armor", armor.getText().toString());
        armor.performClick();
        waitForRequests();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Iron Helmet", name(0));
        assertEquals(storage.getString(R.string.misc_filtering) + "Armor", ((TextView) storage.findViewById(R.id.filter_name)).getText().toString());
        // The chosen category's button is disabled while it is the active filter.
        assertFalse(armor.isEnabled());
    }

    @Test
    public void sortTogglesBetweenAscendingAndDescending() {
        View byValue = storage.findViewById(android.R.id.content).findViewWithTag("value");
        // The first click sorts by value in one direction, and the header's right drawable marks
        // it as the sort column.
        byValue.performClick();
        waitForRequests();
        assertEquals("Energy Residue", name(0));
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        assertTrue(((TextView) byValue).getCompoundDrawables()[2] != null);

        // A second click on the same header reverses the order.
        byValue.performClick();
        waitForRequests();
        assertEquals("Ore Sample 20", name(0));

        storage.findViewById(android.R.id.content).findViewWithTag("name").performClick();
        waitForRequests();
        assertEquals("Chip Rifle", name(0));
        // Sorting by name takes the marker off the value header.
        assertNull(((TextView) byValue).getCompoundDrawables()[2]);
    }

    @Test
    public void itemMenuFollowsTheItemsContextLetters() {
        // The helmet's menu allows info, market value and selling, but not auction or orders.
        // Performing a disabled item does nothing, so the call returns false.
        Menu helmet = tapRow("Iron Helmet");
        assertTrue(helmet.findItem(R.id.item_info).isEnabled());
        assertTrue(helmet.findItem(R.id.market_value).isEnabled());
        assertTrue(helmet.findItem(R.id.sell_item).isEnabled());
        assertFalse(helmet.findItem(R.id.sell_auction).isEnabled());
        assertFalse(helmet.findItem(R.id.create_order).isEnabled());
        assertFalse(helmet.performIdentifierAction(R.id.sell_auction, 0));

        Menu pistol = tapRow("Sollomate Pistol");
        // Each allowed action starts its screen with the item's id, class or value. The row is
        // tapped again for every action to get a fresh menu.
        pistol.performIdentifierAction(R.id.item_info, 0);
        Intent details = shadowOf(storage).getNextStartedActivity();
        assertEquals(ItemDetailedActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("9001", details.getStringExtra("id"));
        tapRow("Sollomate Pistol").performIdentifierAction(R.id.market_value, 0);
        assertEquals("5001", shadowOf(storage).getNextStartedActivity().getStringExtra("class"));
        tapRow("Sollomate Pistol").performIdentifierAction(R.id.sell_auction, 0);
        Intent offer = shadowOf(storage).getNextStartedActivity();
        assertEquals(AuctionAddOfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(10.94, offer.getDoubleExtra("itemValue", 0), 0.001);
        tapRow("Sollomate Pistol").performIdentifierAction(R.id.create_order, 0);
        Intent order = shadowOf(storage).getNextStartedActivity();
        assertEquals(AuctionPlaceOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(5001L, order.getLongExtra("itemClass", 0));
    }

    @Test
    public void sellingPaysTheValueAndReloadsTheList() {
        tapRow("Iron Helmet").performIdentifierAction(R.id.sell_item, 0);
        // Confirming the dialog sends the sale, and the wait lets its reply update the balance and
        // reload the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRequests();

        assertEquals(storage.getString(R.string.item_sellsuccess), ShadowToast.getTextOfLatestToast());
        // The balance rises by the helmet's price both locally and on the server: 1234.56 + 8.20 =
        // 1242.76.
        assertEquals("1242.76", Account.getInstance(context).getBalance());
        assertEquals(1242.76, world.account("jane").balance, 0.001);
        // Searching for the helmet finds nothing in the reloaded list.
        type(storage, R.id.search, "Helm");
        waitForRequests();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void failedSaleChangesNothing() {
        // Sold meanwhile from somewhere else: the server no longer has it.
        world.account("jane").storage.removeIf(item -> item.id.equals("9003"));
        tapRow("Iron Helmet").performIdentifierAction(R.id.sell_item, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRequests();

        // The failed sale shows no toast and leaves both balances at 1234.56. The helmet stays
        // listed, since row throws if it is gone.
        assertNull(ShadowToast.getLatestToast());
        assertEquals("1234.56", Account.getInstance(context).getBalance());
        assertEquals(1234.56, world.account("jane").balance, 0.001);
        row("Iron Helmet");
    }
}
