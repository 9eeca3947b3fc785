/*
 * Shows blueprint residues in a reorderable list, each row with a checkbox for whether that
 * residue is used. The adapter works on its own list built from the caller's, so reordering and
 * use flags change that working list, which getItems returns. Dragging uses a dummy placeholder:
 * onRemove swaps the dragged residue for the dummy and holds it in currentResidue, onDrag moves
 * the dummy to the row under the pointer, and onStopDrag puts the residue where the dummy ended
 * up. lastDummyPos is -1 whenever no dummy is in the list, and each step relies on it.
 */
package com.norrinor.eu.virtualtycoon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaren.DragNDrop.DragListener;
import com.galsaren.DragNDrop.DropListener;
import com.galsaren.DragNDrop.RemoveListener;
import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.models.Blueprint;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

public class ResidueListAdapter extends BaseAdapter implements RemoveListener, DropListener, DragListener {

	public final String TAG = this.getClass().getSimpleName();

	/**
	 * Index of the dummy in list, or -1 when none is present.
	 */
	private int lastDummyPos = -1;
	/**
	 * The residue taken out by onRemove, held until onStopDrag puts it back.
	 */
	private Blueprint.Residue currentResidue;
	private Context context;
	private LayoutInflater inflater;
	private int resource;

	private ArrayList<Blueprint.Residue> list;
	/**
	 * Kept as passed; reordering never touches it, because list is a separate ArrayList.
	 */
	private ArrayList<Blueprint.Residue> originalList;
	/**
	 * A single blank Residue, recognised in getView by identity (==), not by equality.
	 */
	private Blueprint.Residue dummy;

	public ResidueListAdapter(Context context, int textViewResourceId, ArrayList<Blueprint.Residue> objects) {
		super();
		this.context = context;
		this.resource = textViewResourceId;
		this.originalList = objects;

		// we create a new list and clone the objects
		this.list = new ArrayList<Blueprint.Residue>();
		for (Blueprint.Residue r : this.originalList) {
			this.list.add(r.clone());
		}

		inflater = LayoutInflater.from(context);
		// Residue is an inner class, so a Blueprint instance is needed to create one.
		dummy = new Blueprint().new Residue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(this.resource, parent, false);
		}

		Blueprint.Residue residue = this.list.get(position);

		// The placeholder row shows a blank title and hides the checkbox and arrows; the checked
		// state and tag below are still set from the dummy's own fields.
		if (residue == dummy) {
			((TextView) v.findViewById(R.id.residue_title)).setText(" ");
			v.findViewById(R.id.use_residue).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.arrows).setVisibility(View.INVISIBLE);
		} else {
			((TextView) v.findViewById(R.id.residue_title)).setText(this.list.get(position).toString());
			v.findViewById(R.id.use_residue).setVisibility(View.VISIBLE);
			v.findViewById(R.id.arrows).setVisibility(View.VISIBLE);
		}

		((CheckBox) v.findViewById(R.id.use_residue)).setChecked(this.list.get(position).useResidue());
		((CheckBox) v.findViewById(R.id.use_residue)).setTag(list.get(position).getCid());

		return v;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	public ArrayList<Blueprint.Residue> getItems() {
		return this.list;
	}

	@Override
	public Object getItem(int index) {
		return this.list.get(index);
	}

	@Override
	public long getItemId(int position) {
		long id;

		try {
			// Ids come from the cid text; a cid that is not a number gives 0, so several rows can
			// share id 0.
			id = Long.parseLong(this.list.get(position).getCid());
		} catch (NumberFormatException e) {
			id = 0;
		}

		return id;
	}

	/**
	 * Nothing happens here; the placeholder is set up in onRemove.
	 */
	@Override
	public void onStartDrag(View itemView) {
	}

	@Override
	public void onDrag(int x, int y, ListView listView) {
		// pointToPosition gives -1 when the point is over no row, and the list is then left
		// unchanged.
		int position = listView.pointToPosition(x, y);

		if (position == -1) {
			return;
		}

		// With no dummy yet, it goes one row above the pointer: a pointer over row 4 inserts it at
		// 3.
		if (lastDummyPos == -1) {
			// we didn't add a dummy element yet - we do it here
			list.add(position - 1, dummy);
			lastDummyPos = position - 1;
		} else if (position < list.size() && position >= 0 && position != lastDummyPos) {
			list.remove(lastDummyPos);
			lastDummyPos = position;
			list.add(lastDummyPos, dummy);
		}

		notifyDataSetChanged();
	}

	@Override
	public void onStopDrag(View itemView) {
		// Acts only while a dummy is present: the held residue takes the dummy's slot, so the list
		// returns to its pre-drag size, and -1 marks that no dummy remains.
		if (lastDummyPos >= 0) {
			list.remove(lastDummyPos);
			list.add(lastDummyPos, currentResidue);
			notifyDataSetChanged();
			lastDummyPos = -1;
		}
	}

	/**
	 * Reordering happens through the drag callbacks, so the drop callback does nothing.
	 */
	@Override
	public void onDrop(int from, int to) {
	}

	@Override
	public void onRemove(int which) {
		// Inserting the dummy at which pushes the dragged residue to which + 1, which is why the
		// removal below uses that index.
		if (lastDummyPos == -1) {
			list.add(which, dummy);
			lastDummyPos = which;
		}

		currentResidue = list.remove(which + 1);
		notifyDataSetChanged();
	}

	/**
	 * Sets whether the residue of the tapped checkbox is used.
	 */
	public void useResidue(View v) {
		// v must be a CheckBox whose tag is the cid set in getView.
		CheckBox b = (CheckBox) v;
		Blueprint.Residue residue = null;

		for (int i = 0; i < this.list.size(); i++) {
			// The first residue with a matching cid is taken, so if cids repeat, only the first
			// one changes.
			if (this.list.get(i).getCid().equals(v.getTag())) {
				residue = this.list.get(i);
				Log.d(TAG, "Poked residue with cid " + residue.getCid());
				break;
			}
		}

		// With no match, the list stays unchanged and no redraw is requested.
		if (residue != null) {
			residue.setUseResidue(b.isChecked());
			this.notifyDataSetChanged();
		}
	}
}
