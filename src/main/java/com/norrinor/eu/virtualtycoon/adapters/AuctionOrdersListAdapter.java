/*
 * Draws auction order rows with the item name, an owner icon when the order's owner flag is set,
 * and the quantity, markup and time left. Each row is tagged with the order id as a String, so
 * click handlers can read it back with the same type.
 */
package com.norrinor.eu.virtualtycoon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.models.AuctionOrder;

import java.util.ArrayList;

public class AuctionOrdersListAdapter extends ArrayAdapter<AuctionOrder> {

	private ArrayList<AuctionOrder> list;
	private LayoutInflater inflater;
	private int resource = 0;

	public AuctionOrdersListAdapter(Context context, int resource, ArrayList<AuctionOrder> list) {
		super(context, resource, list);
		this.resource = resource;
		this.list = list;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			// A new row is inflated only when there is no recycled view to reuse.
			v = inflater.inflate(resource, null);
		}
		AuctionOrder order = list.get(position);
		v.setTag(String.valueOf(order.getId()));

		if (order != null) {

			((TextView) v.findViewById(R.id.auction_itemname)).setText(order.getItemName());

			LinearLayout tagIcons = (LinearLayout) v.findViewById(R.id.auction_itemattributeicons);
			// Cleared on every call so a recycled row does not keep an owner icon from a previous
			// order.
			tagIcons.removeAllViews();
			// Owner icon
			if (order.getIsOwner()) {
				ImageView iconOwner = new ImageView(getContext());
				iconOwner.setImageDrawable(getContext().getResources().getDrawable(R.drawable.owner));
				tagIcons.addView(iconOwner);
			}

			((TextView) v.findViewById(R.id.auction_itemquantity)).setText(String.valueOf(order.getQuantity()));
			((TextView) v.findViewById(R.id.auction_itemmarkup)).setText(order.getMarkup());
			((TextView) v.findViewById(R.id.auction_timeleft)).setText(order.getTimeLeft());
		}

		return v;

	}
}
