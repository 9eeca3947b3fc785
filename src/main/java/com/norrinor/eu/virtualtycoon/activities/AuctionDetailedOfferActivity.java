/*
 * Shows one auction offer loaded from the server and lets the user bid on it or, as its owner,
 * remove it. onCreate resolves the planet and offer id, then refresh sends an offer-info request
 * whose OfferInfoCallback parses the XML into offerInfo and calls updateInfo to fill the fields
 * and rebuild the bidder table. placeBidCallback opens the numeric picker, and the overridden
 * getNumericWheelValue sends the bid once a positive value is picked; BidItemCallbacks then
 * updates the balance and opens the offer list. removeOfferCallback sends a removal whose callback
 * closes the activity. offerId and planet are set in onCreate and read by each request.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.communication.AsyncCallbacks;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.AuctionGetOfferInfoXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.SuccessXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.XMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.AuctionOfferDetailed;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class AuctionDetailedOfferActivity extends CustomActivity {
    /**
     * Set by OfferInfoCallback to the parsed offer, or to an empty AuctionOfferDetailed when
     * parsing fails; null until the first reply arrives.
     */
    private AuctionOfferDetailed offerInfo;
    /**
     * Stays empty when the intent has no "id" extra, and then no request is ever sent.
     */
    private String offerId = "";
    /**
     * Holds the handler from the latest refresh; bid and removal requests use their own local
     * handlers.
     */
    private ConnectionHandler conn = null;
    private String planet = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auction_detailed_offer);
        // The planet comes from the auction offer settings, falling back to the account's planet.
        // A "planet" intent extra overrides both.
        SharedPreferences settings = this.getSharedPreferences("com.norrinor.entropiamobile.auction_offer_settings", MODE_PRIVATE);
        planet = settings.getString("planet", Account.getInstance(this).getPlanet());
        Bundle b = getIntent().getExtras();
        if(b != null && b.getString("planet") != null) {
            planet = b.getString("planet");
        }
        // Without an id the offer is never loaded, so the screen keeps its layout defaults.
        if(b != null && b.getString("id") != null) {
            Account.getInstance(this);
            offerId = b.getString("id");
            refresh();
        } else {
            Log.e(TAG, "Trying to start activity without an offerId.");
        }
    }

    /**
     * Copies offerInfo into the text views and rebuilds the bidder table from scratch: all rows
     * are removed, a header row is added, then one row per bid in list order, so repeated calls
     * never stack rows.
     */
    public void updateInfo() {
        if(offerInfo != null) {
            ((TextView)findViewById(R.id.item_name)).setText(offerInfo.getName());
            ((TextView)findViewById(R.id.quantity)).setText(String.valueOf(offerInfo.getQuantity()));
            ((TextView)findViewById(R.id.item_value)).setText(String.format(Locale.US, "%.2f PED", offerInfo.getValue()));
            ((TextView)findViewById(R.id.seller)).setText(offerInfo.getSeller());
            ((TextView)findViewById(R.id.opening_bid)).setText(String.valueOf(offerInfo.getOpeningBid()));
            // An empty current-bid string means nobody has bid yet; the buyout field below uses
            // the same empty-string rule.
            if(!offerInfo.getCurrentBid().equals("")) {
                ((TextView)findViewById(R.id.current_bid)).setText(String.valueOf(offerInfo.getCurrentBid()));
            } else {
                ((TextView)findViewById(R.id.current_bid)).setText("No bids");
            }
            ((TextView)findViewById(R.id.buyout_bid)).setText((!offerInfo.getBuyoutBid().equals("")) ? offerInfo.getBuyoutBid() : getResources().getString(R.string.auction_nobuyout));
            ((TextView)findViewById(R.id.item_posted)).setText(offerInfo.getPosted());
            ((TextView)findViewById(R.id.time_left)).setText(offerInfo.getTimeLeft());

            // The owner gets the remove button in place of the bid button, so only one of the two
            // actions is offered.
            if(offerInfo.isOwner()) {
                findViewById(R.id.place_bid).setVisibility(View.GONE);
                findViewById(R.id.remove_offer).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.place_bid).setVisibility(View.VISIBLE);
                findViewById(R.id.remove_offer).setVisibility(View.GONE);
            }
        }

        ArrayList<AuctionOfferDetailed.Bid> bids = offerInfo.getBidList();

        // Rows fill the table width and each cell gets weight 1, so the three columns share the
        // row.
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        TableRow.LayoutParams lp2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        lp2.weight = 1;

        ((TableLayout)findViewById(R.id.bidder_table)).removeAllViews();
        // Setup layout
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(lp);

        TextView name = new TextView(this);
        name.setLayoutParams(lp2);
        name.setText(getResources().getString(R.string.listheader_bidder));
        tr.addView(name);

        TextView price = new TextView(this);
        price.setLayoutParams(lp2);
        price.setText(getResources().getString(R.string.listheader_bid));
        tr.addView(price);

        TextView elapsedTime = new TextView(this);
        elapsedTime.setLayoutParams(lp2);
        elapsedTime.setText(getResources().getString(R.string.listheader_elapsedTime));
        tr.addView(elapsedTime);

        ((TableLayout)findViewById(R.id.bidder_table)).addView(tr);

        // Cells follow the header's column order: bidder name, bid price, elapsed time.
        for(AuctionOfferDetailed.Bid bid : bids) {
            TableRow tr2 = new TableRow(this);
            tr2.setLayoutParams(lp);

            TextView name2 = new TextView(this);
            name2.setLayoutParams(lp2);
            name2.setText(bid.getName());
            tr2.addView(name2);

            TextView price2 = new TextView(this);
            price2.setLayoutParams(lp2);
            price2.setText(bid.getPrice());
            tr2.addView(price2);

            TextView elapsedTime2 = new TextView(this);
            elapsedTime2.setLayoutParams(lp2);
            elapsedTime2.setText(bid.getElapsedTime());
            tr2.addView(elapsedTime2);
            ((TableLayout)findViewById(R.id.bidder_table)).addView(tr2);
        }
    }

    /**
     * A new handler is made on each call; the reply arrives in OfferInfoCallback.post, which
     * replaces offerInfo and redraws.
     */
    public void refresh() {
        conn = new ConnectionHandler(this, new OfferInfoCallback());
        conn.auctionGetOfferInfo(offerId, planet);
    }

    /**
     * Parses the min and max bid strings into doubles, keeping 0.0 for a null or empty string. A
     * NumberFormatException stops parsing at that field but keeps values already parsed: min
     * "10.5" with max "abc" gives minBid 10.5 and maxBid 0.0. The picker then gets these bounds
     * and the below-minimum and over-maximum warnings.
     */
    public void placeBidCallback(View v) {
        Double minBid = 0.0;
        Double maxBid = 0.0;
        Double currentBid = 0.0;
        try {
            if (offerInfo.getMinBid() != null && !offerInfo.getMinBid().equals("")) {
                minBid = Double.valueOf(offerInfo.getMinBid());
                Log.d(TAG, "Setting min bid to " + offerInfo.getMinBid() + " = " + minBid);
            }

            if (offerInfo.getMaxBid() != null && !offerInfo.getMaxBid().equals("")) {
                maxBid = Double.valueOf(offerInfo.getMaxBid());
            }

            if (offerInfo.getCurrentBid() != null && !offerInfo.getCurrentBid().equals("")) {
                currentBid = Double.valueOf(offerInfo.getMinBid());
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid number in API: " + e.getMessage());
        }
        showNumericPicker(null, 7, 2, "", minBid, minBid, maxBid, getString(R.string.warning_bidbelowmin), getString(R.string.warning_bidovermax));
    }

    @Override
    public double getNumericWheelValue() {
        double value = super.getNumericWheelValue();
        Log.d(TAG, "Got bid: " + value);
        if(value > 0) {
            ConnectionHandler conn = new ConnectionHandler(this, new BidItemCallbacks());
            conn.auctionBidItem(offerId, value, planet);
        }
        return value;
    }

    /**
     * Does nothing until an offer has been loaded; otherwise opens the item's detail screen by
     * item id.
     */
    public void itemInfoCallback(View v) {
        if(offerInfo != null) {
            Intent i = new Intent(this, ItemDetailedActivity.class);
            i.putExtra("id", offerInfo.getItemId());
            startActivity(i);
        }
    }

    /**
     * Sends the removal; RemoveOfferCallbacks closes this screen when the reply arrives.
     */
    public void removeOfferCallback(View v) {
        ConnectionHandler conn = new ConnectionHandler(this, new RemoveOfferCallbacks());
        conn.auctionRemoveOffer(offerId, planet);
    }

    /**
     * pre, progress and fail are overridden to do nothing; only post reacts to the reply.
     */
    private class BidItemCallbacks extends DefaultCallbacks {
        @Override
        public void pre() {

        }

        @Override
        public void post(Object r) {
            String xml = (String) r;
            XMLParser parser = new SuccessXMLParser();
            // The success toast needs the reply to parse as a success message; the steps after it
            // run whatever the reply was.
            if(parser.tryParse(xml)) {
                String msg = getResources().getString(R.string.success_placedbid);
                Toast.makeText(AuctionDetailedOfferActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            updateAccountBalance();

            // Opens the offer list on top of this activity, which is not finished here.
            Intent i = new Intent(AuctionDetailedOfferActivity.this, AuctionOffersActivity.class);
            startActivity(i);
        }

        @Override
        public void progress(Integer s) {

        }

        @Override
        public void fail() {

        }
    }

    /**
     * Implements AsyncCallbacks directly, and every method except post is empty.
     */
    private class OfferInfoCallback implements AsyncCallbacks {
        @Override
        public void pre() {

        }

        @Override
        public void post(Object r) {
            String xml = (String) r;
            AuctionGetOfferInfoXMLParser parser = new AuctionGetOfferInfoXMLParser();

            if(parser.tryParse(xml)) {
                offerInfo = parser.offer;
                Hashtable<String, String> stringTable = Account.getInstance(AuctionDetailedOfferActivity.this).getItemsStringTable();
                // The display name is looked up in the account's item string table by item class;
                // an unknown class gives a null name, since Hashtable.get returns null for a
                // missing key.
                offerInfo.setName(stringTable.get(offerInfo.getItemClass()));

                try {
                    // Disables the bid button when the maximum bid is below the minimum, e.g. max
                    // "5" with min "10". A value that doesn't parse skips the check and leaves the
                    // button as it is.
                    if (Double.valueOf(offerInfo.getMaxBid()) < Double.valueOf(offerInfo.getMinBid())) {
                        View placeBidButton = findViewById(R.id.place_bid);
                        if (placeBidButton != null) {
                            placeBidButton.setEnabled(false);
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "The API sent me bad data.");
                }

                updateInfo();

            } else {
                // On a failed parse the user sees a warning dialog, and its OK button closes the
                // activity.
                offerInfo = new AuctionOfferDetailed();

                (new AlertDialog.Builder(AuctionDetailedOfferActivity.this))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.general_warning))
                        .setMessage(getResources().getString(R.string.general_nosuchoffer_message))
                        .setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AuctionDetailedOfferActivity.this.finish();
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }

        @Override
        public void progress(Integer s) {

        }

        @Override
        public void fail() {

        }
    }

    private class RemoveOfferCallbacks extends DefaultCallbacks {
        @Override
        public void post(Object r) {
            // Runs the default post handling first, then toasts only when the reply parses as a
            // success; the activity closes in both cases.
            super.post(r);
            String xml = (String) r;
            SuccessXMLParser parser = new SuccessXMLParser();
            if(parser.tryParse(xml)) {
                Toast.makeText(AuctionDetailedOfferActivity.this, getString(R.string.auction_removedoffer_message), Toast.LENGTH_LONG).show();
            }
            AuctionDetailedOfferActivity.this.finish();
        }
    }
}
