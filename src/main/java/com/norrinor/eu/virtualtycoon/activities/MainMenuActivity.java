/*
 * Shows the paged main menu with the account's balance and avatar name, and starts the server
 * refreshes that a fresh login asks for. onCreate reads one-shot intent extras: it fetches auction
 * constants at once and sets a flag that onResume later uses to send the stored string-table
 * checksums. The checksum reply lists outdated tables, and these start a second request whose
 * reply makes the account reload them. Both database requests show a non-cancelable progress
 * dialog while they run.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.communication.AsyncCallbacks;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.ConstantsXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.database.ChecksumTable;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.MenuSlider;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedView;

public class MainMenuActivity extends CustomActivity {

    /**
     * Number of dots in the page indicator; it is set once here and not checked against the
     * slider's pages.
     */
    private static final int PAGE_COUNT = 9;

    private PageIndicator pageIndicator;
    /**
     * Set from the login extra and cleared by onResume after one check, so later resumes only
     * check when nothing has ever been downloaded.
     */
    private boolean checkStringTables = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mainmenu);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Log.v(TAG, displaymetrics.toString());

        MenuSlider ms = (MenuSlider) findViewById(R.id.menuslider);
        // The slider reports page changes to the listener below, which moves the indicator's
        // active dot.
        ms.setOnItemChangedListener(mOnPagedViewChangedListener);
        pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setDotCount(PAGE_COUNT);
        pageIndicator.setDotDrawable(getResources().getDrawable(R.drawable.dot));
        pageIndicator.setDotType(0);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // This flag only arms onResume; the actual check happens there, after onCreate.
            if (b.getBoolean("check_stringtables")) {
                checkStringTables = true;
            }
            if (b.getBoolean("check_constants")) {
                Log.d(TAG, "Downloading constants.");
                b.putBoolean("check_constants", false);
                // The constants request goes out immediately, and GetConstantsCallbacks stores its
                // reply.
                ConnectionHandler conn = new ConnectionHandler(this, new GetConstantsCallbacks());
                conn.getConstants();
            }
            b.clear();
            // getExtras gave a copy; a re-created menu must not fetch again.
            getIntent().replaceExtras(b);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // ignore menu key
            case KeyEvent.KEYCODE_MENU:
                return true;
            // Back finishes the menu and then falls through to the default handling, while the
            // menu key is swallowed by returning true.
            case KeyEvent.KEYCODE_BACK:
                finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Account information
        Account acc = Account.getInstance(this);
        TextView tBalance = (TextView) findViewById(R.id.mainmenu_balance);
        TextView tNames = (TextView) findViewById(R.id.mainmenu_names);
        // Balance and names are read again on every resume, so values changed while other screens
        // were open show up here.
        tBalance.setText(String.valueOf(acc.getBalance()));
        tNames.setText(acc.getAvatarName());

        ChecksumTable checksums = new ChecksumTable(this);
        // Right after login the flag is true, so a check is sent even if tables exist; on a later
        // resume the check only runs when ChecksumTable reports that no download ever happened.
        if (checkStringTables || (!checksums.hasDownloadedOnce())) {
            Log.d(TAG, "Checking if we need to download new stringtables");
            checkStringTables = false;
            ConnectionHandler conn = new ConnectionHandler(this, new ChecksumCallbacks(this));
            conn.checkStringTables(checksums.getChecksums());
        }
    }

    /**
     * Asks the server for the named tables; UpdateDatabaseCallbacks shows a loading dialog and has
     * the account reload its tables when the reply comes.
     */
    public void updateStringTables(String[] tables) {
        ConnectionHandler conn = new ConnectionHandler(this, new UpdateDatabaseCallbacks(this));
        conn.updateStringTables(tables);
    }

    private class UpdateDatabaseCallbacks implements AsyncCallbacks {
        private ProgressDialog pd;

        public UpdateDatabaseCallbacks(Context context) {
            pd = new ProgressDialog(context);
            pd.setCancelable(false);
            Resources res = getResources();
            pd.setMessage(res.getString(R.string.general_databaseloading));
            pd.setIndeterminate(true);
        }

        @Override
        public void pre() {
            // show() throws BadTokenException when the activity window has already gone; the
            // request still proceeds without a dialog.
            try {
                pd.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e(TAG, "Parent window was destroyed before show(), " + e.getMessage());
            }
        }

        @Override
        public void progress(Integer percent) {
        }

        @Override
        public void fail() {
        }

        @Override
        public void post(Object o) {
            // The tables are written by now, so the account reads them again.
            Account.getInstance(MainMenuActivity.this).updateStringTables();
            pd.dismiss();
        }
    }

    private class ChecksumCallbacks extends DefaultCallbacks {

        private ProgressDialog pd;

        public ChecksumCallbacks(Context context) {
            pd = new ProgressDialog(context);
            pd.setCancelable(false);
            Resources res = getResources();
            pd.setMessage(res.getString(R.string.general_databasechecking));
            pd.setIndeterminate(true);
        }

        @Override
        public void pre() {
            try {
                pd.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e(TAG, "Parent window was destroyed before show(), " + e.getMessage());
            }
        }

        @Override
        public void post(Object o) {
            // The reply is an array of table names that need updating; null or empty means nothing
            // to download.
            String[] updates = (String[]) o;
            if (updates != null && updates.length > 0) {
                // calls its own callback
                updateStringTables(updates);
            }
            // The dialog may belong to a window that no longer exists, so the dismiss is wrapped
            // and any exception ignored.
            try {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                //expected
            }
        }
    }

    private void setActivePage(int page) {
        pageIndicator.setActiveDot(page);
    }

    /**
     * Only page changes matter here; tracking start and stop events are ignored.
     */
    private PagedView.OnPagedViewChangeListener mOnPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {

        @Override
        public void onStopTracking(PagedView pagedView) {
        }

        @Override
        public void onStartTracking(PagedView pagedView) {
        }

        @Override
        public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
            setActivePage(newPage);
        }
    };

    private class GetConstantsCallbacks extends DefaultCallbacks {
        @Override
        public void post(Object o) {
            super.post(o);
            ConstantsXMLParser parser = new ConstantsXMLParser();
            String xml = (String) o;
            // Only a successful parse writes anything, so otherwise the previously stored limits
            // and fee remain; values are kept as the strings the server sent.
            if (parser.tryParse(xml)) {
                SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.auction", MODE_PRIVATE);
                SharedPreferences.Editor prefsEdit = prefs.edit();
                prefsEdit.putString("com.norrinor.entropiamobile.max_offer_days", parser.maxOfferDays);
                prefsEdit.putString("com.norrinor.entropiamobile.max_order_days", parser.maxOrderDays);
                prefsEdit.putString("com.norrinor.entropiamobile.order_fee", parser.orderFee);
                prefsEdit.commit();
            }

        }
    }
}
