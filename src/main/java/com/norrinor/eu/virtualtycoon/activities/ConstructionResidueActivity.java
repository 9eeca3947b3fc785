/*
 * Lets the user reorder and toggle the residues of one blueprint in a drag-and-drop list, then
 * hands the chosen ones back as the activity result. onCreate looks up the blueprint named by the
 * "id" extra and gives its residue list to a ResidueListAdapter, which also serves as the list's
 * drag, remove and drop listener. acceptCallback reads the adapter's items back in their current
 * order, stores them on the blueprint and packs the cids of the residues marked for use into a
 * bracketed string returned as the "residues" extra.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galsaren.DragNDrop.DragNDropListView;
import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.adapters.ResidueListAdapter;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Blueprint;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

public class ConstructionResidueActivity extends CustomListActivity<Blueprint.Residue> {
	
	private ResidueListAdapter listAdapter;
	private DragNDropListView listView;
	private String residues = "";
	private Blueprint blueprint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.construction_residues);
		
		
		// Starts as an empty list so the adapter still gets a list when no "id" extra is given.
		ArrayList<Blueprint.Residue> residueList = new ArrayList<Blueprint.Residue>();
		
		Bundle b = getIntent().getExtras();
		if (b != null && b.getString("id") != null) {
			Account acc = Account.getInstance(this);
			blueprint = acc.getBlueprint(b.getString("id"));
			residueList = blueprint.getResidues();
			Log.d(TAG, "Got " + residueList.size() + " residue(s)");
		}
		
		if (b != null && b.getString("residues") != null) {
			residues = b.getString("residues");
		}
		
		listView = (DragNDropListView) findViewById(android.R.id.list);
		listAdapter = new ResidueListAdapter(this, 
				   R.layout.construction_residues_list_item, residueList);
		listView.setAdapter(listAdapter);
		listView.setDragListener(listAdapter);
		listView.setRemoveListener(listAdapter);
		listView.setDropListener(listAdapter);
	}

	public void acceptCallback(View v) {
		ArrayList<Blueprint.Residue> residueList = listAdapter.getItems();
		// Without an "id" extra there is no blueprint to store the order in.
		if (blueprint != null) {
			blueprint.setResidues(residueList);
		}
		// Residues with cids 4 and 9 marked for use give "[4,9]", and with none marked the result
		// is "[]".
		String residues = "[";
		for (Blueprint.Residue r : residueList) {
			if (r.useResidue()) { 
				residues += r.getCid()+",";
			}
		}
		// Only a trailing comma is trimmed, so the opening bracket is kept when no cid was
		// appended.
		if (residues.charAt(residues.length()-1) == ',') {
			residues = residues.substring(0, residues.length()-1);
		}
		residues += "]";

		Intent i=new Intent(); 
		i.putExtra("residues", residues);		
		
		// When this activity is embedded in a parent activity, the result is set on the parent
		// instead.
		if (getParent() == null) { 
			setResult(RESULT_OK, i); 
		} else {
			 getParent().setResult(RESULT_OK, i); 
		}
		Log.d(TAG, "Returning with residues: " + residues);
		finish();
	}
	
	public void cancelCallback(View v) {
		finish();
	}

	public void useResidueCallback(View v) {
		listAdapter.useResidue(v);
	}

}
