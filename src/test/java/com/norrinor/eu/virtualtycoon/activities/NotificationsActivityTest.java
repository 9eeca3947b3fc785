/*
 * Robolectric tests of the notification list and of push messages that arrive while an account is
 * logged in. open logs in and builds the list screen, keeping its controller and ListView in
 * fields. row then uses those fields to scroll a position into view and return its child view.
 * push registers this device with the push service, sends a bundle of title, user and id through
 * it, and runs the intent service the receiver starts, so the app handles the message as it would
 * on a device. The tests check the unread filter, read marks, action intents, the foreground
 * dialog, the warning for another account, and the status-bar notification when no screen is in
 * front.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.models.NorrinorNotification;

import gameserver.World;
import gcmservice.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotificationsActivityTest extends WithServer {

    /**
     * Set by open. row reads list, and the filter test pauses and resumes the screen through its
     * controller.
     */
    private ListView list;
    private ActivityController<NotificationsActivity> screen;

    /**
     * Logs in first because the list is fetched for the logged-in account. Both waits drain
     * requests so the adapter holds the server's notifications.
     */
    private NotificationsActivity open() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        screen = Robolectric.buildActivity(NotificationsActivity.class).setup();
        waitForRequests();
        list = (ListView) screen.get().findViewById(R.id.itemlist);
        return screen.get();
    }

    /**
     * ListView creates children only for visible rows, so the position is scrolled in and the
     * looper idled before its child is found by its offset. Position 2 with first visible position
     * 1 is child 1.
     */
    private View row(int position) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void listFiltersUnreadMarksReadOnExpandingAndFollowsActions() {
        NotificationsActivity notifications = open();
        // Three notifications in all; two are unread, as the filter shows.
        assertEquals(3, list.getAdapter().getCount());
        notifications.findViewById(R.id.unread_only).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // The list that a resume fetches keeps to the filter.
        screen.pause().resume();
        waitForRequests();
        assertEquals(2, list.getAdapter().getCount());
        notifications.findViewById(R.id.all).performClick();
        assertEquals(3, list.getAdapter().getCount());

        // Expanding a row shows its body and sends a read mark to the server, hence the wait
        // before checking world.
        row(0).performClick();
        waitForRequests();
        View outbid = row(0);
        assertEquals(View.VISIBLE, outbid.findViewById(R.id.body_container).getVisibility());
        assertEquals("You were outbid on Iron Helmet", ((TextView) outbid.findViewById(R.id.body)).getText().toString());
        assertFalse(world.account("jane").notifications.get(0).unread);
        // The outbid action opens the offer screen with the offer id and planet as string extras.
        outbid.findViewById(R.id.action_button).performClick();
        Intent offer = shadowOf(notifications).getNextStartedActivity();
        assertEquals(AuctionDetailedOfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("5504", offer.getStringExtra("id"));
        assertEquals("1", offer.getStringExtra("planet"));

        row(1).performClick();
        row(1).findViewById(R.id.action_button).performClick();
        Intent won = shadowOf(notifications).getNextStartedActivity();
        assertEquals(AuctionOffersActivity.class.getName(), won.getComponent().getClassName());
        assertEquals("won", won.getStringExtra("open_view"));

        row(2).performClick();
        // The third notification has no action, so its button is hidden but keeps its space in the
        // row.
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.action_button).getVisibility());
    }

    @Test
    public void testNotificationFromADebugBuildShowsInTheList() {
        // Marking the package debuggable makes the screen show the test-notification button.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        NotificationsActivity notifications = open();
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.test_notification).getVisibility());
        notifications.findViewById(R.id.test_notification).performClick();
        waitForRequests();
        // A new screen fetches the list again. The sent test notification is then the fourth item,
        // after the three from the world.
        notifications = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitForRequests();
        list = (ListView) notifications.findViewById(R.id.itemlist);
        assertEquals("Test notification", ((NorrinorNotification) list.getAdapter().getItem(3)).getTitle());
    }

    /**
     * Sends the push to this device, registered with the push service, and runs what the
     * receiver starts.
     */
    private void push(String user, String id, String title) {
        // Registration starts the intent service, which must run before a registration id exists
        // to send to.
        PushService.register(context, context.getPackageName());
        SettingsActivityTest.runStartedService();
        waitForRequests();
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("user", user);
        data.putString("id", id);
        // The assertion requires the push service to accept the message for this device's
        // registration id.
        assertTrue(PushService.send(context, com.google.android.gcm.GCMRegistrar.getRegistrationId(context), data));
        // The push reaches the app through the same intent service, so it is run again to deliver
        // it.
        SettingsActivityTest.runStartedService();
        waitForRequests();
    }

    @Test
    public void pushForTheUserInFrontShowsTheNotificationAndItsAction() {
        MainMenuActivity menu = logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        push("jane", "1", "Outbid");

        // With the account in front, the push shows as a dialog of title and body. Its positive
        // button follows the notification's action.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Outbid\nYou were outbid on Iron Helmet", dialog.getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent offer = shadowOf(menu).getNextStartedActivity();
        assertEquals(AuctionDetailedOfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("5504", offer.getStringExtra("id"));
    }

    @Test
    public void pushForAnotherAccountWarns() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        // A push addressed to an account that is not logged in only warns, naming that account.
        push("carl", "7", "Outbid");

        assertEquals("This notification is for carl, who is not logged in here.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pushInTheBackgroundGoesToTheStatusBar() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        // Pausing the menu leaves no screen in front, so the push must go to the status bar
        // instead of a dialog.
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        menu.pause();
        push("jane", "1", "You were outbid on a helmet");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        // The ticker carries the title shortened to "You were outbid on a", 20 characters, while
        // the content title keeps it whole.
        assertEquals("You were outbid on a", notification.tickerText.toString());
        assertEquals("You were outbid on a helmet", shadowOf(notification).getContentTitle().toString());
        // The notification's tap intent opens the login screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
    }
}
