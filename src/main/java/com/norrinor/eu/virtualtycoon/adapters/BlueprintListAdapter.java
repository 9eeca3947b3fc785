/*
 * Draws blueprint rows with a thumbnail loaded asynchronously from a URL, and the name, level, QR,
 * success rate bar and attempts. The icon table is fetched from the Account once, when the adapter
 * is built, and every row is then looked up in it.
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
import com.norrinor.eu.virtualtycoon.models.Blueprint;
import com.norrinor.eu.virtualtycoon.widgets.ProgressBar;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.Hashtable;

public class BlueprintListAdapter extends ArrayAdapter<Blueprint> {

	private ArrayList<Blueprint> list;
	private LayoutInflater inflater;
	private int resource;
	/**
	 * Icon URLs keyed by numeric ids as strings; getView looks up blueprint thumbnails here.
	 */
	Hashtable<String, String> icons;

	public BlueprintListAdapter(Context context, int resource, ArrayList<Blueprint> list) {
		super(context, resource, list);
		this.resource = resource;
		this.list = list;

		inflater = LayoutInflater.from(context);
		Account acc = Account.getInstance(context);
		icons = acc.getIconsStringTable();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(resource, null);
		}
		// The blueprint id becomes the row's tag, so click handlers can identify the blueprint.
		Blueprint blueprint = list.get(position);
		v.setTag(blueprint.getId());

		// The thumbnail key is the numeric category plus 1000, so category "7" uses key "1007"; a
		// non-numeric category makes Integer.valueOf throw. The success value is a fraction scaled
		// to a percentage, so "0.85" sets the bar to 85.
		if (blueprint != null) {
			((AsyncImageView) v.findViewById(R.id.thumbnail)).setUrl(icons.get(String.valueOf(Integer.valueOf(blueprint.getCategory()) + 1000)));
			((TextView) v.findViewById(R.id.name)).setText(blueprint.getName());
			((TextView) v.findViewById(R.id.level)).setText(blueprint.getLevel());
			((TextView) v.findViewById(R.id.qr)).setText(blueprint.getQr());
			
			((ProgressBar) v.findViewById(R.id.successrate)).setProgressResource(R.drawable.progressbar_colored);
			((ProgressBar) v.findViewById(R.id.successrate)).setProgress((int) (Double.valueOf(blueprint.getSuccess()) * 100));

			((TextView) v.findViewById(R.id.attempts)).setText(blueprint.getAttempts());
		}
		return v;
	}
}
