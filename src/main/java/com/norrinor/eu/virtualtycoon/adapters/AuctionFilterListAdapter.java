/*
 * Draws one row per StringTableEntry category for an auction filter list: a label, plus a second
 * view for stepping into subcategories. Both views carry the entry as their tag, so click handlers
 * can tell which category was touched. The second view is shown only when the entry has children.
 */
package com.norrinor.eu.virtualtycoon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.models.database.StringTableEntry;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

public class AuctionFilterListAdapter extends ArrayAdapter<StringTableEntry> {

	public final String TAG = this.getClass().toString();
	private ArrayList<StringTableEntry> list;
	private LayoutInflater inflater;
	private int resource;

	public AuctionFilterListAdapter(Context context, int resource, ArrayList<StringTableEntry> list) {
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
		StringTableEntry cat = list.get(position);
		// The tags are set before the null check, so a null entry also replaces a recycled row's
		// old tag with null.
		v.findViewById(R.id.auction_filtercategory).setTag(cat);
		v.findViewById(R.id.auction_filternextcategory).setTag(cat);

		if (cat != null) {
			((TextView) v.findViewById(R.id.auction_filtercategory)).setText(cat.toString());
			// Visibility is set in both branches because a recycled row keeps whatever visibility
			// it had for its previous entry.
			if (!cat.hasChildren()) {
				v.findViewById(R.id.auction_filternextcategory).setVisibility(View.GONE);
				Log.d(TAG, "Cat " + cat + " has no children.");
			} else {
				v.findViewById(R.id.auction_filternextcategory).setVisibility(View.VISIBLE);
				Log.d(TAG, "Cat " + cat + " has children.");
			}
		}

		return v;
	}
}
