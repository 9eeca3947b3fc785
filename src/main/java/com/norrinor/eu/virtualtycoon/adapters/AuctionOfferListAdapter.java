/*
 * Fills each auction offer row with the item name, a strip of attribute icons, and the value,
 * quantity, bid, markup, buyout and time left. The value is formatted with Locale.US to two
 * decimals, so 12.5 shows as "12.50 PED" with a dot on any device locale. The icon strip is
 * rebuilt on every call. Its order is custom color, custom material, enhanced, leading bid, owner
 * and then tier, each shown only when its flag is set. intToTierDrawableId picks the tier icon.
 */
package com.norrinor.eu.virtualtycoon.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.models.AuctionOffer;

import java.util.ArrayList;
import java.util.Locale;

public class AuctionOfferListAdapter extends ArrayAdapter<AuctionOffer> {

	private ArrayList<AuctionOffer> list;
	private LayoutInflater inflater;
	private int resource;

	public AuctionOfferListAdapter(Context context, int resource, ArrayList<AuctionOffer> list) {
		super(context, resource, list);
		this.resource = resource;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(resource, null);
		}
		AuctionOffer offer = list.get(position);
		// The offer id becomes the row's tag, which click handlers can read back to identify the
		// offer.
		v.setTag(offer.getId());

		if (offer != null) {
			((TextView) v.findViewById(R.id.auction_itemname)).setText(offer.getItemName());
			LinearLayout icons = (LinearLayout) v.findViewById(R.id.auction_itemattributeicons);
			// Recycled rows still hold the previous offer's icons, so the strip is emptied before
			// icons are added again.
			icons.removeAllViews();
			if (offer.getIsCustomColor()) {
				ImageView icon = new ImageView(getContext());
				icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.customcolor));
				icons.addView(icon);
			}
			if (offer.getIsCustomMaterial()) {
				ImageView icon = new ImageView(getContext());
				icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.custommaterial));
				icons.addView(icon);
			}
			if (offer.getIsEnhanced()) {
				ImageView icon = new ImageView(getContext());
				icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.enhanced));
				icons.addView(icon);
			}
			if (offer.getIsLeader()) {
				ImageView icon = new ImageView(getContext());
				icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.leadingbid));
				icons.addView(icon);
			}
			if (offer.getIsOwner()) {
				ImageView icon = new ImageView(getContext());
				icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.owner));
				icons.addView(icon);
			}

			// If the tier has a fraction, the cast truncates it, so a tier of 3.7 selects the
			// tier3 icon.
			int tier = (int) offer.getTier();
			Drawable d = null;
			// Tiers outside 1 to 9 map to -1, and getDrawable throws for that id. The exception is
			// caught and d stays null, so no tier icon is added.
			try {
				d = getContext().getResources().getDrawable(intToTierDrawableId(tier));
			} catch (Exception e) {
			}
			if (d != null) {
				ImageView icon = new ImageView(getContext());
				icon.setImageDrawable(d);
				icons.addView(icon);
			}

			((TextView) v.findViewById(R.id.auction_itemvalue)).setText(String.format(Locale.US, "%.2f PED", offer.getItemValue()));
			((TextView) v.findViewById(R.id.auction_itemquantity)).setText(String.valueOf(offer.getQuantity()));
			((TextView) v.findViewById(R.id.auction_itembid)).setText(offer.getBid());
			((TextView) v.findViewById(R.id.auction_itemmarkup)).setText(offer.getMarkup());
			((TextView) v.findViewById(R.id.auction_itembuyout)).setText(offer.getBuyOutPrice());
			((TextView) v.findViewById(R.id.auction_timeleft)).setText(offer.getTimeLeft());
		}
		return v;
	}

	/**
	 * Maps tiers 1 to 9 to the tier1 to tier9 drawables and returns -1 for any other value.
	 * getView relies on that -1 making the drawable lookup fail.
	 */
	public int intToTierDrawableId(int i) {
		int ret = -1;
		switch (i) {
			case 1:
				ret = R.drawable.tier1;
				break;
			case 2:
				ret = R.drawable.tier2;
				break;
			case 3:
				ret = R.drawable.tier3;
				break;
			case 4:
				ret = R.drawable.tier4;
				break;
			case 5:
				ret = R.drawable.tier5;
				break;
			case 6:
				ret = R.drawable.tier6;
				break;
			case 7:
				ret = R.drawable.tier7;
				break;
			case 8:
				ret = R.drawable.tier8;
				break;
			case 9:
				ret = R.drawable.tier9;
				break;
		}
		return ret;
	}
}
