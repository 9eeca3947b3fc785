/*
 * Covers the auction buy-order list and the flow for placing a new order. Setup logs jane in and
 * builds the orders screen directly. The tests check its listing, sorting, search and my-orders
 * tab, and removing one of jane's orders after a confirmation. They also follow an order from item
 * search through the place-order form, checking the computed amounts on screen and the order and
 * balance on the server.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.models.AuctionOrder;

import gameserver.World;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AuctionOrdersActivityTest extends WithServer {

    private AuctionOrdersActivity orders;
    private ListView list;

    /**
     * Login is awaited first, then the orders screen's own request, before the list is read.
     */
    @Before
    public void openOrders() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        orders = Robolectric.buildActivity(AuctionOrdersActivity.class).setup().get();
        waitForRequests();
        list = (ListView) orders.findViewById(R.id.itemlist);
    }

    /**
     * Takes the list as a parameter because the item-selection screen's list is read with it as
     * well.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AuctionOrder) list.getAdapter().getItem(i)).getItemName());
        }
        return names;
    }

    @Test
    public void ordersListSearchAndSort() {
        assertEquals(List.of("Lysterium Ingot", "Sollomate Pistol", "Iron Helmet"), names(list));
        View ingot = list.getAdapter().getView(0, null, list);
        // Markup is shown with two decimals and a percent sign; quantity is a plain integer.
        assertEquals("105.00%", ((TextView) ingot.findViewById(R.id.auction_itemmarkup)).getText().toString());
        assertEquals("1000", ((TextView) ingot.findViewById(R.id.auction_itemquantity)).getText().toString());

        // Clicking the column header tagged q reorders the same three orders, putting Lysterium
        // Ingot last.
        orders.findViewById(android.R.id.content).findViewWithTag("q").performClick();
        waitForRequests();
        assertEquals(List.of("Sollomate Pistol", "Iron Helmet", "Lysterium Ingot"), names(list));

        type(orders, R.id.search, "Helmet");
        waitForRequests();
        assertEquals(List.of("Iron Helmet"), names(list));

        // The search is cleared without a wait; the tab's request is the one awaited next.
        type(orders, R.id.search, "");
        orders.findViewById(R.id.auction_myorders_btn).performClick();
        waitForRequests();
        assertEquals(List.of("Sollomate Pistol"), names(list));
    }

    @Test
    public void myOrderIsRemovedAfterConfirming() {
        orders.findViewById(R.id.auction_myorders_btn).performClick();
        waitForRequests();
        // Tapping the order opens a confirmation; only the positive button removes it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRequests();

        assertTrue(names(list).isEmpty());
        assertFalse(world.orders.stream().anyMatch(order -> order.id == 901));
        // Removing order 901 returns 14.5 to jane's starting 1234.56.
        assertEquals(1234.56 + 14.5, world.account("jane").balance, 0.001);
    }

    @Test
    public void itemChosenBySearchIsOrdered() {
        orders.findViewById(R.id.auction_addorders_btn).performClick();
        AuctionSelectOrderActivity select = next(orders, AuctionSelectOrderActivity.class);
        waitForRequests();
        ListView items = (ListView) select.findViewById(R.id.itemlist);
        // The item search shows a first page of 20 items.
        assertEquals(20, items.getAdapter().getCount());

        type(select, R.id.search, "Lysterium Ingot");
        waitForRequests();
        assertEquals(List.of("Lysterium Ingot"), names(items));
        items.performItemClick(items.getChildAt(0), 0, 0);
        Intent form = shadowOf(select).getNextStartedActivity();
        // The chosen item's class goes to the form as a long extra, 5004 for Lysterium Ingot.
        assertEquals(5004L, form.getLongExtra("itemClass", 0));

        AuctionPlaceOrderActivity place = Robolectric.buildActivity(AuctionPlaceOrderActivity.class, form).setup().get();
        waitForRequests();
        assertEquals("Lysterium Ingot", ((TextView) place.findViewById(R.id.itemname)).getText().toString());
        assertEquals("Max markup (% of TT)", ((TextView) place.findViewById(R.id.maxmarkup_label)).getText().toString());
        place.findViewById(R.id.maxmarkup).performClick();
        // Picker digits are in hundredths for markup: 0000010500 is 105.00 percent. Then 000100 is
        // a quantity of 100 and 05 is 5 valid days.
        pick("0000010500");
        place.findViewById(R.id.auction_quantity_btn).performClick();
        pick("000100");
        place.findViewById(R.id.auction_validdays_btn).performClick();
        pick("05");
        waitForRequests();
        assertEquals("105.00 %", ((TextView) place.findViewById(R.id.maxmarkup_current)).getText().toString());
        assertEquals("5.25 PED", ((TextView) place.findViewById(R.id.reservedfunds)).getText().toString());
        // The fee is shown as 0.80, but 0.8025 is taken from the balance, so the display rounds to
        // two decimals.
        assertEquals("0.80 PED", ((TextView) place.findViewById(R.id.orderfee)).getText().toString());

        place.findViewById(R.id.order_accept_btn).performClick();
        waitForRequests();
        assertEquals(place.getString(R.string.general_placedordermessage), ShadowToast.getTextOfLatestToast());
        assertEquals(AuctionOrdersActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
        // The new order is the last one in the server's list.
        World.Order order = world.orders.get(world.orders.size() - 1);
        assertEquals(5004, order.type.id);
        assertEquals(100, order.quantity);
        assertEquals(105, order.markup, 0.001);
        assertEquals(1234.56 - 5.25 - 0.8025, world.account("jane").balance, 0.001);
    }
}
