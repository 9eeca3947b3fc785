/*
 * Lists the account's notifications and lets the user switch between all of them and only the
 * unread ones. Each resume requests the list from the server, and NotificationsCallbacks replaces
 * the adapter's list with the reply. The unread filter works on the shared list inherited from
 * CustomListActivity and keeps the full set aside in originalList while the filter is on.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.adapters.NotificationListAdapter;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.NotificationsXMLParser;
import com.norrinor.eu.virtualtycoon.models.NorrinorNotification;
import com.norrinor.eu.virtualtycoon.utils.Config;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.SwitchButton;

import java.util.ArrayList;

public class NotificationsActivity extends CustomListActivity<NorrinorNotification> {

    private NotificationListAdapter adapter;
    /**
     * Holds the full list while the unread filter is on, and is emptied when the filter is turned
     * off.
     */
    private ArrayList<NorrinorNotification> originalList;
    private boolean unreadOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notifications);
        disabledMenuItemId = R.id.slidemenu_notifications;

        // The test button is hidden in non-debuggable builds; the null check allows layouts that
        // lack it.
        if (!Config.isDebuggable()) {
            View testNotification = findViewById(R.id.test_notification);
            if (testNotification != null) {
                testNotification.setVisibility(View.GONE);
            }
        }

        adapter = new NotificationListAdapter(this, R.layout.notifications_list_item, list);
        initialize(adapter, null);

        originalList = new ArrayList<NorrinorNotification>();

        ((SwitchButton) findViewById(R.id.select)).setSelectionChangedListener(new SwitchButton.SelectionChangedListener() {

            @Override
            public void onSelectionChanged(View v) {
                if (v.getId() == R.id.all) {
                    unreadOnly = false;
                } else if (v.getId() == R.id.unread_only) {
                    unreadOnly = true;
                }
                refresh();
            }

        });

        // unreadOnly is still false at this point, so this selects the "all" option.
        if (!unreadOnly) {
            ((SwitchButton) findViewById(R.id.select)).setSelected((TextView) findViewById(R.id.all));
        } else {
            ((SwitchButton) findViewById(R.id.select)).setSelected((TextView) findViewById(R.id.unread_only));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume, not only on creation, so returning to the screen reloads the
        // list.
        getNotifications();
    }

    private void getNotifications() {
        ConnectionHandler conn = new ConnectionHandler(this,
                new NotificationsCallbacks());
        conn.getNotifications();
    }

    /**
     * Example: with 5 notifications of which 2 are unread, turning the filter on moves all 5 into
     * originalList and leaves the 2 unread in list; turning it off copies the 5 back and empties
     * originalList.
     */
    private void refresh() {
        if (unreadOnly) {
            originalList.clear();
            originalList.addAll(list);
            list.clear();
            for (NorrinorNotification n : originalList) {
                if (!n.isRead()) {
                    list.add(n);
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            list.clear();
            list.addAll(originalList);
            adapter.notifyDataSetChanged();
            originalList.clear();
        }
    }

    /**
     * Click handler that asks the server for a test notification; only the default callbacks
     * handle the reply.
     */
    public void testNotification(View v) {
        ConnectionHandler conn = new ConnectionHandler(this,
                new CustomActivity.DefaultCallbacks());
        conn.testNotification();
    }

    private class NotificationsCallbacks extends CustomActivity.DefaultCallbacks {

        @Override
        public void post(Object o) {
            super.post(o);
            String xml = (String) o;
            NotificationsXMLParser parser = new NotificationsXMLParser();
            if (parser.tryParse(xml)) {
                Log.d(TAG, "Got " + parser.notifications.size() + " notifications");
                // Replaces rather than appends, so the list matches the latest reply.
                list.clear();
                list.addAll(parser.notifications);
                adapter.notifyDataSetChanged();
                // The unread-only filter applies to the new list too.
                if (unreadOnly) {
                    refresh();
                }
            }
        }

    }
}
