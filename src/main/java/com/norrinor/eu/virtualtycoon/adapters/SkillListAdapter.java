/*
 * Fills each row of a skills list with an icon, a name, a points value with its progress bar, and
 * rank text with its progress bar. The icon address comes from Account.getInstance, looked up by a
 * key derived from the skill id, and the row is tagged with that same id.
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
import com.norrinor.eu.virtualtycoon.models.Skill;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;

public class SkillListAdapter extends ArrayAdapter<Skill> {

	private LayoutInflater inflater;
	private int resource;

	private ArrayList<Skill> list;

	public SkillListAdapter(Context context, int textViewResourceId, ArrayList<Skill> objects) {
		super(context, textViewResourceId, objects);

		this.resource = textViewResourceId;
		this.list = objects;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Account acc = Account.getInstance(getContext());
		if (v == null) {
			v = inflater.inflate(this.resource, null);
		}

		Skill skill = this.list.get(position);
		// A null entry skips all setters and returns the view as inflated or recycled; for other
		// entries, the casts to int drop any fraction of the points and rank progress.
		if (skill != null) {
			// The row tag carries the skill id for code that handles the row.
			v.setTag(skill.getId());
			String url;
			// The icon key is the skill id offset by 100, so id 7 gives "107".
			url = acc.getIconUrl(String.valueOf(skill.getId() + 100L));
			// When no url is known, setUrl is skipped and the thumbnail is left as it is.
			if (url != null) {
                ((AsyncImageView) v.findViewById(R.id.thumbnail)).setUrl(url);
			}

			((TextView) v.findViewById(R.id.title)).setText(skill.getName());
			((TextView) v.findViewById(R.id.pointslabel)).setText(String.valueOf(skill.getPoints()));
			((ProgressBar) v.findViewById(R.id.pointsprogress)).setProgress((int) skill.getPointsProgress());
			((TextView) v.findViewById(R.id.ranklabel)).setText(skill.getRank());
			((ProgressBar) v.findViewById(R.id.rankprogress)).setProgress((int) skill.getRankProgress());
		}

		return v;
	}
}
