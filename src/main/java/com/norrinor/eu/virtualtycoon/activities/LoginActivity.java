/*
 * Signs a user in and moves them on to the main menu, showing one or two extra confirmation-code
 * fields when the server asks for them. onCreate sends an account already marked logged in
 * straight to MainMenuActivity. Otherwise loginCallback reads the form and picks one of three
 * ConnectionHandler login calls, depending on which code fields are filled. LoginCallbacks then
 * parses the XML reply: a goldcard message reveals the code fields for the next submit, any other
 * parsed reply completes the login, and a parse failure restores the plain username and password
 * form. The login button is disabled while a request runs and re-enabled when it ends.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.LoginXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.ClearableEditText;

public class LoginActivity extends CustomActivity {

    private ClearableEditText eUsername;
    private EditText ePassword;
    /**
     * Confirmation code inputs, made visible through their surrounding forms by a goldcard reply;
     * which of them hold text decides which login call loginCallback makes.
     */
    private ClearableEditText eOtc1;
    private ClearableEditText eOtc2;
    private Button bLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // finish() does not leave onCreate, so the layout and fields below are still set up before
        // the activity goes away.
        Account acc = Account.getInstance(this);
        if (acc.isLoggedIn()) {
            Intent i = new Intent(this, MainMenuActivity.class);
            startActivity(i);
            this.finish();
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        eUsername = (ClearableEditText) findViewById(R.id.username);
        ePassword = (EditText) findViewById(R.id.password);
        eOtc1 = (ClearableEditText) findViewById(R.id.confirmation1);
        eOtc2 = (ClearableEditText) findViewById(R.id.confirmation2);
        bLogin = (Button) findViewById(R.id.login);

        // load username
        eUsername.setText(acc.getUsername());
        // load uid
        getUID();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // ignore menu key
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void ping() {
    }

    @Override
    public void loginCallback(View v) {
        ConnectionHandler conn = new ConnectionHandler(this,
                new LoginCallbacks());

        String username = eUsername.getText().toString();
        String password = ePassword.getText().toString();
        String otc1 = eOtc1.getText().toString();
        String otc2 = eOtc2.getText().toString();

        // The password was already copied above, so clearing the box here takes it off the screen
        // without changing what is sent.
        ePassword.setText("");

        Account acc = Account.getInstance(this);
        // The username is stored on the account before any reply arrives, whatever the outcome of
        // this attempt.
        acc.setUsername(username);

        // Empty strings mean unfilled fields: both empty is a first-step login, which also sends
        // the device UID and the screen's pixel width and height.
        if (otc1.equals("") && otc2.equals("")) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            conn.logIn(username, password, getUID(), displaymetrics.widthPixels, displaymetrics.heightPixels);
        } else if (!otc1.equals("") && otc2.equals("")) {
            // Only the first code filled matches the single security-code step.
            conn.logInSecure1(username, password, otc1);
            Log.d(TAG, "LoginSecure1");

        } else {
            // Reached whenever the second code holds text, even if the first is empty; for example
            // otc1 "" and otc2 "123" still go to logInSecure2.
            conn.logInSecure2(username, password, otc1, otc2);
            Log.d(TAG, "LoginSecure2");
        }
    }

    /**
     * Overwrites the sKey, aid, avatarName and balance entries with empty strings rather than
     * removing them, commits each one separately, and re-enables the login button.
     */
    public void logout() {
        SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile", MODE_PRIVATE);
        prefs.edit().putString("sKey", "").commit();
        prefs.edit().putString("aid", "").commit();
        prefs.edit().putString("avatarName", "").commit();
        prefs.edit().putString("balance", "").commit();
        bLogin.setEnabled(true);
    }

    public void forgotpasswordCallback(View v) {
        Intent i = new Intent(this, ForgotPasswordActivity.class);
        startActivity(i);
    }

    private class LoginCallbacks extends DefaultCallbacks {

        @Override
        public void pre() {
            super.pre();
            bLogin.setEnabled(false);
        }

        @Override
        public void post(Object o) {
            super.post(o);
            // The reply body arrives as an XML string; tryParse's result chooses between the login
            // branches below and the form reset in the else, while help is applied in both cases.
            String xml = (String) o;
            LoginXMLParser parser = new LoginXMLParser();
            if (parser.tryParse(xml)) {
                Log.d(TAG, "Parsed Login. message = " + parser.message);

                // A reply may name a new server host, which is stored without its port by cutting
                // at the last colon, so "name:8080" becomes "name" and "a:b:c" becomes "a:b".
                if (parser.host != null && parser.host.length() > 0) {
                    SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.settings", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEdit = prefs.edit();
                    String host = parser.host;
                    if (parser.host.indexOf(':') > -1) {
                        host = parser.host.substring(0, parser.host.lastIndexOf(':'));
                    }
                    prefsEdit.putString("host", host);
                    Log.d(TAG, "Got new host: " + host);
                    prefsEdit.commit();
                }

                // Single-code step: only the first code form is shown, relabelled as a security
                // code, and the username and password inputs are hidden.
                if (parser.message.equals("goldcard_otc")) {

                    eOtc1.setText("");
                    eOtc2.setText("");

                    Log.d(TAG, "got goldcard");
                    findViewById(R.id.confirmation1_form)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.confirmation2_form)
                            .setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.confirmation1_label))
                            .setText(getString(R.string.login_securitycode));

                    findViewById(R.id.forgotpassword).setVisibility(View.GONE);
                    findViewById(R.id.createaccount).setVisibility(View.GONE);
                    findViewById(R.id.username_label).setVisibility(View.GONE);
                    // The username box uses INVISIBLE rather than GONE, so it keeps its space in
                    // the layout while the other login views collapse.
                    findViewById(R.id.username).setVisibility(View.INVISIBLE);
                    findViewById(R.id.password_label).setVisibility(View.GONE);
                    findViewById(R.id.password).setVisibility(View.GONE);

                    // The account receives this reply with false, whereas the completed-login
                    // branch below passes true.
                    Account.getInstance(LoginActivity.this).login(parser, false);

                } else if (parser.message.equals("goldcard_otc2")) {

                    // Two-code step: both code forms are shown with numbered labels, so filling
                    // both leads loginCallback to logInSecure2; the username and password views
                    // are left as they are.
                    eOtc1.setText("");
                    eOtc2.setText("");

                    findViewById(R.id.confirmation1_form)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.confirmation2_form)
                            .setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.confirmation1_label))
                            .setText(getString(R.string.login_confirmationcode1));
                    ((TextView) findViewById(R.id.confirmation2_label))
                            .setText(getString(R.string.login_confirmationcode2));

                    Account.getInstance(LoginActivity.this).login(parser, false);

                } else {

                    // Any other parsed message counts as a completed login.
                    Log.d(TAG, "Login ok, throwing user to main menu.");
                    Account.getInstance(LoginActivity.this).login(parser, true);

                    Intent i = new Intent(LoginActivity.this, MainMenuActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // These two extras are read once by MainMenuActivity.onCreate to request
                    // constants and to arm a string-table check.
                    i.putExtra("check_stringtables", true);
                    i.putExtra("check_constants", true);

                    // Clear saved settings
                    // Auction
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.norrinor.entropiamobile.auction_offer_settings", MODE_PRIVATE);
                    // Each of these preference files is emptied so the new session starts without
                    // values saved by earlier screens; clear() only takes effect at commit.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.clear();
                    edit.commit();
                    edit = getApplicationContext().getSharedPreferences("com.norrinor.entropiamobile.auction_order_settings", MODE_PRIVATE).edit();
                    edit.clear();
                    edit.commit();
                    edit = getApplicationContext().getSharedPreferences("com.norrinor.entropiamobile.auction_orderselect_settings", MODE_PRIVATE).edit();
                    edit.clear();
                    edit.commit();

                    // Storage
                    edit = getApplicationContext().getSharedPreferences("com.norrinor.entropiamobile.storage_values", MODE_PRIVATE).edit();
                    edit.clear();
                    edit.commit();

                    edit = getApplicationContext().getSharedPreferences("com.norrinor.entropiamobile.blueprint", MODE_PRIVATE).edit();
                    edit.clear();
                    edit.commit();

                    edit = getApplicationContext().getSharedPreferences("com.norrinor.entropiamobile.skill_values", MODE_PRIVATE).edit();
                    edit.clear();
                    edit.commit();

                    edit = getApplicationContext().getSharedPreferences("com.norrinor.entropiamobile.professions_values", MODE_PRIVATE).edit();
                    edit.clear();
                    edit.commit();

                    // Preferences are looked up by file name, so using the activity here instead
                    // of the application context opens the same file.
                    edit = getSharedPreferences("com.norrinor.entropiamobile.item_detailed", MODE_PRIVATE).edit();
                    edit.clear();
                    edit.commit();

                    startActivity(i);
                    LoginActivity.this.finish();
                }

                // Re-enabled in every parsed case, so the code steps above can be submitted with
                // the same button.
                bLogin.setEnabled(true);
            } else {
                // A failed parse shows the server's message only when it is non-empty, marks the
                // account logged out, and returns the screen to the plain form with both code
                // forms hidden and emptied.
                if (!parser.message.equals("")) {
                    Toast.makeText(LoginActivity.this, parser.message,
                            Toast.LENGTH_LONG).show();
                }
                bLogin.setEnabled(true);
                Account.getInstance(LoginActivity.this).setLoggedIn(false);

                findViewById(R.id.confirmation1_form)
                        .setVisibility(View.GONE);
                findViewById(R.id.confirmation2_form)
                        .setVisibility(View.GONE);
                eOtc1.setText("");
                eOtc2.setText("");

                findViewById(R.id.forgotpassword).setVisibility(View.VISIBLE);
                findViewById(R.id.createaccount).setVisibility(View.VISIBLE);
                findViewById(R.id.username_label).setVisibility(View.VISIBLE);
                findViewById(R.id.username).setVisibility(View.VISIBLE);
                findViewById(R.id.password_label).setVisibility(View.VISIBLE);
                findViewById(R.id.password).setVisibility(View.VISIBLE);
            }

            // Help text is applied after either outcome: a non-empty help string fills the help
            // box, and an empty one blanks it, with INVISIBLE keeping its space.
            if (!parser.help.equals("")) {
                LoginActivity.this.findViewById(R.id.helptext_container).setVisibility(View.VISIBLE);
                ((TextView) LoginActivity.this.findViewById(R.id.helptext)).setText(parser.help);
                parser.help = "";
            } else {
                LoginActivity.this.findViewById(R.id.helptext_container).setVisibility(View.INVISIBLE);
                ((TextView) LoginActivity.this.findViewById(R.id.helptext)).setText("");
            }
        }

        @Override
        public void fail() {
            super.fail();

            // A transport failure brings no reply to parse, so only the button is restored and any
            // code forms stay as they were.
            bLogin.setEnabled(true);
        }

    }
}
