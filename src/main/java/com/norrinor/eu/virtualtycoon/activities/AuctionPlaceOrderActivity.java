/*
 * Lets the user set up an auction buy order for one item class and submit it. onCreate reads the
 * item class from the intent extras and shows its name from the account's string table. It then
 * sends a prepare request, whose reply sets the markup mode and the minimum markup and triggers a
 * first update request. Each value picked on the numeric wheel is stored in a field and sent as
 * another update; UpdateOrderAsync shows the returned fee and reserved funds. Entered values are
 * kept across pauses in a private preferences file, checked against the item class, and removed on
 * destroy. Accepting sends the order, and a parsed reply opens the orders list and closes this
 * screen.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.AuctionGetOrdersXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.AuctionPrepareOrderXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.AuctionUpdateOrderXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.Hashtable;
import java.util.Locale;

public class AuctionPlaceOrderActivity extends CustomActivity {

    /**
     * Handler for the prepare request sent from onCreate; conn below is created on the first
     * accept and reused for later attempts.
     */
    private ConnectionHandler connPrep;
    private ConnectionHandler conn;

    /**
     * The maximum markup is kept as text with two decimals because it is sent as-is in requests
     * and shown in the view. The prepare reply replaces it with the server's value.
     */
    private String markupValue = "0.00";
    /**
     * Lowest markup the picker allows, taken from the prepare reply; stays 0 if that value is not
     * numeric.
     */
    private double minMarkup = 0;
    private int quantity = 1;
    private int validDays = 1;
    private long vpa = 0;
    /**
     * Markup mode from the prepare reply: non-zero shows the markup with a % unit, zero with PED.
     */
    private int mp = 0;
    private String name = "";
    private long itemClass = 0;
    private double orderFee = 0;
    private double reservedFunds = 0;

    /**
     * Upper bound for valid days, read from the auction preferences; its digit count also sets the
     * picker width.
     */
    private int maxOrderDays;

    private static final String TAG = AuctionPlaceOrderActivity.class
            .getSimpleName();

    /**
     * Keys for the saved order values; the same strings are used as numeric wheel tags, so
     * getNumericWheelValue can tell which field was edited.
     */
    private final static String ITEM_CLASS_TAG = "itemClass_TAG";
    private final static String VALID_DAYS_TAG = "valid_days";
    private static final String MAX_MARKUP_TAG = "max_markup_of_TT";
    private final static String QUANTITY_TAG = "quantity_TAG";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auction_place_order);
        // The accept button starts disabled, and checkIfOKOrder at the end of onCreate enables it.
        findViewById(R.id.order_accept_btn).setEnabled(false);

        Bundle b = getIntent().getExtras();
        // A missing extra and an item class of 0 are both treated as no item, so no prepare
        // request is sent.
        if (b != null && b.getLong("itemClass") != 0) {

            itemClass = b.getLong("itemClass");
            Account acc = Account.getInstance(this);
            Hashtable<String, String> table = acc.getItemsStringTable();
            // The name is looked up with the item class as a string key; a class missing from the
            // table gives null.
            name = table.get(String.valueOf(b.getLong("itemClass")));
            ((TextView) findViewById(R.id.itemname)).setText(name);
        } else {
            ((TextView) findViewById(R.id.itemname)).setText("No item selected");
            findViewById(R.id.order_accept_btn).setEnabled(false);
        }

        if (itemClass != 0) {
            connPrep = new ConnectionHandler(this, new PrepareOrderAsync());
            connPrep.auctionBeginOrder(itemClass);
        }
        Account acc = Account.getInstance(this);
        ((TextView) findViewById(R.id.availablefunds)).setText(acc.getBalance()
                + " PED");

        // The setting is stored as text; Integer.valueOf throws NumberFormatException if it is not
        // an integer, and an absent setting gives 0.
        maxOrderDays = Integer.valueOf(getSharedPreferences(
                "com.norrinor.entropiamobile.auction", Context.MODE_PRIVATE)
                .getString("com.norrinor.entropiamobile.max_order_days", "0"));
        checkIfOKOrder();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefValues = getSharedPreferences(
                "com.norrinor.entropiamobile.place_order", Context.MODE_PRIVATE);
        // Saved values are restored only for the same item class; values saved for class 5 are
        // ignored when class 7 is opened. With nothing saved, the default 0 matches an item class
        // of 0, so validDays and quantity become 0.
        if (itemClass == prefValues.getLong(ITEM_CLASS_TAG, 0)) {
            validDays = prefValues.getInt(VALID_DAYS_TAG, 0);
            markupValue = prefValues.getString(MAX_MARKUP_TAG, "0.00");
            quantity = prefValues.getInt(QUANTITY_TAG, 0);
        }
        updateInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = getSharedPreferences(
                "com.norrinor.entropiamobile.place_order", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the item class with the values so onResume can tell whether they belong to this
        // order.
        editor.putLong(ITEM_CLASS_TAG, itemClass);
        editor.putInt(VALID_DAYS_TAG, validDays);
        editor.putString(MAX_MARKUP_TAG, markupValue);
        editor.putInt(QUANTITY_TAG, quantity);
        // commit writes synchronously, so the values are stored before the activity can be
        // resumed.
        editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean up prefs
        SharedPreferences prefs = getSharedPreferences(
                "com.norrinor.entropiamobile.place_order", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the keys makes a later instance start from its field defaults instead of this
        // order's values.
        editor.remove(ITEM_CLASS_TAG);
        editor.remove(VALID_DAYS_TAG);
        editor.remove(MAX_MARKUP_TAG);
        editor.remove(QUANTITY_TAG);
        editor.commit();
    }

    public void maxMarkupOfTTCallback(View v) {

        // Markup picker with 8 digits and 2 decimals, bounded below by the server's minimum
        // markup; Double.valueOf throws if markupValue is not numeric.
        showNumericPicker(null, 8, 2, MAX_MARKUP_TAG,
                Double.valueOf(markupValue), Double.valueOf(minMarkup),
                0.0);
    }

    public void quantityCallback(View v) {
        showNumericPicker(null, 6, 0, QUANTITY_TAG, (double) quantity, 1.0,
                0.0);
    }

    public void validDaysCallback(View v) {

        // The digit count of maxOrderDays sets the picker width, so 90 gives two digits, and days
        // are bounded between 1 and maxOrderDays.
        showNumericPicker(null, String.valueOf(maxOrderDays).length(), 0,
                VALID_DAYS_TAG, (double) validDays, 1.0, (double) maxOrderDays);
    }

    public void acceptCallback(View v) {
        if (this.conn == null) {
            this.conn = new ConnectionHandler(this, new PlaceOrderCallbacks());
        }
        this.conn.auctionPlaceOrder(quantity, itemClass, validDays, markupValue);
    }

    @Override
    public double getNumericWheelValue() {
        // Values of 0 or below are returned without changing any field or sending an update.
        double value = super.getNumericWheelValue();
        if (value > 0) {
            String tag = numericWheelTag;
            if (tag.equals(MAX_MARKUP_TAG)) {
                // Locale.US keeps a dot as the decimal separator on any device locale, so 1.5
                // becomes "1.50".
                markupValue = String.format(Locale.US, "%.2f", value);
            } else if (tag.equals(QUANTITY_TAG)) {
                // Casting truncates toward zero, so 2.9 becomes 2.
                quantity = (int) value;
            } else if (tag.equals(VALID_DAYS_TAG)) {
                validDays = (int) value;
            }

            // Every change sends all four current values so the server can recompute fee and
            // reserved funds; UpdateOrderAsync handles the reply.
            ConnectionHandler conn = new ConnectionHandler(this,
                    new UpdateOrderAsync());
            conn.auctionUpdateOrder(itemClass, markupValue, quantity, validDays);
            updateInfo();
            checkIfOKOrder();
        }
        return value;
    }

    /**
     * Shows every order value from its field; fee and reserved funds use two decimals with a dot.
     */
    private void updateInfo() {
        ((TextView) findViewById(R.id.maxmarkup_current))
                .setText(markupValue + ((mp != 0) ? " %" : " PED"));
        ((TextView) findViewById(R.id.validdays_current)).setText(String
                .valueOf(validDays));
        ((TextView) findViewById(R.id.quantity_current)).setText(String
                .valueOf(quantity));
        ((TextView) findViewById(R.id.orderfee)).setText(String.format(
                Locale.US, "%.2f", orderFee) + " PED");
        ((TextView) findViewById(R.id.reservedfunds)).setText(String.format(
                Locale.US, "%.2f", reservedFunds) + " PED");
    }

    private void checkIfOKOrder() {
        // Called at the end of onCreate and after every positive picker value.
        findViewById(R.id.order_accept_btn).setEnabled(true);
    }

    /**
     * Handles the reply to the prepare request sent from onCreate.
     */
    private class PrepareOrderAsync extends DefaultCallbacks {

        @Override
        public void post(Object o) {
            super.post(o);
            String xml = (String) o;
            AuctionPrepareOrderXMLParser parser = new AuctionPrepareOrderXMLParser();
            // A reply that does not parse leaves all fields and views unchanged and sends no
            // update.
            if (parser.tryParse(xml)) {
                Log.d(TAG, "parser.vpa=" + parser.vpa);
                vpa = parser.vpa;
                mp = parser.mp;


                // minMarkup and markupValue change together only when the server's markup is
                // numeric, so the picker's lower bound and start value stay in step.
                try {
                    minMarkup = Double.valueOf(parser.markupValue);
                    markupValue = parser.markupValue;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "The API sends faulty data. " + e.getMessage());
                }

                ((TextView) findViewById(R.id.maxmarkup_current))
                        .setText(markupValue);
                ((TextView) findViewById(R.id.maxmarkup_label))
                        .setText(parser.markupText);
                // updateInfo replaces the markup text set just above with the same value plus the
                // % or PED unit for the new mode.
                updateInfo();
                // Requests fee and reserved funds for the initial values so they appear before the
                // user edits anything.
                ConnectionHandler conn = new ConnectionHandler(
                        AuctionPlaceOrderActivity.this, new UpdateOrderAsync());
                conn.auctionUpdateOrder(itemClass, markupValue, quantity, validDays);
            }
        }
    }

    /**
     * Handles the replies to every update request, both the one sent after preparation and the one
     * sent for each picker change.
     */
    private class UpdateOrderAsync extends DefaultCallbacks {

        @Override
        public void post(Object o) {
            super.post(o);
            String xml = (String) o;
            AuctionUpdateOrderXMLParser parser = new AuctionUpdateOrderXMLParser();
            if (parser.tryParse(xml)) {
                Log.d(TAG, "parser.fee=" + parser.fee);
                // Fee and reserved funds arrive as a number followed by text. Only the first
                // space-separated token is parsed, e.g. "1.23 PED" gives 1.23. A token that is not
                // numeric leaves the shown values as they were.
                try {
                    String[] splitStr = parser.fee.split(" ");
                    orderFee = Double.parseDouble(splitStr[0]);
                    Log.d(TAG, "parser.reservedFunds =" + parser.reservedFunds);
                    splitStr = parser.reservedFunds.split(" ");
                    reservedFunds = Double.parseDouble(splitStr[0]);
                    // If the fee parses but the reserved funds do not, orderFee keeps its new
                    // value but is not shown until the next updateInfo.
                    updateInfo();
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Unreadable fee or reserved funds: " + parser.fee + ", " + parser.reservedFunds);
                }
            }
        }
    }

    /**
     * A reply that parses as an order list is taken as a placed order.
     */
    private class PlaceOrderCallbacks extends DefaultCallbacks {

        @Override
        public void post(Object o) {
            super.post(o);
            String xml = (String) o;
            AuctionGetOrdersXMLParser parser = new AuctionGetOrdersXMLParser();
            if (parser.tryParse(xml)) {
                Toast.makeText(AuctionPlaceOrderActivity.this,
                        getString(R.string.general_placedordermessage),
                        Toast.LENGTH_LONG).show();
                // Opens the orders list and refreshes the balance; finish then removes this form
                // from the back stack.
                Intent i = new Intent(AuctionPlaceOrderActivity.this,
                        AuctionOrdersActivity.class);
                startActivity(i);
                updateAccountBalance();
                finish();
            }
        }
    }
}
