/*
 * Lets the user edit auction search filters kept in a SharedPreferences file named by the
 * "settings_tag" extra, or by an empty name when that extra is absent. onCreate only binds an
 * empty planet list to the spinner. Each onResume calls populatePreferences, which loads the
 * stored values into fields and widgets and rebuilds the planet list from the Account. The switch
 * listeners change the gender and limitation fields, and onPause writes all fields back.
 * onActivityResult saves a category picked in AuctionFilterActivity at once, and clearCallback
 * writes defaults and repopulates.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.database.StringTable;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.SwitchButton;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class AuctionSettingsActivity extends CustomActivity {
	/**
	 * Category id, where 0 means all categories; populatePreferences must set it before onPause
	 * saves it, because putInt unboxes it.
	 */
	private Integer currentCat;
	private String currentCatName;
	private String planetId;
	/**
	 * Gender filter code: "" for both, "M" or "F".
	 */
	private String gender;
	/**
	 * Limitation filter code: "" for both, "L" for limited, "U" for unlimited.
	 */
	private String limitation;
	/**
	 * Stored as "1" (buyout only) or "0"; onPause reads the toggle itself rather than this field.
	 */
	private String buyout;
	private ArrayList<Planet> planetArray;
	private ArrayAdapter<Planet> spinnerAdapter;
	private Spinner planetsSpinner;
	private StringTable categoryTable;

	/**
	 * Name of the preferences file that every read and write in this activity uses.
	 */
	private String settingsTag = "";
	
	/**
	 * Spinner entry; toString returns the name so the ArrayAdapter shows the planet name rather
	 * than the object.
	 */
	public class Planet {
		public String id;
		public String name;
		@Override
		public String toString() {
			return name;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auction_settings);

		Bundle b = this.getIntent().getExtras();
		if (b != null && b.getString("settings_tag") !=null) {
			settingsTag = b.getString("settings_tag");
			Log.d(TAG, "Settings tag is now: "+settingsTag);
		}
		
		planetArray= new ArrayList<Planet>();
		// The adapter is backed by planetArray, so populatePreferences must clear and refill this
		// same list instance and then notify the adapter.
		spinnerAdapter = new ArrayAdapter<Planet>(AuctionSettingsActivity.this, android.R.layout.simple_spinner_dropdown_item, planetArray);

		planetsSpinner = (Spinner) findViewById(R.id.planet);
		planetsSpinner.setAdapter(spinnerAdapter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = this.getSharedPreferences(settingsTag, Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		
		// The toggle is read directly because no listener keeps the buyout field in step with it.
		prefsEdit.putString("buyout", ((ToggleButton) findViewById(R.id.buyout_only)).isChecked() ? "1" : "0");
		prefsEdit.putString("gender", gender);
		prefsEdit.putString("limitation", limitation);
		prefsEdit.putInt("currentCat_TAG", currentCat);
		// The selection is null when the planet list is empty, and then the stored planet is left
		// as it was.
		Planet planet = ((Planet) planetsSpinner.getSelectedItem());
		if (planet != null)
			prefsEdit.putString("planet", planet.id); 
		
		prefsEdit.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on every resume makes values saved by onPause, onActivityResult or
		// clearCallback show up again.
		populatePreferences();
	}
	
	public void populatePreferences() {
		SharedPreferences prefs = this.getSharedPreferences(settingsTag, Activity.MODE_PRIVATE);
		// Defaults are buyout off, no gender or limitation filter, the account's own planet and
		// category 0.
		buyout = prefs.getString("buyout", "0");
		gender = prefs.getString("gender", "");
		limitation = prefs.getString("limitation", "");
		planetId = prefs.getString("planet", Account.getInstance(this).getPlanet());
		currentCat = prefs.getInt("currentCat_TAG", 0);
		
		((SwitchButton) findViewById(R.id.gender_select)).setSelectionChangedListener(new SwitchButton.SelectionChangedListener(){
			public void onSelectionChanged(View v) {
				if (v.getId() == R.id.gender_both) {
					Log.d(TAG, "Filter by both genders");
					gender = "";

				} else if (v.getId() ==  R.id.gender_male) {
					Log.d(TAG, "Filter by male");
					gender = "M";					
				} else if (v.getId() ==  R.id.gender_female) {
					Log.d(TAG, "Filter by female");
					gender = "F";					
				}				
			}
		});
		
		((SwitchButton) findViewById(R.id.limitation_select)).setSelectionChangedListener(new SwitchButton.SelectionChangedListener(){
			public void onSelectionChanged(View v) {
				if (v.getId() == R.id.limitation_both) {

					Log.d(TAG, "Filter by both limitations");
					limitation = "";
				} else if (v.getId() ==  R.id.limitation_limited) {

					Log.d(TAG, "Filter by limited");
					limitation = "L";					
				} else if (v.getId() ==  R.id.limitation_unlimited) {

					Log.d(TAG, "Filter by unlimited");
					limitation = "U";					
				}
			}
		});

		((ToggleButton) findViewById(R.id.buyout_only)).setChecked(buyout.equals("1"));
		
		// Selects the switch option matching the stored code; any other stored value leaves the
		// switch as it is.
		if (gender.equals(""))
			((SwitchButton) findViewById(R.id.gender_select)).setSelected((TextView) findViewById(R.id.gender_both));
		else if (gender.equals("M"))
			((SwitchButton) findViewById(R.id.gender_select)).setSelected((TextView) findViewById(R.id.gender_male));
		else if (gender.equals("F"))
			((SwitchButton) findViewById(R.id.gender_select)).setSelected((TextView) findViewById(R.id.gender_female));
		
		if (limitation.equals(""))
			((SwitchButton) findViewById(R.id.limitation_select)).setSelected((TextView) findViewById(R.id.limitation_both));
		else if (limitation.equals("L"))
			((SwitchButton) findViewById(R.id.limitation_select)).setSelected((TextView) findViewById(R.id.limitation_limited));
		else if (limitation.equals("U"))
			((SwitchButton) findViewById(R.id.limitation_select)).setSelected((TextView) findViewById(R.id.limitation_unlimited));

		// Category names are looked up by id as a string, so category 12 is looked up as "12".
		categoryTable = new StringTable(this,"auction");

		Button category = (Button) findViewById(R.id.category);
		// A stored category of 0 shows the "all" label instead of a table lookup.
		if (currentCat == 0) {
			category.setText(this.getResources().getString(R.string.auction_all));
		} else {
			category.setText(categoryTable.getString(String.valueOf(currentCat)));
		}

		// Clearing first stops repeated resumes from adding the same planets again.
		planetArray.clear();
		Account acc = Account.getInstance(this);
		Hashtable<String, String> planets = acc.getPlanetsStringTable();
		// The position stays 0 if the stored planet id is not found, so the first entry is
		// selected; for example, with keys enumerated as A, B, C and planetId B, the position
		// becomes 1. The order follows Hashtable key enumeration, not names.
		int position = 0;
		int pos_counter = 0;
		for (Enumeration<String> e = planets.keys(); e.hasMoreElements(); ) {
			Planet planet = new Planet();
			planet.id = e.nextElement();
			planet.name = planets.get(planet.id);
			planetArray.add(planet);
			if (planetId.equals(planet.id)) {
				position = pos_counter;
				Log.d(TAG, "Found our selected planet!");
			}
			pos_counter++;

			Log.d(TAG, "planetId: "+planetId+", planet.id: "+planet.id+", "+position+":"+pos_counter);
		} 
		Log.d(TAG, "Account home planet: "+acc.getPlanet());
		((TextView) findViewById(R.id.planet_message)).setText(getString(R.string.settings_planet)+" " + planets.get(acc.getPlanet()));
		planetsSpinner.setSelection(position);
		spinnerAdapter.notifyDataSetChanged();
	}

	public void choosePlanetCallback(View v) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityresult()");
		// The filter screen sends the category id as a string extra "category" and its label as
		// "catName".
		if (resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "onActivityResult string ="+data.getExtras().getString("catName"));
			((Button) findViewById(R.id.category)).setText(data.getExtras().getString("catName"));
			currentCat = Integer.valueOf(data.getExtras().getString("category"));
			SharedPreferences prefs = this.getSharedPreferences(settingsTag, Activity.MODE_PRIVATE);
			SharedPreferences.Editor prefsEdit = prefs.edit();
			// Saved immediately rather than waiting for onPause, so the next populatePreferences
			// call shows the new category.
			prefsEdit.putInt("currentCat_TAG", currentCat);
			prefsEdit.commit();
			Log.d(TAG, "Current category is now: "+currentCat);
			
			currentCatName = data.getExtras().getString("catName");
			
	        // A missing or empty name is shown as "All".
	        if (findViewById(R.id.category) != null) {
	            if (currentCatName != null && !currentCatName.equals("")) {
	                ((Button) findViewById(R.id.category)).setText(currentCatName);
	            } else {
	                currentCatName = "All";
	                ((Button) findViewById(R.id.category)).setText(currentCatName);
	            }
	        }
		}
	}

	public void filterCallback(View v) {
		// Request code 1; the chosen category comes back through onActivityResult.
		Intent i = new Intent(this, AuctionFilterActivity.class);
		startActivityForResult(i, 1);
	}
	
	/**
	 * Writes the same defaults that populatePreferences uses when keys are missing, then reloads
	 * them into the widgets.
	 */
	public void clearCallback(View v) {
		SharedPreferences prefs = this.getSharedPreferences(settingsTag, Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		
		prefsEdit.putString("buyout", "0");
		prefsEdit.putString("gender", "");
		prefsEdit.putString("limitation", "");
		prefsEdit.putInt("currentCat_TAG", 0);
		prefsEdit.putString("planet", Account.getInstance(this).getPlanet());
		prefsEdit.commit();

		populatePreferences();
	}
}
