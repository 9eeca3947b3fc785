/*
 * Binds one construction attempt to a list row, reusing a recycled row when the list hands one
 * back. The number and value go into two text views. The symbols strip is then rebuilt from
 * scratch, with one icon for each result field whose value falls in its range. The icons appear in
 * a fixed order: success, hall-of-fame level, then the blueprint, qr, residue, skill and jackpot
 * flags.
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
import com.norrinor.eu.virtualtycoon.models.ConstructionAttempt;

import java.util.ArrayList;

/**
 * Row for one construction attempt of the session: its number, its value and an icon for each
 * result it had.
 */
public class ConstructionAttemptListAdapter extends ArrayAdapter<ConstructionAttempt> {

	/**
	 * Indexed by getSuccess() directly, so 0, 1 and 2 pick these three icons in order; any other
	 * value shows no success icon.
	 */
	private static final int[] SUCCESS_ICONS = { R.drawable.fail, R.drawable.near_success, R.drawable.success };
	/**
	 * Indexed by getHof() minus one: a hof of 0 shows nothing, 1 to 3 pick these icons (2 picks
	 * the second), and anything above 3 shows nothing.
	 */
	private static final int[] HOF_ICONS = { R.drawable.valueglobal, R.drawable.valuehof, R.drawable.valuealltimehigh };

	private ArrayList<ConstructionAttempt> list;
	private LayoutInflater inflater;
	private int resource = 0;

	public ConstructionAttemptListAdapter(Context context, int resource, ArrayList<ConstructionAttempt> list) {
		super(context, resource, list);
		this.resource = resource;
		this.list = list;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			// Inflated without a parent, so a new row is made only when the list offers none to
			// reuse.
			v = inflater.inflate(resource, null);
		}
		ConstructionAttempt attempt = list.get(position);

		if (attempt != null) {
			((TextView) v.findViewById(R.id.attempt)).setText(String.valueOf(attempt.getNumber()));
			((TextView) v.findViewById(R.id.info)).setText(attempt.getValue());

			LinearLayout symbols = (LinearLayout) v.findViewById(R.id.symbols);
			// Cleared on every bind, since a recycled row may still show the icons of another attempt.
			symbols.removeAllViews();
			if (attempt.getSuccess() >= 0 && attempt.getSuccess() < SUCCESS_ICONS.length) {
				addSymbol(symbols, SUCCESS_ICONS[attempt.getSuccess()]);
			}
			if (attempt.getHof() >= 1 && attempt.getHof() <= HOF_ICONS.length) {
				addSymbol(symbols, HOF_ICONS[attempt.getHof() - 1]);
			}
			// These fields act as flags: any positive value adds its icon once, whatever its size,
			// and zero or a negative value adds nothing.
			if (attempt.getBp() > 0) {
				addSymbol(symbols, R.drawable.blueprint);
			}
			if (attempt.getQr() > 0) {
				addSymbol(symbols, R.drawable.qr);
			}
			if (attempt.getResidue() > 0) {
				addSymbol(symbols, R.drawable.residue);
			}
			if (attempt.getSkill() > 0) {
				addSymbol(symbols, R.drawable.skill);
			}
			if (attempt.getJackpot() > 0) {
				addSymbol(symbols, R.drawable.preciousitems);
			}
		}

		return v;
	}

	/**
	 * Makes a fresh ImageView for each icon; since every bind clears the strip first, icons never
	 * pile up across rebinds.
	 */
	private void addSymbol(LinearLayout symbols, int drawable) {
		ImageView icon = new ImageView(getContext());
		icon.setImageDrawable(getContext().getResources().getDrawable(drawable));
		symbols.addView(icon);
	}
}
