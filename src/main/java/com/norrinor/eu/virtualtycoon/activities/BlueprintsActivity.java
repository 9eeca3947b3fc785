/*
 * Lists crafting blueprints fetched from the server, filtered by category, search text, sort and
 * two limited/unlimited codes. onResume reads the "blueprints" and "items" codes from the
 * blueprint preferences file written by BlueprintsSettingsActivity. It then initializes the list,
 * saves and checks the filter, and calls refresh to request a page through ConnectionHandler.
 * BlueprintsCallbacks parses the XML reply, names each blueprint from the account's items table
 * and stores the list on the Account, and updateList then copies it into the adapter's list. A row
 * tap opens ConstructionActivity with the row's tag as "id".
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.adapters.BlueprintListAdapter;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.BlueprintsXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Blueprint;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class BlueprintsActivity extends CustomListActivity<Blueprint> {
	/**
	 * Filter codes as BlueprintsSettingsActivity stores them: "" for both, "1" for limited, "2"
	 * for unlimited.
	 */
	private String blueprints;
	private String items;

	private BlueprintListAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "oncreate()");
		disabledMenuItemId = R.id.slidemenu_crafting;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blueprints);

		// savedFiltersTag and prefsName name the same file that holds the blueprints and items
		// codes, so all filter state for this screen lives in one preferences file.
		savedFiltersTag = "com.norrinor.entropiamobile.blueprint";
		adapter = new BlueprintListAdapter(this, R.layout.blueprints_list_item, list);
		prefsName = "com.norrinor.entropiamobile.blueprint";
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read on resume rather than in onCreate, so changes made in BlueprintsSettingsActivity
		// apply when the user returns.
		SharedPreferences prefs = this.getSharedPreferences("com.norrinor.entropiamobile.blueprint", Activity.MODE_PRIVATE);
		blueprints = prefs.getString("blueprints", "");
		items = prefs.getString("items", "");
		initialize(adapter, new ListClickListener());
		savePreferences();
		checkFilter();
		refresh(0, this.currentCount, this.currentSearch, this.currentCat, this.currentSort);
	}
	
	private class ListClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			Intent i = new Intent(BlueprintsActivity.this, ConstructionActivity.class);
			i.putExtra("id",(String) v.getTag());
			BlueprintsActivity.this.startActivity(i);
		}
	}

	/**
	 * Forwards the paging position, count, text, category and sort together with the stored
	 * blueprints and items codes.
	 */
	public void refresh(int pos, int count, String filter_text, int filter_cat, String sort) {
		ConnectionHandler conn = new ConnectionHandler(this, new BlueprintsCallbacks());
		conn.getAllBPs(pos, count, filter_text, filter_cat, 0, 0, this.blueprints, this.items, sort);
	}
	
	public void filterCallback(View v) {
    	Intent i = new Intent (this, BlueprintsFilterActivity.class);
        isNewFilter = true;
        i.putExtra("currentCat", currentCat);
        Log.d(TAG, "currentCat  put="+currentCat);
		startActivityForResult(i, 1);
	}
	

	private class BlueprintsCallbacks extends CustomActivity.DefaultCallbacks {
		public void post(Object o) {
			super.post(o);
			String xml = (String) o;
			BlueprintsXMLParser parser = new BlueprintsXMLParser();
			// On a parse failure the list keeps its earlier contents.
			if (!parser.tryParse(xml)) return; //Parsing failed, stop.
			Account acc = Account.getInstance(BlueprintsActivity.this);
			Hashtable<String, String> bpNames = acc.getItemsStringTable();
			// Names come from the items table keyed by blueprint class; a class missing from the
			// table gets a null name.
			for (Iterator<Blueprint> i = parser.blueprintList.iterator(); i.hasNext(); ) {
				Blueprint bp = i.next();
				Log.d(TAG, "Setting blueprint "+bp.getBlueprintClass()+" name to "+bpNames.get(bp.getBlueprintClass()));
				bp.setName(bpNames.get(bp.getBlueprintClass()));
			}
			acc.setBlueprints(parser.blueprintList);
			// Marks the sort that the server reports it applied.
			markSort(parser.sort);
			Log.d(TAG, "Got "+parser.blueprintList.size()+" blueprints.");
			updateList();
		}
	}

	/**
	 * Rebuilds the visible list from the Account, so it always shows the last successfully parsed
	 * reply.
	 */
	public void updateList() {
		Account acc = Account.getInstance(this);
		list.clear();
		list.addAll(acc.getBlueprints());
		adapter.notifyDataSetChanged();
    }
	
	public void sortByLevelCallback(View v) {
		sortBy("level");
	}
	
	public void sortByQrCallback(View v) {
		sortBy("qr");
	}
	
	public void sortBySuccessCallback(View v) {
		sortBy("success");
	}
	
	public void sortByAttemptsCallback(View v) {
		sortBy("attempts");
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {	
            // The category arrives as a string tag, so "7" becomes 7.
            currentCat  = Integer.valueOf(data.getExtras().getString("category"));
            currentCatName = data.getExtras().getString("catName");
            Log.d(TAG, "currentCatName result = "+currentCatName);
            if (findViewById(R.id.filter_name) != null) {
                if (data.getExtras().getString("catName") != null) {
                    ((TextView) findViewById(R.id.filter_name)).setText(this.getResources().getString(R.string.misc_filtering) + data.getExtras().getString("catName"));
                }
            }
			// Calls the superclass version directly, so the blueprints and items codes are not
			// rewritten here.
			super.savePreferences();
		}

	}

	@Override
    public void savePreferences() {
		super.savePreferences();
    	SharedPreferences prefs = this.getSharedPreferences("com.norrinor.entropiamobile.blueprint", Activity.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEdit = prefs.edit();
    	prefsEdit.putString("blueprints", this.blueprints);
    	prefsEdit.putString("items", this.items);
    	prefsEdit.commit();
    }
    
    /**
     * Category 0 means all categories, and empty codes mean no limited or unlimited filter.
     */
    @Override
    public Map<String, ?> getDefaultPreferences() {
		Hashtable<String,Object> prefs = new Hashtable<String,Object>();
    	prefs.put("currentCat_TAG", 0);
    	prefs.put("blueprints", "");
    	prefs.put("items", "");
    	return prefs;
    }

}
