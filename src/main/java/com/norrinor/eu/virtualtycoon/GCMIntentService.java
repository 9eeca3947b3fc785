/*
 * Receives push messages through the GCM library and reacts to registration changes. onMessage
 * reads the title, user and id extras. When the app is in the foreground with a logged-in account,
 * a message for another user only shows a warning dialog, while a message for the current user is
 * fetched by id through ConnectionHandler and shown as a dialog by NotificationsCallbacks.
 * Otherwise a status-bar notification that opens LoginActivity is posted, and a logged-in account
 * then has its balance refreshed. onRegistered and onUnregistered write or clear PUSH_ID in shared
 * preferences and send the stored push settings to the server, and UpdateSettingsCallbacks reports
 * the reply with a toast.
 */
package com.norrinor.eu.virtualtycoon;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.norrinor.eu.virtualtycoon.activities.AuctionDetailedOfferActivity;
import com.norrinor.eu.virtualtycoon.activities.AuctionOffersActivity;
import com.norrinor.eu.virtualtycoon.activities.LoginActivity;
import com.norrinor.eu.virtualtycoon.application.VirtualTycoon;
import com.norrinor.eu.virtualtycoon.communication.AsyncCallbacks;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.BalanceXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.NotificationsXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.SuccessXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.NorrinorNotification;
import com.norrinor.eu.virtualtycoon.utils.Log;

/**
 * MyGCMBroadcastReceiver hands broadcasts to this class by its fully qualified name. The callbacks
 * run on the service worker thread, so dialogs and toasts that start here are posted to the main
 * looper.
 */
