/*
 * Shows a paged list of auction offers with four tabs (all offers, own offers, own bids, won
 * auctions) and a set of stored filters. onCreate builds the adapter, the connection handler and
 * the tab listener, and reads intent extras that can preselect a tab, category, search text or
 * planet. Each onResume reloads the filters from shared preferences, writes them back, and calls
 * refresh, which sends the request that matches the selected tab. The response is parsed, stored
 * on the Account singleton, and copied into the shared list by updateList. Tapping a row either
 * retrieves a won item or opens the offer's detail screen.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.adapters.AuctionOfferListAdapter;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.AuctionGetOffersXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.AuctionOffer;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.ClearableEditText;
import com.norrinor.eu.virtualtycoon.widgets.SwitchButton;

import java.util.Hashtable;
import java.util.Map;

public class AuctionOffersActivity extends CustomListActivity<AuctionOffer> {
    private static final String TAG = AuctionOffersActivity.class.getSimpleName();

    /**
     * Filter values sent with each list request. onResume loads them from the preferences file and
     * savePreferences writes them back; buyout, gender and limitation are sent only for the
     * all-offers and own-offers tabs.
     */
    private String buyout = "0";
    private String gender;
    private String limitation;
    private String planet;
    /**
     * Holds the last tab TextView, either chosen in onCreate or passed through the selection
     * listener.
     */
    private TextView lastSwitch = null;

    private AuctionOfferListAdapter adapter;
    private ConnectionHandler conn;
    /**
     * Stays false until the first onResume has sent its refresh, so a tab change before then sends
     * no request.
     */
    private boolean updateList = false;
    private String openView;

    /**
     * Taken from intent extras. overrideSearch is used once by onResume and then cleared;
     * overridePlanet replaces the stored planet on every resume.
     */
    private String overrideSearch;
    private String overridePlanet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auction_offers);
        savedFiltersTag = "com.norrinor.entropiamobile.auction_offer_settings";

        adapter = new AuctionOfferListAdapter(this, R.layout.auction_offers_list_item, list);

        // Created once here; refresh builds a new one if this is null.
        conn = new ConnectionHandler(this, new AuctionOffersCallbacks());

        ((SwitchButton) findViewById(R.id.button_bar)).setSelectionChangedListener(new MyOnSelectionChangedListener());
        // An "open_view" of "won" selects the won tab. Any other non-null value selects no tab
        // here, and refresh then treats the empty selection as the all-offers tab. With no such
        // extra, the all-offers tab is selected.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("open_view") != null) {
            openView = extras.getString("open_view");

            if (openView.equals("won")) {
                lastSwitch = (TextView) findViewById(R.id.auction_wonauctions_btn);
                ((SwitchButton) findViewById(R.id.button_bar)).setSelected(lastSwitch);
            }
        } else {
            lastSwitch = (TextView) findViewById(R.id.auction_alloffers_btn);
            ((SwitchButton) findViewById(R.id.button_bar)).setSelected(lastSwitch);

        }

        // A "category" extra takes priority over "searchItemClass". The category must be a numeric
        // string, or Integer.valueOf throws. The item class is looked up in the items table, and
        // the resulting name becomes the search text.
        if (extras != null && extras.getString("category") != null) {
            currentCat = Integer.valueOf(extras.getString("category"));
        } else if (extras != null && extras.getString("searchItemClass") != null) {
            Hashtable<String, String> stringTable = Account.getInstance(this).getItemsStringTable();
            overrideSearch = stringTable.get(extras.getString("searchItemClass"));

        }

        if (extras != null && extras.getString("planet") != null) {
            overridePlanet = extras.getString("planet");
        }

        prefsName = "com.norrinor.entropiamobile.auction_offer_settings";

        ListView itemlist = (ListView) findViewById(R.id.itemlist);
        itemlist.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // The horizontal container is disabled while the list moves and enabled once it stops.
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

        SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.auction_offer_settings", MODE_PRIVATE);

        buyout = prefs.getString("buyout", "0");
        gender = prefs.getString("gender", "");
        limitation = prefs.getString("limitation", "");
        // When nothing is stored, the planet defaults to the account's own planet.
        planet = prefs.getString("planet", Account.getInstance(this).getPlanet());

        if (overridePlanet != null && !overridePlanet.equals("")) {
            planet = overridePlanet;
        }

        // A category of 0 counts as unset and is replaced by 108, the same value
        // getDefaultPreferences gives for "currentCat_TAG".
        if (currentCat == 0) {
            currentCat = 108;
        }

        initialize(adapter, new ListClickListener());

        // Writes the just-loaded values back, so a default or overridden planet is persisted.
        // After one visit with a "planet" extra, that planet becomes the stored choice.
        savePreferences();
        checkFilter();
        // Applied only once and then cleared, so later resumes keep whatever search the user has
        // typed since.
        if (overrideSearch != null) {
            currentSearch = overrideSearch;
            overrideSearch = null;
            ((ClearableEditText) findViewById(R.id.search)).setText(currentSearch);
        }
        Log.d(TAG, "maxdays= " + prefs.getString("com.norrinor.entropiamobile.max_offer_days", ""));
        refresh(0, currentCount, currentSearch, currentCat, currentSort);
        updateList = true;

        // Shows the planet's display name from the planets table. A code that is missing from the
        // table leaves the label with a null text.
        Hashtable<String, String> planetsTable = Account.getInstance(this).getPlanetsStringTable();
        ((TextView) findViewById(R.id.planet)).setText(planetsTable.get(planet));
    }

    @Override
    protected void refresh(int pos, int count, String filter_text, int filter_cat, String sort) {
        Log.d(TAG, "refreshing");

        if (conn == null) {
            conn = new ConnectionHandler(this, new AuctionOffersCallbacks());
        }
        // The all-offers and own-offers requests carry the full filter set. Bids and won-auction
        // requests send only the position, count, sort and planet.
        TextView current = ((SwitchButton) findViewById(R.id.button_bar)).getSelected();
        if (current == null || current.getId() == R.id.auction_alloffers_btn) {
            conn.auctionGetAllOffers(pos, count, sort, planet, filter_text, filter_cat, buyout, gender, limitation);
        } else if (current.getId() == R.id.auction_myoffers_btn) {
            conn.auctionGetMyOffers(pos, count, sort, planet, filter_text, filter_cat, buyout, gender, limitation);
        } else if (current.getId() == R.id.auction_mybids_btn) {
            conn.auctionGetMyBids(pos, count, sort, planet);
        } else if (current.getId() == R.id.auction_wonauctions_btn) {
            conn.auctionGetWon(pos, count, sort, planet);
        }
    }

    /**
     * Rebuilds the adapter's list from the offers last stored on Account, not from a parser.
     * Calling it after a failed parse therefore redisplays the previous offers.
     */
    public void updateList() {
        Account acc = Account.getInstance(this);
        list.clear();
        list.addAll(acc.getAuctionOffers());
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets isNewFilter and passes this screen's preferences name, so the settings screen edits the
     * same file that onResume reads.
     */
    public void filterCallback(View v) {
        Intent intent = new Intent(this, AuctionSettingsActivity.class);
        isNewFilter = true;
        intent.putExtra("settings_tag", "com.norrinor.entropiamobile.auction_offer_settings");
        startActivity(intent);
    }

    @SuppressWarnings("unused")
    public void putUpOfferCallback(View v) {
        Intent intent = new Intent(this, StorageActivity.class);
        startActivity(intent);
    }

    @SuppressWarnings("unused")
    public void sortByQuantityCallback(View v) {
        // Each sort button passes a one-letter code to sortBy: q, v, b, y, m or t.
        sortBy("q");
    }

    @Override
    public void sortByValueCallback(View v) {
        sortBy("v");
    }

    @SuppressWarnings("unused")
    public void sortByBidCallback(View v) {
        sortBy("b");
    }

    @SuppressWarnings("unused")
    public void sortByBuyoutCallback(View v) {
        sortBy("y");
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
     * commit writes synchronously, so the values are stored before the next onResume reads them.
     */
    @Override
    public void savePreferences() {
        super.savePreferences();
        SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.auction_offer_settings", MODE_PRIVATE);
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
         * Records the chosen tab and reloads from position 0 with the current search, category and
         * sort.
         */
        public void onSelectionChanged(View v) {
            lastSwitch = (TextView) v;
            if (updateList) {
                refresh(0, currentCount, currentSearch, currentCat, currentSort);
            }
        }
    }

    private class ListClickListener implements AdapterView.OnItemClickListener {

        /**
         * On the won tab, a tap asks the server to retrieve that item on the current planet using
         * a separate handler. On every other tab, it opens the detail screen with the offer id.
         */
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            TextView current = ((SwitchButton) findViewById(R.id.button_bar)).getSelected();
            if (current != null && current.getId() == R.id.auction_wonauctions_btn) {
                ConnectionHandler conn = new ConnectionHandler(AuctionOffersActivity.this, new RetrieveWonCallbacks());
                conn.auctionRetrieveItem(list.get(pos).getId(), planet);
            } else {
                Intent intent = new Intent(AuctionOffersActivity.this, AuctionDetailedOfferActivity.class);
                intent.putExtra("id", list.get(pos).getId());
                startActivity(intent);
            }
        }
    }

    private class AuctionOffersCallbacks extends DefaultCallbacks {
        @Override
        public void post(Object response) {
            super.post(response);
            String xml = (String) response;
            AuctionGetOffersXMLParser parser = new AuctionGetOffersXMLParser();
            if (parser.tryParse(xml)) {
                Account acc = Account.getInstance(AuctionOffersActivity.this);
                Hashtable<String, String> table = acc.getItemsStringTable();
                for (AuctionOffer offer : parser.list) {
                    if (offer.getItemName().equals("")) {
                        offer.setItemName(table.get(String.valueOf(offer.getItemClass())));
                    }
                }
                acc.setAuctionOffers(parser.list);
                markSort(parser.sort);
            }
            updateList();
        }
    }

    private class RetrieveWonCallbacks extends DefaultCallbacks {
        @Override
        public void post(Object response) {
            super.post(response);

            // The list is reloaded whether or not the retrieve succeeded; only the toast depends
            // on the answer parsing as a success.
            refresh(0, currentCount, currentSearch, currentCat, currentSort);
            if (parser.tryParse((String) response)) {
                Toast.makeText(AuctionOffersActivity.this,
                        getResources().getString(R.string.auction_retrievedwon), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private class RemoveOfferCallbacks extends DefaultCallbacks {
        @Override
        public void post(Object response) {
            super.post(response);

            // Reloads the list first. A toast is shown only when the parsed answer reports
            // success.
            refresh(0, currentCount, currentSearch, currentCat, currentSort);
            if (parser.success) {
                Toast.makeText(AuctionOffersActivity.this,
                        getResources().getString(R.string.auction_removedoffer_message), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
