/*
 * Lets the user put one inventory item up for auction. onCreate reads the item id, class, quantity
 * and value from the intent extras, then asks the server through ConnectionHandler for the fee,
 * start price and markups; PrepareOfferCallbacks stores them and refreshes the view. Numeric
 * pickers set the day count, opening bid and buyout bid. Each accepted value returns through
 * getNumericWheelValue, which updates the matching field and label and requests offer values again
 * for the current bids. acceptCallback checks the bids and sends the create request, and
 * AddOfferCallbacks opens the offers screen on success.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.AuctionPrepareOfferXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.SuccessXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.Hashtable;
import java.util.Locale;

public class AuctionAddOfferActivity extends CustomActivity
{
	/**
	 * Bids are whole numbers, and 0 means not yet set. In that case PrepareOfferCallbacks seeds
	 * openingBid from startPrice and buyoutBid from openingBid.
	 */
	private int openingBid = 0;
	private int buyoutBid = 0;
	private int numberOfDays = 1;
	private boolean enableBuyout = false;

	/**
	 * Values from the server are kept as strings. A default stays in place when a reply leaves
	 * that field empty.
	 */
	private String startPrice = "0.0";
	private String fee = "0.0";
	private String markupBuyout = "0";
	private String markup = "0";
    /**
     * Upper bound for the days picker, read from the auction preferences. Its string length is
     * also passed to the picker.
     */
    private String maxOfferDays = "0";
	private String itemName = "";
	private String itemValue = "";
	private long itemQuantity = 0;
	private String itemId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auction_add_offer);

        // Empty when never saved, which makes the parse in numberOfDaysCallback fail and leaves
        // its max at 0.
        maxOfferDays = getSharedPreferences("com.norrinor.entropiamobile.auction", MODE_PRIVATE).getString("com.norrinor.entropiamobile.max_offer_days", "");

		Bundle b = getIntent().getExtras();
		if(b != null) {
			itemQuantity = b.getLong("quantity");
            // A missing quantity extra reads as 0, so it is forced to 1.
            if (itemQuantity == 0) {
                itemQuantity = 1; // Just to avoid 0 amount of items
            }
        }

		if(b != null) {
			try {
				// Formatted with Locale.US to two decimals, so the separator is a dot, e.g. 12.5
				// shows as 12.50. A missing extra gives 0.00.
				itemValue = String.format(Locale.US, "%.2f", b.getDouble("itemValue"));
			}
			catch (NumberFormatException e) {

			}
		}

		if (b != null && b.getString("class") != null) {
			// The class extra is a key into the account's item-name table; an unknown key leaves
			// itemName null.
			Hashtable<String, String> itemNames = Account.getInstance(this).getItemsStringTable();
			itemName = itemNames.get(b.getString("class"));
		}
		if(b != null && b.getString("id") != null) {
			itemId = b.getString("id");
			// Fetches fee, start price and markup (async)
	        ConnectionHandler conn = new ConnectionHandler(this, new PrepareOfferCallbacks());
	        conn.auctionPrepareOffer(itemId);
		}
		else {
			Log.e(TAG, "No item id passed, this isn't right!");
		}
		
		// Runs right after the async request starts, so the fee and markup show the no-item text
		// until PrepareOfferCallbacks calls updateInfo.
		populateView();
	}
	
	private void populateView()
	{
		((TextView) findViewById(R.id.item_name)).setText(itemName);
		((TextView) findViewById(R.id.item_qualityquantity)).setText(String.valueOf(itemQuantity));
		((TextView) findViewById(R.id.item_auctionfee)).setText(getResources().getString(R.string.general_noitem));
		((TextView) findViewById(R.id.item_markup)).setText(getResources().getString(R.string.general_noitem));
		
		// Toggling buyout enables the buyout picker and rewrites all labels. This switches the
		// markup shown between markup and markupBuyout.
		ToggleButton tb = (ToggleButton) findViewById(R.id.auction_buyout);
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		    	enableBuyout = isChecked;
		    	findViewById(R.id.auction_buyoutbid).setEnabled(isChecked);
		    	updateInfo();
		    }
		});
	}

    public void numberOfDaysCallback(View v) {
        // max stays 0 if the stored value is empty or not a number.
        double max = 0;
        try {
            max = Double.parseDouble(maxOfferDays);
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to parse max days");
        }
        // Passes the current day count, 1.0 and the parsed max. The second argument is the length
        // of the stored max string, e.g. 2 for a stored 30.
        showNumericPicker(null, maxOfferDays.length(), 0, "nbr_of_days", (double) numberOfDays, 1.0, max);
    }
	
	public void openingBidCallback(View v) {
		// startPrice is parsed here without a catch, so it must hold a number. It goes in the slot
		// where the days picker passes 1.0.
		showNumericPicker(null, 7, 0, "opening_bid", (double) openingBid, Double.parseDouble(startPrice), 0.0);
	}

	public void buyoutBidCallback(View v) {
        Log.d(TAG, "buyout = " + buyoutBid);
		// Passes openingBid in the slot where openingBidCallback passes startPrice.
		showNumericPicker(null, 7, 0, "buyout_bid", (double) buyoutBid, (double) openingBid, 0.0);
	}
	
	@Override
	public double getNumericWheelValue() {
		double value = super.getNumericWheelValue();
		// A refused value (-1) keeps the previous values, and no request is sent.
		if (value < 0) return value;
		// Dispatches on numericWheelTag, compared against the tags these callbacks pass to
		// showNumericPicker.
		if(numericWheelTag.equals("opening_bid")) {
            Log.d(TAG, "Setting opening bid to " + value);
            // The cast drops the fraction, e.g. 12.9 becomes 12.
            openingBid = (int) value;
            ((TextView) findViewById(R.id.auction_openingbid_label)).setText(String.valueOf(openingBid));
            // An opening bid above the buyout lifts the buyout to match, e.g. opening 50 with
            // buyout 40 sets buyout to 50. The buyout label only changes while buyout is enabled.
            if(openingBid > buyoutBid) {
                buyoutBid = openingBid;
                if(enableBuyout)
                    ((TextView) findViewById(R.id.auction_buyoutbid_label)).setText(String.valueOf(buyoutBid));
            }
        }
        else if(numericWheelTag.equals("buyout_bid")) {
            Log.d(TAG, "Setting buyout bid to " + value);
            buyoutBid = (int) value;
            ((TextView) findViewById(R.id.auction_buyoutbid_label)).setText(String.valueOf(buyoutBid));
        }
		else if(numericWheelTag.equals("nbr_of_days")) {
            Log.d(TAG, "Setting number of days to " + value);
            // A value of 0 passes the negative check above, so it is raised to 1 day here.
            if (value <= 0) value = 1;
			numberOfDays = (int) value;
			((TextView) findViewById(R.id.auction_days_label)).setText(String.valueOf(numberOfDays));
		}
        // Re-fetch offer values (fee, markup) for the current bids
        ConnectionHandler conn = new ConnectionHandler(this, new PrepareOfferCallbacks());
        // Sent for every accepted tag, including the day count, though only the two bids go to the
        // server.
        conn.auctionGetOfferValues(itemId, String.valueOf(openingBid), String.valueOf(buyoutBid));

		return value;
	}
	
	public void acceptCallback(View v) {
        // An opening bid of 0 sends nothing and shows no message; only a day count of 0 or less
        // gets a toast.
        if(numberOfDays > 0 && openingBid > 0){
            // With buyout off, 0 is stored and sent as the buyout.
            if(!enableBuyout)
                buyoutBid = 0;
            if(enableBuyout && buyoutBid < openingBid){
                Toast toast = Toast.makeText(this, getString(R.string.auction_buyoutlarger), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            ConnectionHandler conn = new ConnectionHandler(this, new AddOfferCallbacks());
            conn.auctionCreateOffer(openingBid, buyoutBid, numberOfDays, itemId);
            // The balance refresh is requested as soon as the offer request is sent, not after its
            // reply.
            updateAccountBalance();
        }
        else if(numberOfDays <= 0)
        {
            Toast toast = Toast.makeText(this, getString(R.string.auction_invaliddays), Toast.LENGTH_LONG);
            toast.show();
        }
	}
	
	/**
	 * Rewrites every label from the current fields, so it can be called after any field changes.
	 */
	public void updateInfo() {
		// Disable/enable buyout
		if(enableBuyout) {
			findViewById(R.id.auction_buyoutbid).setEnabled(true);
			findViewById(R.id.auction_buyoutbid_label).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.auction_buyoutbid).setEnabled(false);
			findViewById(R.id.auction_buyoutbid_label).setVisibility(View.INVISIBLE);
		}
		((TextView) findViewById(R.id.item_name)).setText(itemName);
		((TextView) findViewById(R.id.item_value)).setText(itemValue);
		((TextView) findViewById(R.id.item_qualityquantity)).setText(String.valueOf(itemQuantity));
		((TextView) findViewById(R.id.item_auctionfee)).setText(fee);
		((TextView) findViewById(R.id.item_markup)).setText(enableBuyout ? markupBuyout : markup);
		((TextView) findViewById(R.id.auction_openingbid_label)).setText(String.valueOf(openingBid));
		((TextView) findViewById(R.id.auction_buyoutbid_label)).setText(String.valueOf(buyoutBid));
	}
	
	/**
	 * After DefaultCallbacks handles the reply, a successful parse opens the offers list, shows
	 * the added message and finishes this screen. A failed parse stays on the form.
	 */
	private class AddOfferCallbacks extends DefaultCallbacks
	{
        @Override
		public void post(Object result)
		{
            super.post(result);
			String xml = (String) result;
			SuccessXMLParser successParser = new SuccessXMLParser();
			if (successParser.tryParse(xml)) {
				Intent i = new Intent(AuctionAddOfferActivity.this, AuctionOffersActivity.class);
                startActivity(i);
				Toast toast = Toast.makeText(AuctionAddOfferActivity.this, 
                    AuctionAddOfferActivity.this.getString(R.string.auction_offeradded), Toast.LENGTH_LONG);
                toast.show();
                finish();
			}
		}
	}

	/**
	 * Handles both the first prepare request and the requests sent again after each picker change.
	 */
	private class PrepareOfferCallbacks extends DefaultCallbacks
	{
        @Override
		public void post(Object result)
		{
            super.post(result);
			String xml = (String) result;            
            AuctionPrepareOfferXMLParser parser = new AuctionPrepareOfferXMLParser();
            if(parser.tryParse(xml)) {
                Log.d(TAG, "prepareOffer");
                // An empty field in the reply keeps the previous value rather than blanking it.
                fee = parser.fee.equals("") ? fee : parser.fee;
                startPrice = parser.startPrice.equals("") ? startPrice : parser.startPrice;
                markupBuyout = parser.markupBuyout.equals("") ? markupBuyout : parser.markupBuyout;
                markup = parser.markup.equals("") ? markup : parser.markup;

                try {
                    // Seeds only unset bids: a startPrice of 12.75 gives an opening bid of 12 via
                    // intValue, and the buyout then copies it. A non-numeric startPrice skips both
                    // seeds and leaves them at zero.
                    if(openingBid == 0) {
                        openingBid = Double.valueOf(startPrice).intValue();
                    }
                    if(buyoutBid == 0) {
                        buyoutBid = openingBid;
                    }
                }catch (NumberFormatException e) {
                    Log.e(TAG, "The API sent faulty data");
                }
                updateInfo();
            }
		}
	}
}
