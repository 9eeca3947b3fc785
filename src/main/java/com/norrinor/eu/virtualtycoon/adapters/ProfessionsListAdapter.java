/*
 * Fills each row of a professions list with an icon, a name, rank and level text, and a rank
 * progress bar. The icon address comes from Account.getInstance, looked up by a key derived from
 * the profession category, and the row is tagged with the profession id.
 */
package com.norrinor.eu.virtualtycoon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Profession;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;

public class ProfessionsListAdapter extends ArrayAdapter<Profession> {

	private LayoutInflater inflater;
	private int resource;

	private ArrayList<Profession> list;

	public ProfessionsListAdapter(Context context, int textViewResourceId, ArrayList<Profession> objects) {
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

		Account acc = Account.getInstance(getContext());

		Profession profession = this.list.get(position);

		// A null entry skips all setters. Otherwise the rank text reads rank, comma, level, for
		// example "Novice, 4", and the cast to int drops any fraction of the rank progress.
		if (profession != null) {
			// The row tag carries the profession id for code that handles the row.
			v.setTag(profession.getId());
			String url;
			// The icon key is the category offset by 1200, so category 3 gives "1203".
			url = acc.getIconUrl(String.valueOf(profession.getCategory() + 1200L));
			// When no url is known, setUrl is skipped and the thumbnail is left as it is.
			if (url != null) {
				((AsyncImageView) v.findViewById(R.id.thumbnail)).setUrl(url);
			}

			((TextView) v.findViewById(R.id.title)).setText(profession.getName());
			((TextView) v.findViewById(R.id.ranklevel)).setText(profession.getRank() + ", " + profession.getLevel());
			((ProgressBar) v.findViewById(R.id.rankprogress)).setProgress((int) profession.getRankProgress());
		}

		return v;
	}
}
