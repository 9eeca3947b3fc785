/*
 * Fills each row of a storage list with an item icon, a name, and either a quantity or a condition
 * bar. A nonzero quantity shows the count and hides the condition bar. A quantity of zero hides
 * the count and shows condition as progress on the app's own ProgressBar widget.
 */
package com.norrinor.eu.virtualtycoon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Item;
import com.norrinor.eu.virtualtycoon.widgets.ProgressBar;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;

public class StorageListAdapter extends ArrayAdapter<Item> {

	private LayoutInflater inflater;
	private int resource;

	private ArrayList<Item> list;

	public StorageListAdapter(Context context, int textViewResourceId, ArrayList<Item> objects) {
		super(context, textViewResourceId, objects);

		this.resource = textViewResourceId;
		this.list = objects;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(this.resource, null);
		}

		// Both views are made visible first because a recycled row may have one of them hidden
		// from its previous item; the branch below hides the unused one again.
		v.findViewById(R.id.itemstorage_condition).setVisibility(View.VISIBLE);
		v.findViewById(R.id.itemstorage_quantity).setVisibility(View.VISIBLE);

		Item item = this.list.get(position);

		Account acc = Account.getInstance(getContext());
		if (item != null) {
			// The row tag carries the item id for code that handles the row.
			v.setTag(item.getId());

			// The icon key is the item's icon value as text, with no offset added, unlike the
			// profession and skill lists.
			String url = acc.getIconUrl(String.valueOf(item.getIcon()));

			((AsyncImageView) v.findViewById(R.id.thumbnail)).setUrl(url);
			((TextView) v.findViewById(R.id.itemstorage_itemtitle)).setText(item.getName());
			// A quantity of 12 shows "12" and hides the condition bar; a quantity of 0 switches to
			// the condition bar, whose value is cast to int, dropping any fraction.
			if (item.getQuantity() != 0) {
				((TextView) v.findViewById(R.id.itemstorage_quantity)).setText(String.valueOf(item.getQuantity()));
				v.findViewById(R.id.itemstorage_condition).setVisibility(View.GONE);
			} else {
				// The coloured progress drawable is applied before the value is set, on every draw
				// of such a row.
				v.findViewById(R.id.itemstorage_quantity).setVisibility(View.GONE);
				((ProgressBar) v.findViewById(R.id.itemstorage_condition)).setProgressResource(R.drawable.progressbar_colored);
				((ProgressBar) v.findViewById(R.id.itemstorage_condition)).setProgress((int) item.getCondition());
			}
		}

		return v;
	}
}
