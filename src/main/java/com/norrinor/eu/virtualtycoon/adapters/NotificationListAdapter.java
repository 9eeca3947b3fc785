/*
 * Builds each row of a notification list, showing title, timestamp and body, and lets the user
 * expand or collapse a row by tapping it. The expanded flag lives on each NorrinorNotification, so
 * a tap flips it and asks the list to redraw, and getView then draws the row open or closed. When
 * an unread notification is drawn expanded, a mark-as-read request goes out through
 * ConnectionHandler and the local read flag is set. An expanded row with an action name shows a
 * button; its listener reads the row position from the button tag and opens the matching auction
 * screen.
 */
package com.norrinor.eu.virtualtycoon.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.activities.AuctionDetailedOfferActivity;
import com.norrinor.eu.virtualtycoon.activities.AuctionOffersActivity;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.models.NorrinorNotification;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

public class NotificationListAdapter extends ArrayAdapter<NorrinorNotification> {

	/**
	 * Log tag taken from the runtime class, so a subclass logs under its own simple name.
	 */
	public final String TAG = this.getClass().getSimpleName();

	private LayoutInflater inflater;
	private int resource;

	/**
	 * Same list object given to the superclass; getView and the action button listener read rows
	 * from it by position.
	 */
	private ArrayList<NorrinorNotification> list;

	public NotificationListAdapter(Context context, int textViewResourceId, ArrayList<NorrinorNotification> objects) {
		super(context, textViewResourceId, objects);

		this.resource = textViewResourceId;
		this.list = objects;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row keeps its old state, so texts, colours, body visibility and title icon
		// are set again on every call, with both branches below covering each of them.
		if (v == null) {
			v = inflater.inflate(this.resource, null);
		}

		final NorrinorNotification notification = this.list.get(position);
		((TextView) v.findViewById(R.id.title)).setText(notification.getTitle());
		((TextView) v.findViewById(R.id.timestamp)).setText(notification.getCreated());
		((TextView) v.findViewById(R.id.body)).setText(notification.getBody());

		// The read branch resets the style because a recycled view may still carry the green
		// colour of an unread row.
		if (!notification.isRead()) {
			((TextView) v.findViewById(R.id.title)).setTextColor(Color.GREEN);
			((TextView) v.findViewById(R.id.timestamp)).setTextColor(Color.GREEN);
		} else {
			((TextView) v.findViewById(R.id.title)).setTextAppearance(getContext(), R.style.Text);
			((TextView) v.findViewById(R.id.timestamp)).setTextAppearance(getContext(), R.style.Text);
		}

		if (notification.isExpanded()) {
			v.findViewById(R.id.body_container).setVisibility(View.VISIBLE);
			Drawable d = getContext().getResources().getDrawable(R.drawable.triangle);
			// setCompoundDrawables draws a drawable only within its bounds, so a 16 by 16 box is
			// set first.
			d.setBounds(0, 0, 16, 16);
			((TextView) v.findViewById(R.id.title)).setCompoundDrawables(d, null, null, null);

			// This runs during drawing, so an unread row is marked read on the server and locally
			// the first time it is shown expanded; setting the local flag stops a repeat request
			// on the next redraw.
			if (!notification.isRead()) {
				ConnectionHandler conn = new ConnectionHandler(getContext(), null);
				conn.markNotificationAsRead(notification.getId());
				notification.setRead(true);
			}

			// An empty action name hides the button, and INVISIBLE keeps its space in the layout.
			if (notification.getActionName().equals("")) {
				v.findViewById(R.id.action_button).setVisibility(View.INVISIBLE);
			} else {
				v.findViewById(R.id.action_button).setVisibility(View.VISIBLE);
			}

			// The position tag is how the listener finds the notification; a new listener is
			// attached each time the row is drawn.
			v.findViewById(R.id.action_button).setTag(position);
			v.findViewById(R.id.action_button).setOnClickListener(new ActionButtonClickListener());
		} else {
			v.findViewById(R.id.body_container).setVisibility(View.GONE);
			Drawable d = getContext().getResources().getDrawable(R.drawable.bullet);
			d.setBounds(0, 0, 16, 16);
			((TextView) v.findViewById(R.id.title)).setCompoundDrawables(d, null, null, null);
		}

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the flag on the model, not the view; notifyDataSetChanged makes the list
				// call getView again, which applies the new state.
				notification.setExpanded(!notification.isExpanded());
				notifyDataSetChanged();
			}
		});

		return v;
	}

	private class ActionButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Taps on a view with no position tag are ignored.
			if (v.getTag() == null) {
				return;
			}

			int position = (Integer) v.getTag();

			NorrinorNotification notification = list.get(position);
			String[] args = notification.getActionArgs();

			// Action names compare case-insensitively; for auction.offer, args[0] is passed as
			// planet and args[1] as id, so the args must hold at least two entries.
			if (notification.getActionName().equalsIgnoreCase("auction.offer")) {
				Log.d(TAG, "Got notification for " + args[0] + " " + args[1]);
				Intent i = new Intent(getContext(), AuctionDetailedOfferActivity.class);
				i.putExtra("planet", args[0]);
				i.putExtra("id", args[1]);
				getContext().startActivity(i);
			} else if (notification.getActionName().equalsIgnoreCase("auction.won")) {
				Intent i = new Intent(getContext(), AuctionOffersActivity.class);
				i.putExtra("planet", args[0]);
				i.putExtra("open_view", "won");
				getContext().startActivity(i);
			}
		}
	}
}
