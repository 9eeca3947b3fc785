/*
 * Shows a paged list of auction buy orders with two tabs: all orders and the user's own orders.
 * Filters come from a shared-preferences file, which onResume reloads and writes back before
 * refresh sends the request for the selected tab. The order response is parsed, each item name is
 * filled in from the account's items table, the result is stored on Account, and updateList copies
 * it into the adapter. Tapping one of the user's orders opens a confirmation dialog, and
 * confirming sends a removal request whose success triggers a reload.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.adapters.AuctionOrdersListAdapter;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.AuctionGetOrdersXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.AuctionOrder;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.ClearableEditText;
import com.norrinor.eu.virtualtycoon.widgets.SwitchButton;

import java.util.Hashtable;
import java.util.Map;

public class AuctionOrdersActivity extends CustomListActivity<AuctionOrder> {
    private static final String TAG = AuctionOrdersActivity.class.getSimpleName();

    /**
     * Filter values loaded from preferences in onResume and sent with both order requests.
     */
    private String buyout;
    private String gender;
    private String limitation;
    private String planet;
    private TextView lastSwitch = null;

    private AuctionOrdersListAdapter adapter;
    private ConnectionHandler conn;
    /**
     * Handler for removal requests, created lazily the first time the remove dialog is opened and
     * reused after that.
     */
    private ConnectionHandler connRemove;
    private boolean updateList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auction_orders);
        savedFiltersTag = "com.norrinor.entropiamobile.auction_order_settings";

        adapter = new AuctionOrdersListAdapter(this, R.layout.auction_orders_list_item, list);

        conn = new ConnectionHandler(this, new AuctionOrdersCallbacks());

        ((SwitchButton) findViewById(R.id.button_bar)).setSelectionChangedListener(new MyOnSelectionChangedListener());
        if (lastSwitch == null) {
            lastSwitch = (TextView) findViewById(R.id.auction_allorders_btn);
        }
        ((SwitchButton) findViewById(R.id.button_bar)).setSelected((TextView) findViewById(R.id.auction_allorders_btn));

        Bundle extras = getIntent().getExtras();
        // A "searchItemClass" extra becomes the search text here, in onCreate, so it applies only
        // when the screen is created. onResume does not reset it.
        if (extras != null && extras.getString("searchItemClass") != null) {
            Hashtable<String, String> stringTable = Account.getInstance(this).getItemsStringTable();
            currentSearch = stringTable.get(extras.getString("searchItemClass"));
            ((ClearableEditText) findViewById(R.id.search)).setText(stringTable.get(extras.getString("searchItemClass")));
        }

        prefsName = "com.norrinor.entropiamobile.auction_order_settings";

        ListView itemlist = (ListView) findViewById(R.id.itemlist);
        itemlist.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // The horizontal container is disabled while the list is moving.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    HorizontalScrollView horScroll = (HorizontalScrollView) findViewById(R.id.itemlist_horizontal);
                    if (horScroll != null) {
                        horScroll.setEnabled(true);
                    }
                } else {
                    HorizontalScrollView horScroll = (HorizontalScrollView) findViewById(R.id.itemlist_horizontal);
                    if (horScroll != null) {
                        horScroll.setEnabled(false);
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.auction_order_settings", MODE_PRIVATE);

        buyout = prefs.getString("buyout", "0");
        gender = prefs.getString("gender", "");
        limitation = prefs.getString("limitation", "");
        planet = prefs.getString("planet", Account.getInstance(this).getPlanet());

        // A category of 0 counts as unset and becomes 108, matching getDefaultPreferences.
        if (currentCat == 0) {
            currentCat = 108;
        }

        initialize(adapter, new ListClickListener());

        // Writes the loaded values back, so the defaults are persisted after the first visit.
        savePreferences();
        checkFilter();
        refresh(0, currentCount, currentSearch, currentCat, currentSort);
        updateList = true;

        Hashtable<String, String> planetsTable = Account.getInstance(this).getPlanetsStringTable();
        ((TextView) findViewById(R.id.planet)).setText(planetsTable.get(planet));
    }

    /**
     * Only the two order tabs send a request; any other selection sends nothing. Here the sort is
     * the last argument, after the filters and planet.
     */
    @Override
    public void refresh(int pos, int count, String filter_text, int filter_cat, String sort) {
        if (conn == null) {
            conn = new ConnectionHandler(this, new AuctionOrdersCallbacks());
        }

        TextView current = ((SwitchButton) findViewById(R.id.button_bar)).getSelected();
        if (current.getId() == R.id.auction_allorders_btn) {
            conn.auctionGetAllOrders(pos, count, filter_text, filter_cat, buyout, gender, limitation, planet, sort);
        } else if (current.getId() == R.id.auction_myorders_btn) {
            conn.auctionGetMyOrders(pos, count, filter_text, filter_cat, buyout, gender, limitation, planet, sort);
        }
    }

    /**
     * Replaces the list contents with the orders last stored on Account and redraws.
     */
    public void updateList() {
        Account acc = Account.getInstance(this);
        list.clear();
        list.addAll(acc.getAuctionOrders());
        adapter.notifyDataSetChanged();
        Log.d(TAG, "end updateList");
    }

    /**
     * Sets isNewFilter and opens the settings screen on this screen's preferences file.
     */
    @SuppressWarnings("unused")
    public void filterCallback(View v) {
        Intent intent = new Intent(this, AuctionSettingsActivity.class);
        isNewFilter = true;
        intent.putExtra("settings_tag", "com.norrinor.entropiamobile.auction_order_settings");
        startActivity(intent);
    }

    @SuppressWarnings("unused")
    public void placeOrderCallback(View v) {
        Intent intent = new Intent(this, AuctionSelectOrderActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            ((TextView) findViewById(R.id.filter_name)).setText("Filtering: " + data.getExtras().getString("catName"));
            currentCat = Integer.valueOf(data.getExtras().getString("category"));
            currentCatName = data.getExtras().getString("catName");
            refresh(0, currentCount, currentSearch, currentCat, currentSort);
            if (findViewById(R.id.filter_name) != null) {
                if (currentCatName == null || currentCatName.equals("")) {
                    currentCatName = "All categories";
                }
                ((TextView) findViewById(R.id.filter_name)).setText(getResources().getString(R.string.misc_filtering) + currentCatName);
            }
        }
    }

    /**
     * Sort codes passed to sortBy: q for quantity, m for markup, t for time left.
     */
    @SuppressWarnings("unused")
    public void sortByQuantityCallback(View v) {
        sortBy("q");
    }

    @SuppressWarnings("unused")
    public void sortByMarkupCallback(View v) {
        sortBy("m");
    }

    @SuppressWarnings("unused")
    public void sortByTimeLeftCallback(View v) {
        sortBy("t");
    }

    /**
     * commit stores the values synchronously before the method returns.
     */
    @Override
    public void savePreferences() {
        super.savePreferences();
        SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.auction_order_settings", MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putString("buyout", buyout);
        prefsEdit.putString("gender", gender);
        prefsEdit.putString("limitation", limitation);
        prefsEdit.putString("planet", planet);
        prefsEdit.commit();
    }

    @Override
    public Map<String, ?> getDefaultPreferences() {
        Hashtable<String, Object> prefs = new Hashtable<String, Object>();
        prefs.put("buyout", "0");
        prefs.put("gender", "");
        prefs.put("limitation", "");
        prefs.put("planet", Account.getInstance(this).getPlanet());
        prefs.put("currentCat_TAG", 108);

        return prefs;
    }

    private class MyOnSelectionChangedListener implements SwitchButton.SelectionChangedListener {

        /**
         * updateList runs right after the request is sent and shows the orders Account already
         * holds. AuctionOrdersCallbacks calls updateList again once the new orders are stored.
         */
        public void onSelectionChanged(View v) {
            lastSwitch = (TextView) v;
            if (updateList) {
                refresh(0, currentCount, currentSearch, currentCat, currentSort);
                updateList();
            }
        }
    }

    private class AuctionOrdersCallbacks extends DefaultCallbacks {
        @Override
        public void post(Object response) {
            // Every order's item name is replaced by the items-table entry for its class, whether
            // or not it arrived empty. If parsing fails, the stored orders and the list stay
            // unchanged.
            super.post(response);
            String xml = (String) response;

            AuctionGetOrdersXMLParser parser = new AuctionGetOrdersXMLParser();
            if (parser.tryParse(xml)) {
                Account acc = Account.getInstance(AuctionOrdersActivity.this);

                Hashtable<String, String> table = acc.getItemsStringTable();
                //we have to set the item name that comes back with numbers in the callback

                Log.d(TAG, "parsed list size " + parser.list.size());
                if (parser.list.size() >= 0) {
                    for (AuctionOrder order : parser.list) {
                        order.setItemName(table.get(String.valueOf(order.getItemClass())));
                    }

                    acc.setAuctionOrders(parser.list);
                    updateList();
                    markSort(parser.sort);
                    Log.d(TAG, "end list async");
                }
            }
        }
    }

    private class ListClickListener implements AdapterView.OnItemClickListener {
        /**
         * Row position from the last tap. The dialog's yes button reads it when pressed, to pick
         * the order to remove.
         */
        private int mPos = 0;

        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            mPos = pos;
            TextView current = ((SwitchButton) findViewById(R.id.button_bar)).getSelected();
            // On the own-orders tab, any row offers removal. On the all-orders tab, only rows
            // whose order reports the user as owner do; tapping other rows does nothing.
            if (current.getId() == R.id.auction_myorders_btn) {
                Log.d(TAG, "current.getId() == R.id.auction_myorders_btn");
                showAlertDialogueRemoveOrder();
            } else if (current.getId() == R.id.auction_allorders_btn) {
                if (list.get(pos).getIsOwner()) {
                    showAlertDialogueRemoveOrder();
                }
            }

        }

        private void showAlertDialogueRemoveOrder() {
            if (connRemove == null) {
                connRemove = new ConnectionHandler(AuctionOrdersActivity.this, new RemoveOrderCallback());
            }
            Log.d(TAG, "new Alert");
            new AlertDialog.Builder(AuctionOrdersActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.general_removeorder))
                    .setMessage(getResources().getString(R.string.general_removeorder_message))
                    .setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the removal for the stored row's order id on the current
                            // planet. The answer goes to RemoveOrderCallback.
                            connRemove.auctionRemoveOrder(list.get(mPos).getId(), planet);
                        }
                    }).setNegativeButton(getResources().getString(R.string.general_no), null).show();
        }
    }

    private class RemoveOrderCallback extends DefaultCallbacks {
        @Override
        public void post(Object response) {
            super.post(response);
            String xml = (String) response;
            AuctionGetOrdersXMLParser parser = new AuctionGetOrdersXMLParser();
            if (parser.tryParse(xml)) {
                if (conn == null) {
                    conn = new ConnectionHandler(AuctionOrdersActivity.this, new AuctionOrdersCallbacks());
                }
                refresh(0, currentCount, currentSearch, currentCat, currentSort);
            }
        }
    }

}
