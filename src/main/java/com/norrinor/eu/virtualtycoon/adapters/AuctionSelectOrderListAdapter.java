/*
 * Lists auction orders by item name only, for picking one order. Each row is tagged with the order
 * id converted to a String, so a click handler can identify the chosen order without looking the
 * row's position up again.
 */
package com.norrinor.eu.virtualtycoon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.models.AuctionOrder;

import java.util.ArrayList;

public class AuctionSelectOrderListAdapter extends ArrayAdapter<AuctionOrder> {

	private ArrayList<AuctionOrder> list;
	private LayoutInflater inflater;
	private int resource = 0;

	public AuctionSelectOrderListAdapter(Context context, int resource, ArrayList<AuctionOrder> list) {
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

		}

		return v;

	}
}
