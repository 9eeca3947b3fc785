/*
 * Keeps two on/off display options, enhancers and attachments, in a private shared preferences
 * file. onResume loads the stored values into the two toggle buttons, and onPause writes the
 * toggles' current states back through settingsChanged, so a change survives leaving the screen.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ToggleButton;

import com.norrinor.eu.virtualtycoon.R;

public class ItemDetailedSettingsActivity extends CustomActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_detailed_settings);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A key that has never been saved reads as false, so both toggles start off on first use.
		SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.item_detailed", MODE_PRIVATE);
		boolean enhancers 	= prefs.getBoolean("enhancers", false);
		boolean attachments	= prefs.getBoolean("attachments", false);
		
		((ToggleButton) findViewById(R.id.enhancers)).setChecked(enhancers);
		((ToggleButton) findViewById(R.id.attachments)).setChecked(attachments);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		settingsChanged();
	}
	
	public void settingsChanged() {
		final SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.item_detailed", MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// Only this screen's keys are written. ItemGraphActivity keeps its period and tier under
		// other keys in this same file.
		prefsEdit.putBoolean("enhancers", ((ToggleButton) findViewById(R.id.enhancers)).isChecked());
		prefsEdit.putBoolean("attachments", ((ToggleButton) findViewById(R.id.attachments)).isChecked());
		// commit writes to disk before returning, so the next onResume on this screen reads back
		// what was just saved.
		prefsEdit.commit();
	}

}
