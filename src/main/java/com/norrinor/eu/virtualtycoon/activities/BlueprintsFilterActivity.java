/*
 * Builds a category picker: an "all categories" button tagged "0", followed by one button for each
 * entry in the account's misc string table under keys "100" to "199". Those buttons are sorted
 * with ButtonComparator. The button for the "currentCat" extra is disabled so the current choice
 * cannot be picked again. catCallback returns the tapped button's tag and text as "category" and
 * "catName", which BlueprintsActivity reads in onActivityResult.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Blueprint;
import com.norrinor.eu.virtualtycoon.utils.ButtonComparator;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;

public class BlueprintsFilterActivity extends CustomListActivity<Blueprint> {
	
	private int currentCat = 0;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blueprints_filter);
		
        Bundle bu = this.getIntent().getExtras();

        if (bu != null && bu.containsKey("currentCat")) {
        	Log.d(TAG, "currentCat in bundle "+bu.getInt("currentCat"));
            currentCat = bu.getInt("currentCat");
        }

		
		LinearLayout list = (LinearLayout) findViewById(R.id.construction_filter_list);
		
		Hashtable<String, String> categories = Account.getInstance(this).getMiscStringTable();
		Log.d(TAG, categories.size()+" categories in table.");
		LayoutInflater inflater = getLayoutInflater();
		
		Button b;

        b = (Button) inflater.inflate(R.layout.filter_categorybutton, list, false);
        b.setText(this.getResources().getString(R.string.general_allcategories));
        b.setTag("0");
        if (currentCat == 0) {
        	b.setEnabled(false);
        }
        
        // Added before the sorted buttons, so "all categories" stays first.
        list.addView(b);
        
        LinkedList<Button> filterButtons = new LinkedList<Button>();

		// Table key i maps to category id i - 100; for example, key "107" gives a button tagged
		// "7", and keys with no entry are skipped.
		for (int i = 100; i < 200; i++) {
			String id = String.valueOf(i - 100);
			String cat = categories.get(String.valueOf(i));
			
			if (cat != null) {
				b = (Button) inflater.inflate(R.layout.filter_categorybutton, list, false);
				b.setText(cat);
				b.setTag(id);
	            if (i - 100 == currentCat) {
	            	b.setEnabled(false);
	            }
	            filterButtons.add(b);
			}
		}
	
		Collections.sort(filterButtons, new ButtonComparator());
		
		for (Button btn : filterButtons) {
			list.addView(btn);
		}
	}
	
	public void catCallback(View v) {
        Intent i = new Intent();
        // The tag is the category id as a string, for example "7".
        i.putExtra("category", v.getTag().toString());
        i.putExtra("catName", ((Button) v).getText());
        // When this activity runs inside a parent, the result is set on the parent instead.
        if (this.getParent() == null) {
            this.setResult(Activity.RESULT_OK, i);
            
        } else {
            this.getParent().setResult(Activity.RESULT_OK, i);
        }
        
        this.finish();
	}
	
	public void settingsCallback(View v) {
		Intent i = new Intent(this, BlueprintsSettingsActivity.class);
		startActivity(i);
	}
}
