/*
 * Lists the item classes for which an auction order can be placed and lets the user open the order
 * form for one. Items are requested from the server filtered by category and search text. Each
 * entry in the parsed reply gets its display name from the account's item string table, and the
 * result is stored in the account and copied into the adapter's list. The starting filter comes
 * from intent extras: either a category, or an item class whose name becomes the search text.
 * Tapping a row passes its item class to AuctionPlaceOrderActivity.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.adapters.AuctionSelectOrderListAdapter;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.AuctionGetOrdersXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.AuctionOrder;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.ClearableEditText;

import java.util.Hashtable;
import java.util.Map;

public class AuctionSelectOrderActivity extends CustomListActivity<AuctionOrder> {

    private AuctionSelectOrderListAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auction_select_order);

        // Names the saved filter settings; filterCallback passes the same string to
        // AuctionSettingsActivity.
        savedFiltersTag = "com.norrinor.entropiamobile.auction_orderselect_settings";

        // initializing adapter and list
        adapter = new AuctionSelectOrderListAdapter(this,
                R.layout.auction_select_order_list_item, list);
        listView = (ListView) findViewById(R.id.itemlist);
        initialize(adapter, new ListClickListener());

        Bundle b = getIntent().getExtras();
        // A category extra takes precedence over a search item class; Integer.valueOf throws on
        // non-numeric text.
        if (b != null && b.getString("category") != null) {
            currentCat = Integer.valueOf(b.getString("category"));
        } else if (b != null && b.getString("searchItemClass") != null) {
            Hashtable<String, String> stringTable = Account.getInstance(this)
                    .getItemsStringTable();
            // The item class is looked up as a string key, so a class missing from the table gives
            // a null search.
            currentSearch = stringTable.get(b.getString("searchItemClass"));
            ((ClearableEditText) findViewById(R.id.search)).setText(stringTable
                    .get(b.getString("searchItemClass")));
        }
        prefsName = "com.norrinor.entropiamobile.auction_orderselect_settings";
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no category chosen, category 108 is used, the same value getDefaultPreferences
        // supplies.
        if (currentCat == 0) {
            currentCat = 108;
        }
        savePreferences();
        checkFilter();
        // refresh ignores its arguments and reads currentCount, currentSearch and currentCat, so
        // those fields must be set before it is called.
        refresh(0, currentCount, currentSearch, currentCat, null);

        // Shows the orders already stored in the account at once; the list is replaced again when
        // the request's reply arrives.
        updateList();
        Log.d(TAG, "CurrentCat = " + currentCat);
    }

    @Override
    public void refresh(int pos, int count, String filter_text, int filter_cat,
                        String sort) {
        ConnectionHandler conn = new ConnectionHandler(this,
                new AuctionOrdersCallbacks());
        // Requests always start at position 0.
        conn.auctionGetOrderableItems(0, currentCount, currentSearch,
                currentCat);
    }

    public void filterCallback(View v) {
        Intent i = new Intent(this, AuctionSettingsActivity.class);
        i.putExtra("settings_tag",
                "com.norrinor.entropiamobile.auction_orderselect_settings");
        startActivity(i);
    }

    public void updateList() {
        Account acc = Account.getInstance(this);
        // Refills the same list object the adapter was built with, so notifyDataSetChanged picks
        // up the new content.
        list.clear();
        list.addAll(acc.getAuctionOrders());
        adapter.notifyDataSetChanged();
        Log.d(TAG, "end updateList");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // A RESULT_OK reply carries the new category as text; it is saved only after the new
            // request is sent.
            currentCat = Integer.valueOf(data.getExtras().getString("category"));
            refresh(0, currentCount, currentSearch, currentCat, currentSort);

            savePreferences();
            checkFilter();
        }
    }

    @Override
    public Map<String, ?> getDefaultPreferences() {
        Hashtable<String, Object> prefs = new Hashtable<String, Object>();
        prefs.put("currentCat_TAG", 108);
        return prefs;
    }

    private class AuctionOrdersCallbacks extends DefaultCallbacks {

        @Override
        public void post(Object o) {
            super.post(o);
            String xml = (String) o;
            AuctionGetOrdersXMLParser parser = new AuctionGetOrdersXMLParser();
            // A reply that does not parse leaves the stored orders and the shown list unchanged.
            if (parser.tryParse(xml)) {

                Account acc = Account.getInstance(AuctionSelectOrderActivity.this);
                Hashtable<String, String> table = acc.getItemsStringTable();

                Log.d(TAG, "parsed list size " + parser.list.size());
                if (parser.list.size() >= 0) {
                    for (AuctionOrder order : parser.list) {
                        // Classes missing from the string table get a null item name.
                        order.setItemName(table.get(String.valueOf(order
                                .getItemClass())));
                    }
                    // Stored in the account so that updateList reads the new orders from there.
                    acc.setAuctionOrders(parser.list);
                } else {
                    return;
                }
                updateList();
                Log.d(TAG, "end list async");
            }
        }
    }

    private class ListClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos,
                                long id) {
            // The tapped item is taken by position from the ListView's current adapter.
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null) {
                Log.e(TAG, "List adapter is null.");
                return;
            }
            AuctionOrder order = (AuctionOrder) adapter.getItem(
                    pos);
            Intent i = new Intent(AuctionSelectOrderActivity.this,
                    AuctionPlaceOrderActivity.class);
            Log.d(TAG, "placing extra itemClass=" + order.getItemClass());
            // The item class is sent as a long, and AuctionPlaceOrderActivity reads it with
            // getLong under the same key.
            i.putExtra("itemClass", order.getItemClass());
            startActivity(i);
        }
    }
}
