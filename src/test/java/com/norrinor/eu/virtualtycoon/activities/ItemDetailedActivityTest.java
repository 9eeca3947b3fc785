/*
 * Tests the item detail screen: its paged tables of stats, stat tooltips, the market-value link to
 * the graph, the settings toggle that changes values on the next screen, and the context menus
 * that detach enhancers and attachments. Each test logs in, opens the screen with either an "id"
 * extra for an owned item or a "class" extra for an item class, and waits for its requests.
 * Helpers scroll the PagedView and read table cells. After detach requests the tests check both
 * the refreshed views and the items in the account's storage in the fixture world.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;

import greendroid.widget.PagedView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


public class ItemDetailedActivityTest extends WithServer {

    /**
     * Logs in first; the second wait covers the detail screen's own item request.
     */
    private ItemDetailedActivity open(Intent intent) {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        ItemDetailedActivity details = Robolectric.buildActivity(ItemDetailedActivity.class, intent).setup().get();
        waitForRequests();
        return details;
    }

    /**
     * Swipes to the page and returns it.
     */
    private static View page(ItemDetailedActivity details, int page) {
        PagedView pages = (PagedView) details.findViewById(R.id.item_pagedview);
        pages.scrollToPage(page);
        // Relies on the page scrolled to being the PagedView's first child.
        return pages.getChildAt(0);
    }

    /**
     * Counts pages by scrolling far past the end and relying on the scroll stopping at the last
     * page: with four pages getCurrentPage gives 3, so the count is 4.
     */
    private static int pageCount(ItemDetailedActivity details) {
        PagedView pages = (PagedView) details.findViewById(R.id.item_pagedview);
        pages.scrollToPage(99);
        int count = pages.getCurrentPage() + 1;
        // Goes back to page 0 so that later lookups start from the first page.
        pages.scrollToPage(0);
        return count;
    }

    private static TableLayout table(ItemDetailedActivity details, int page) {
        return (TableLayout) page(details, page).findViewById(R.id.content);
    }

    /**
     * Assumes each row is a TableRow of TextViews; a cell holding another widget, such as the
     * ProgressBar in row 1, would throw ClassCastException here.
     */
    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString().trim();
    }

    @Test
    public void itemDetailsShowTheirPagesRowsAndTooltips() {
        ItemDetailedActivity details = open(new Intent().putExtra("id", "9001"));

        // Pages are basic stats (0), detailed stats (1), the description (2), and enhancers or
        // attachments (3).
        assertEquals(4, pageCount(details));
        assertEquals("Sollomate Pistol", ((TextView) details.findViewById(R.id.item_info_header_text)).getText().toString());
        TableLayout basic = table(details, 0);
        assertEquals("Value", cell(basic, 0, 0));
        assertEquals("10.94", cell(basic, 0, 1));
        // This value is drawn as the app's own ProgressBar widget, not as text, so cell() cannot
        // read it.
        assertTrue(((TableRow) basic.getChildAt(1)).getChildAt(1) instanceof com.norrinor.eu.virtualtycoon.widgets.ProgressBar);
        assertEquals("A light pistol for a new colonist.", cell(table(details, 2), 0, 0));

        TableLayout detailed = table(details, 1);
        assertEquals("42.0", cell(detailed, 0, 1));
        // Clicking a detailed-stat row opens a popup whose first child names the stat.
        detailed.getChildAt(0).performClick();
        ViewGroup tooltip = (ViewGroup) popup().findViewById(R.id.popup_content);
        assertEquals("Power", ((TextView) tooltip.getChildAt(0)).getText().toString());

        // The market-value link starts the graph for the item's class, not for the item id.
        page(details, 0).findViewById(R.id.market_value).performClick();
        Intent graph = shadowOf(details).getNextStartedActivity();
        assertEquals(ItemGraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals("5001", graph.getStringExtra("class"));
    }

    @Test
    public void classDetailsHaveNoEnhancerOrAttachmentPages() {
        // A class has no concrete item, so the enhancer and attachment page is left out and there
        // are three pages.
        ItemDetailedActivity details = open(new Intent().putExtra("class", "5003"));

        assertEquals(3, pageCount(details));
        assertEquals("Iron Helmet", ((TextView) details.findViewById(R.id.item_info_header_text)).getText().toString());
        assertEquals("8.20", cell(table(details, 0), 0, 1));
    }

    @Test
    public void settingsTogglesChangeTheNextItemInfo() {
        ItemDetailedActivity details = open(new Intent().putExtra("id", "9001"));
        assertEquals("42.0", cell(table(details, 1), 0, 1));

        details.findViewById(R.id.filter).performClick();
        assertEquals(ItemDetailedSettingsActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // The started intent is not run, so the settings screen is built here by hand.
        ActivityController<ItemDetailedSettingsActivity> settings = Robolectric.buildActivity(ItemDetailedSettingsActivity.class).setup();
        ((ToggleButton) settings.get().findViewById(R.id.enhancers)).setChecked(true);
        // Taking settings through pause, stop and destroy lets the toggle reach the next detail
        // screen, which then shows the enhanced value in the same cell.
        settings.pause().stop().destroy();

        ActivityController<ItemDetailedActivity> again = Robolectric.buildActivity(ItemDetailedActivity.class, new Intent().putExtra("id", "9001")).setup();
        waitForRequests();
        assertEquals("50.4", cell(table(again.get(), 1), 0, 1));
    }

    @Test
    public void enhancerMenuDetachesTheEnhancer() {
        ItemDetailedActivity details = open(new Intent().putExtra("id", "9001"));
        // First slot of the first enhancer row on the last page.
        ViewGroup slot = (ViewGroup) ((ViewGroup) page(details, 3).findViewById(R.id.enhancers_row1)).getChildAt(0);
        assertEquals("Damage Enhancer I", ((TextView) slot.findViewWithTag("enhancer_title")).getText().toString());

        slot.findViewWithTag("enhancer_icon").performClick();
        // Clicking the icon opens a context menu in which detaching is allowed.
        Menu menu = contextMenu(details);
        assertTrue(menu.findItem(R.id.detach_enhancer).isEnabled());
        menu.performIdentifierAction(R.id.item_info, 0);
        Intent info = shadowOf(details).getNextStartedActivity();
        assertEquals("7001", info.getStringExtra("id"));
        // Info on an enhancer passes only its id, unlike the attachment case below.
        assertFalse(info.hasExtra("root_item"));

        slot.findViewWithTag("enhancer_icon").performClick();
        // The menu has to be opened again, because the first one was used for item info.
        contextMenu(details).performIdentifierAction(R.id.detach_enhancer, 0);
        waitForRequests();

        // On the server the item keeps one enhancer and the detached one is back in storage; the
        // empty title shows the UI slot is free.
        assertEquals(1, world.find(world.account("jane").storage, "9001").enhancers.size());
        assertTrue(world.account("jane").storage.contains(world.find(world.account("jane").storage, "7001")));
        slot = (ViewGroup) ((ViewGroup) page(details, 3).findViewById(R.id.enhancers_row1)).getChildAt(0);
        assertEquals("", ((TextView) slot.findViewWithTag("enhancer_title")).getText().toString());
    }

    @Test
    public void attachmentMenuAndDetachAll() {
        ItemDetailedActivity details = open(new Intent().putExtra("id", "9002"));
        // One row per attachment.
        TableLayout attachments = table(details, 3);
        assertEquals(2, attachments.getChildCount());
        assertEquals("Rifle Scope", cell(attachments, 0, 0));

        attachments.getChildAt(0).performClick();
        contextMenu(details).performIdentifierAction(R.id.item_info, 0);
        Intent info = shadowOf(details).getNextStartedActivity();
        assertEquals("8001", info.getStringExtra("id"));
        // Info on an attachment also names the item it is attached to as root_item.
        assertEquals("9002", info.getStringExtra("root_item"));
        // Opens the started intent by hand to check that it loads the attachment.
        ItemDetailedActivity scope = Robolectric.buildActivity(ItemDetailedActivity.class, info).setup().get();
        waitForRequests();
        assertEquals("Rifle Scope", ((TextView) scope.findViewById(R.id.item_info_header_text)).getText().toString());

        // table() is looked up again after each request because the rows change.
        table(details, 3).getChildAt(1).performClick();
        contextMenu(details).performIdentifierAction(R.id.detach_attachment, 0);
        waitForRequests();
        assertEquals(1, table(details, 3).getChildCount());

        // attachment_remove detaches every remaining attachment at once; the item is left with
        // none and the scope is back in storage as its own item.
        page(details, 3).findViewById(R.id.attachment_remove).performClick();
        waitForRequests();
        assertEquals(0, table(details, 3).getChildCount());
        assertTrue(world.find(world.account("jane").storage, "9002").attachments.isEmpty());
        assertTrue(world.account("jane").storage.stream().anyMatch(item -> item.id.equals("8001")));
    }
}