public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Handed to the GCM base class constructor as the sender whose messages this service accepts.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d("GCMBaseIntentService", "Got error.");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // All three extras come from the push payload: id is the notification to fetch from the
        // server, and user is the account the push was meant for.
        String title = intent.getStringExtra("title");
        String user = intent.getStringExtra("user");
        String id = intent.getStringExtra("id");

        Log.d("GCMBaseIntentService", "Received push notification [" + id + ", " + user + "] " + title);

        // Check whether ES is in foreground and if we're signed into the correct account
        if (entropiaIsInForeground() && Account.getInstance(context).isLoggedIn()) {
            // A username that differs from the logged-in one only shows a warning, and nothing is
            // fetched for it.
            if (!user.equals(Account.getInstance(context).getUsername())) {
                // The localized text holds the marker xxx, which is replaced by the target
                // username.
                final CharSequence text = getString(R.string.notification_differentuser).replace("xxx", user);

                // Building a dialog needs an activity context. With no current activity the method
                // returns here, which also skips the balance refresh at the end.
                final Context activityContext = VirtualTycoon.getCurrentContext();
                if (activityContext == null) {
                    return;
                }
                // This runs on the service's worker thread, so the dialog is shown from the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                        builder.setMessage(text);
                        builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                });
            }
            else {
                // Get the notification
                Log.d("GCMBaseIntentService", "Entropia in foreground, fetching notification.");

                // The dialog for the current user's notification is built later, in
                // NotificationsCallbacks.post, once the server returns the entry for this id.
                ConnectionHandler conn = new ConnectionHandler(context, new NotificationsCallbacks());
                conn.getNotification(id);
            }
        }
        else {
            //Get the notification manager
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The ticker shows at most the first 20 characters, so a 25-character title shows
            // characters 0 to 19, while the expanded title keeps the full text.
            CharSequence tickerText = title;
            if (title.length() > 20) {
                tickerText = title.subSequence(0, 20);
            }

            //Instantiate the notification widget
            Notification notification = new Notification(android.R.drawable.ic_popup_reminder, tickerText, System.currentTimeMillis());

            //Define the notification's expanded appearance
            CharSequence contentTitle = title;
            CharSequence contentText = "";
            // A tap on the notification always opens LoginActivity, whatever the message was.
            Intent notificationIntent = new Intent(context, LoginActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            //Pass the expanded info to the widget
            notification = Notification.Builder.recoverBuilder(context.getApplicationContext(), notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

            //Fire the notification
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The fixed id 1 means each new push replaces the previous status-bar entry instead of
            // adding another. The auto-cancel flag set just before removes the entry when it is
            // tapped.
            mNotificationManager.notify(1, notification);
        }

        // Reached after either branch above, except when the wrong-user branch returned early for
        // lack of an activity. AccountBalanceCallbacks parses the reply.
        if(Account.getInstance(context).isLoggedIn()) {
            ConnectionHandler connectionHandler = new ConnectionHandler(context, new AccountBalanceCallbacks(context));
            connectionHandler.getAccountBalance();
        }
    }

    @Override
    protected void onRegistered(final Context context, String regId) {
        // An empty id from the callback falls back to the id that GCMRegistrar has already stored.
        if (regId.equals("")) {
            regId = GCMRegistrar.getRegistrationId(context);
        }

        // Store push notification id
        Context appContext = context.getApplicationContext();
        // Uses the same preferences file and keys as onUnregistered. The push flags default to
        // false and HOF_VALUE defaults to "0" when they were never set.
        SharedPreferences prefs = appContext.getSharedPreferences("com.norrinor.entropiamobile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("PUSH_ID", regId);
        edit.commit();

        // Send to server
        boolean pushNotification = prefs.getBoolean("ENABLE_PUSH", false);
        boolean pushNotificationAuction = prefs.getBoolean("ENABLE_PUSH_AUCTION", false);
        String hofMinValue = prefs.getString("HOF_VALUE", "0");

        // Sends the stored settings together with the new registration id.
        ConnectionHandler conn = new ConnectionHandler(this, new UpdateSettingsCallbacks(context.getApplicationContext()));
        conn.updateConfig(pushNotification, pushNotificationAuction, hofMinValue, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Context appContext = context.getApplicationContext();
        // Unregister
        SharedPreferences prefs = appContext.getSharedPreferences("com.norrinor.entropiamobile", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Clearing PUSH_ID marks the device as unregistered locally. The server update below still
        // passes the regId given to this callback.
        edit.putString("PUSH_ID", "");
        edit.commit();

        // Send to server
        boolean pushNotification = prefs.getBoolean("ENABLE_PUSH", false);
        boolean pushNotificationAuction = prefs.getBoolean("ENABLE_PUSH_AUCTION", false);
        String hofMinValue = prefs.getString("HOF_VALUE", "0");

        ConnectionHandler conn = new ConnectionHandler(this, new UpdateSettingsCallbacks(context));
        conn.updateConfig(pushNotification, pushNotificationAuction, hofMinValue, regId);

        // Shown through showToast because this callback runs on the worker thread.
        showToast(getString(R.string.settings_unregistered), appContext);
    }

    /**
     * Delegates to the application's foreground flag.
     */
    private boolean entropiaIsInForeground() {
        return VirtualTycoon.isInForeground();
    }

    /**
     * Posts to the main looper so the toast can be created from any thread, including the service
     * worker.
     */
    public void showToast(final String message, final Context context) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Casts the reply to a String and parses it. On success it stores the balance as text on the
     * shared Account instance. A failed parse leaves the old balance, and the other callbacks do
     * nothing.
     */
    protected class AccountBalanceCallbacks implements AsyncCallbacks {
        private Context context;

        public AccountBalanceCallbacks(Context context){
            this.context = context;
        }

        @Override
        public void post(Object result) {
            String xml = (String) result;
            BalanceXMLParser parser = new BalanceXMLParser();
            if(parser.tryParse(xml)) {
                Account acc = Account.getInstance(context);
                acc.setBalance(String.valueOf(parser.balance));
                Log.d("GCMBaseIntentService", "Updated account balance.");
            }
        }

        @Override
        public void pre() {

        }

        @Override
        public void progress(Integer progress) {

        }

        @Override
        public void fail() {

        }
    }

    /**
     * Shows the fetched notification as a dialog on the current activity. Only the first entry of
     * the parsed list is used. A failed parse, an empty list or no current activity shows nothing.
     */
    private class NotificationsCallbacks implements AsyncCallbacks {
        @Override
        public void pre() {

        }

        @Override
        public void post(Object result) {
            String xml = (String) result;
            NotificationsXMLParser parser = new NotificationsXMLParser();
            Log.d("GCMBaseIntentService", "Got xml: " + xml);
            if (parser.tryParse(xml)) {
                if (parser.notifications.size() >= 1) {
                    final NorrinorNotification notification = parser.notifications.get(0);

                    Log.d("GCMBaseIntentService", "Got notification. " + notification.getTitle() + " " + notification.getBody());

                    final Context activityContext = VirtualTycoon.getCurrentContext();
                    if (activityContext == null) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    
                    String text = notification.getTitle() + "\n" + notification.getBody();
                    
                    builder.setMessage(text);

                    // A non-empty action name gives a goto button and a dismiss button; without
                    // one only an OK button is offered.
                    if (!notification.getActionName().equals("")) {
                        // The notification has an action name!
                        builder.setPositiveButton(getString(R.string.notification_goto), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The action args are positional. For auction.offer, args[0] is
                                // the planet and args[1] the offer id; auction.won uses only
                                // args[0]. Any other action name starts nothing.
                                String args[] = notification.getActionArgs();
                                if (notification.getActionName().equalsIgnoreCase("auction.offer")) {
                                    Intent intent = new Intent(activityContext, AuctionDetailedOfferActivity.class);
                                    intent.putExtra("planet", args[0]);
                                    intent.putExtra("id", args[1]);
                                    activityContext.startActivity(intent);
                                }
                                else if (notification.getActionName().equalsIgnoreCase("auction.won")) {
                                    Intent intent = new Intent(activityContext, AuctionOffersActivity.class);
                                    intent.putExtra("planet", args[0]);
                                    // The open_view extra tells AuctionOffersActivity which view
                                    // to open.
                                    intent.putExtra("open_view", "won");
                                    activityContext.startActivity(intent);
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.notification_dismiss), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    }
                    else {
                        builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    }
                    Log.d("GCMBaseIntentService", "Showing notification");
                    builder.show();
                }
            }
        }

        @Override
        public void progress(Integer progress) {

        }

        @Override
        public void fail() {

        }
    }

    /**
     * Reports the server's reply to a settings update with a long toast: the success or failure
     * string, depending on SuccessXMLParser. The parser's failure message only goes to the log.
     */
    private class UpdateSettingsCallbacks implements AsyncCallbacks {
        private Context context;

        public UpdateSettingsCallbacks(Context context) {
            this.context = context;
        }

        @Override
        public void pre() {

        }

        @Override
        public void post(Object result) {
            String xml = (String) result;
            SuccessXMLParser successParser = new SuccessXMLParser();
            if(successParser.tryParse(xml)) {
                Log.d("GCMBaseIntentService", "Successfully updated settings @ HQ");
                Toast toast = Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.settings_updated), Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                Log.d("GCMBaseIntentService", "Failed to update settings. " + successParser.message);
                Toast toast = Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.settings_update_failed), Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        public void progress(Integer progress) {

        }

        @Override
        public void fail() {

        }
    }
}
