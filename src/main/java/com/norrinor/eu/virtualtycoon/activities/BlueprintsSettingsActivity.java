/*
 * Lets the user pick limited, unlimited or both for two blueprint filters, "blueprints" and
 * "items". They are stored as "", "1" or "2" in the blueprint preferences file, which
 * BlueprintsActivity reads when it resumes. Each switch listener writes its value as soon as the
 * selection changes, so there is no separate save step. onResume reads the stored codes back and
 * selects the matching option in each switch.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.SwitchButton;

public class BlueprintsSettingsActivity extends CustomActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blueprints_settings);

		((SwitchButton) findViewById(R.id.blueprint_select)).setSelectionChangedListener(new SwitchButton.SelectionChangedListener(){
			public void onSelectionChanged(View v) {
				// The file name must match the one BlueprintsActivity reads, or the choice would
				// have no effect on the list.
				SharedPreferences prefs = BlueprintsSettingsActivity.this.getSharedPreferences("com.norrinor.entropiamobile.blueprint", Activity.MODE_PRIVATE);
		    	SharedPreferences.Editor prefsEdit = prefs.edit();
				// A view id matching none of the three options commits without changing anything.
				if (v.getId() == R.id.blueprint_both) {

					Log.d(TAG, "Now filtering by both");
					prefsEdit.putString("blueprints", "");
				} else if (v.getId() ==  R.id.blueprint_limited) {
					Log.d(TAG, "Now filtering by limited");
					prefsEdit.putString("blueprints", "1");					
				} else if (v.getId() ==  R.id.blueprint_unlimited) {

					Log.d(TAG, "Now filtering by unlimited");
					prefsEdit.putString("blueprints", "2");
				}				
				// commit returns false if the write failed; this is only logged, and the previous
				// value stays stored.
				if (!prefsEdit.commit()) Log.d(TAG, "Unable to save blueprint settings!");
			}
		});
		((SwitchButton) findViewById(R.id.items_select)).setSelectionChangedListener(new SwitchButton.SelectionChangedListener(){
			public void onSelectionChanged(View v) {
				SharedPreferences prefs = BlueprintsSettingsActivity.this.getSharedPreferences("com.norrinor.entropiamobile.blueprint", Activity.MODE_PRIVATE);
		    	SharedPreferences.Editor prefsEdit = prefs.edit();
				if (v.getId() == R.id.items_both) {

					Log.d(TAG, "Now filtering by both");
					prefsEdit.putString("items", "");
				} else if (v.getId() ==  R.id.items_limited) {
					Log.d(TAG, "Now filtering by limited");
					prefsEdit.putString("items", "1");					
				} else if (v.getId() ==  R.id.items_unlimited) {

					Log.d(TAG, "Now filtering by unlimited");
					prefsEdit.putString("items", "2");
				}				
				// Unlike the blueprint switch above, a failed commit here is not logged.
				prefsEdit.commit();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// An absent key reads as "", which selects the "both" option below.
		SharedPreferences prefs = this.getSharedPreferences("com.norrinor.entropiamobile.blueprint", Activity.MODE_PRIVATE);
		String blueprints = prefs.getString("blueprints", "");
		String items = prefs.getString("items", "");
		Log.d(TAG, "blueprints are now "+blueprints);
		Log.d(TAG, "items are now "+items);
		
		// A stored value other than "", "1" or "2" leaves the switch's current selection
		// unchanged.
		if (blueprints.equals(""))
			((SwitchButton) findViewById(R.id.blueprint_select)).setSelected((TextView) findViewById(R.id.blueprint_both));
		else if (blueprints.equals("1"))
			((SwitchButton) findViewById(R.id.blueprint_select)).setSelected((TextView) findViewById(R.id.blueprint_limited));
		else if (blueprints.equals("2"))
			((SwitchButton) findViewById(R.id.blueprint_select)).setSelected((TextView) findViewById(R.id.blueprint_unlimited));
		
		if (items.equals(""))
			((SwitchButton) findViewById(R.id.items_select)).setSelected((TextView) findViewById(R.id.items_both));
		else if (items.equals("1"))
			((SwitchButton) findViewById(R.id.items_select)).setSelected((TextView) findViewById(R.id.items_limited));
		else if (items.equals("2"))
			((SwitchButton) findViewById(R.id.items_select)).setSelected((TextView) findViewById(R.id.items_unlimited));
	}
}
