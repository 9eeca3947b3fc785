/*
 * Base activity for searchable, sortable and paged lists. Subclasses supply the data by overriding
 * refresh, which receives a start position, an item count, the search text, a category and a sort
 * string. initialize connects the "itemlist" ListView to an adapter, asks for 20 more items when
 * the user scrolls to the bottom, and refreshes on search-box edits. Sort, category and category
 * name are written to SharedPreferences named by savedFiltersTag on pause and when a category is
 * picked, and are read back in onResume.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.ClearableEditText;

import java.util.ArrayList;

public class CustomListActivity<T> extends CustomActivity {
	
	protected ArrayList<T> list = new ArrayList<T>();
	
	protected String currentSearch = "";
	/**
	 * Holds a "+" or "-" sign followed by a sort key such as "name" or "value", and is empty when
	 * no sort has been chosen.
	 */
	protected String currentSort = "";
	/**
	 * Number of items requested from refresh; it grows in steps of 20 through loadMore.
	 */
	protected int currentCount = 20;
	protected int currentCat = 0;
	protected String currentCatName="";
	
	/**
	 * Name of the SharedPreferences file; while it is empty, onPause saves nothing and onResume
	 * skips restoring sort and category.
	 */
	protected String savedFiltersTag = "";
	protected static final String CURRENT_CAT_TAG = "currentCat_TAG";
	private static final String CURRENT_SORT_TAG = "currentSort_TAG";
	private static final String CURRENT_CAT_NAME_TAG = "currentCatName_TAG";
	private static final String IS_NEW_FILTER_TAG = "isNewfilter_TAG";
	private static final String CURRENT_SEARCH_TAG = "currentSearch_TAG";
	
	/**
	 * First visible list position, updated on each scroll state change and used as the initial
	 * selection in initialize.
	 */
	protected int currentPos = 0;
    protected boolean isNewFilter = false;
    private TextView sortMarker;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }    
    @Override
	public void onPause() {
		super.onPause();
		if (!savedFiltersTag.equals("")) {
			Log.d(TAG, "Storing values in prefs. currentCatName= " + currentCatName); 
			savePreferences();
		}
	}

	public void onResume() {
		super.onResume();
		SharedPreferences prefs = getSharedPreferences(savedFiltersTag, MODE_PRIVATE);
		isNewFilter = prefs.getBoolean(IS_NEW_FILTER_TAG, false);
		Log.d(TAG, "isNewFilter=" + isNewFilter);
        // Rounds the count up past currentPos to the next multiple of 20, so the restored position
        // is covered: with currentCount 20 and currentPos 47 the count becomes 47 + (20 - 7) = 60.
        if (currentCount < currentPos) {
        	currentCount = currentPos + (20 - currentPos % 20);
        }
        
        if (!savedFiltersTag.equals("")) {
			currentSort = prefs.getString(CURRENT_SORT_TAG, "");
			currentCat = prefs.getInt(CURRENT_CAT_TAG, 0);
			currentCatName = prefs.getString(CURRENT_CAT_NAME_TAG,"");
			Log.d(TAG, "Restoring values from prefs.");        
        } 
        
        // Unless a new filter was flagged, the filter label is redrawn from the stored category
        // name, with "All categories" used when none was stored.
        if (!isNewFilter) {
        	currentCatName = prefs.getString(CURRENT_CAT_NAME_TAG,"");
			if (currentCatName == null || currentCatName.equals("")) {
				currentCatName = "All categories";
			}
			if (findViewById(R.id.filter_name) != null) {
				((TextView) findViewById(R.id.filter_name)).setText(getResources().getString(R.string.misc_filtering) + currentCatName );
			}
		}
		// Cleared so the stored flag affects only this resume.
		isNewFilter = false;
	}

	protected void initialize(final ListAdapter adapter, AdapterView.OnItemClickListener clickListener) {
        super.initialize();
       
		
		ListView listView = null;
		try {
			listView = (ListView)findViewById(R.id.itemlist);
		} catch (ClassCastException cce) {
			Log.w(TAG, "The view that has id \"itemlist\" in this view is not a ListView.");
		}
		// If "itemlist" is missing or is not a ListView, only a warning is logged and both the
		// list and search box setup are skipped.
		if (listView == null) {
			Log.w(TAG, "This CustomListActivity does not have a view with id \"itemlist\"");
		} else {
			
			// The context menu is registered only when a click listener is supplied.
			if (clickListener != null) {
				listView.setOnItemClickListener(clickListener);
				this.registerForContextMenu(listView);
			}

			listView.setAdapter(adapter);
			listView.setSelection(currentPos);
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Makes loadMore fire once per arrival at the bottom: with 20 items, reaching position
            // 19 loads once, and loading is allowed again only after the last visible item moves
            // above 19.
            private boolean load = true;
			
			@Override
			public void onScroll(AbsListView view, int first, int vis,
					int total) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d(TAG, "Scroll state changed");
				int firstVisibleItem = view.getFirstVisiblePosition();
				int lastVisibleItem = view.getLastVisiblePosition();
				int total = adapter.getCount();
				currentPos = firstVisibleItem;
				
				Log.d(TAG, lastVisibleItem + " " + total);
				//load more data here if bottom has been hit
				if (lastVisibleItem == total - 1 && load) {
	             //it is time to add data !
					load = false;
	             Log.d(TAG, "ScrollView hit bottom.");
	             loadMore();
	         } else if (lastVisibleItem < total-1){
	             load = true;
	         }
			}

		});
		
			//set call backs for the search filter box
			ClearableEditText searchBox = null;
			try {
				searchBox = (ClearableEditText)findViewById(R.id.search);
			} catch (ClassCastException cce) {
				Log.w(TAG, "The view that has id \"search\" in this view is not an ClearableEditText.");			
			}

			if (searchBox == null) {
				Log.w(TAG, "This CustomListActivity does not have a view with id \"search\"");
			} else {
				searchBox.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {	
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Edits that replace as many characters as they remove, such as swapping
						// one letter for another, are ignored.
						if (before != count) {
							Log.d(TAG, "Text was changed.");	
							currentSearch = s.toString();
							filterByText(s);						
						}
					}
					
				});
			}
		}
	}	
	
	public void sortByNameCallback(View v) {	
		sortBy("name");
	}	
	
	public void sortByValueCallback(View v) {
		sortBy("value");
	}	
	
	/**
	 * Toggles the sign for a repeated key: "name" gives "+name", again "-name", then "+name",
	 * while switching to "value" starts at "+value". The refresh restarts at the first 20 items.
	 */
	public void sortBy(String sort) {
		
		if (currentSort.equals("+" + sort)) {
			currentSort = "-" + sort;
		} else {
			currentSort = "+" + sort;
		}

		markSort(currentSort);
		refresh(0, 20, currentSearch, currentCat, currentSort);
		Log.d(TAG, "Current sort is " + currentSort);
	}
	
	public void markSort(String sort) {
		if (sort == null || sort.equals(""))
			return;
		
		currentSort = sort;
		if (sortMarker != null)
			sortMarker.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// Looks up the view tagged with the key without its sign, such as "name" for "-name",
		// after clearing the previous marker's arrow. If no view matches, the NullPointerException
		// below is caught and no arrow is shown.
		sortMarker = (TextView)findViewById(android.R.id.content).findViewWithTag(sort.substring(1));
		if (sortMarker == null) {
			Log.d(TAG, "sortMarker is null, bailing out.");
		}
		
		try {
			if (sort.charAt(0) == '-') {
				sortMarker.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
			} else if (sort.charAt(0) == '+') {
				sortMarker.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
			}
		} catch (NullPointerException npe) {}
	}
	
	public void loadMore() {
		// Requests the whole list again from position 0 with the larger count, rather than only
		// the next page.
		currentCount += 20;
		refresh(0, currentCount, currentSearch, currentCat, currentSort);
	}


	protected void refresh(int pos, int count, String filter_text,
			int filter_cat, String sort) {
		//Hook for subclasses
	}
	public void filterByText(CharSequence s) {		
		// Searches shorter than three characters are sent as an empty search: "ab" refreshes with
		// "", and "abc" refreshes with "abc".
		if (s.toString().length() >= 3) {	
			currentSearch = s.toString();
			refresh(0, 20, currentSearch, currentCat, currentSort);
		} else if (s.toString().length() <= 2) {
			currentSearch = "";
			refresh(0, 20, currentSearch, currentCat, currentSort);
		}
	}
	
	public void disableCurrentCategoryButton(LinearLayout cats) {

		//disables current category button so user can see he's unfiltered
		//also enables others if they were disabled
		for (int i=0; i < cats.getChildCount(); i++) {
			// Each child must carry a tag whose text is a category number. The child matching
			// currentCat is disabled and all the others are enabled.
			if (cats.getChildAt(i).getTag().toString().equals(Integer.toString(currentCat))) {
				cats.getChildAt(i).setEnabled(false);
				Log.d(TAG,"currentcat disabled=" +currentCat);
			} else {
				cats.getChildAt(i).setEnabled(true);
			}
		}
	}
	
	public void catCallback(View v) {
		Button b = (Button) v;
		hideSlideMenus();
		currentSearch = "";
		if (findViewById(R.id.search) != null) {
			((ClearableEditText) findViewById(R.id.search)).setText(currentSearch);
		}
		// The button's tag must be a string holding an integer category number.
		currentCat = Integer.parseInt((String) v.getTag());
		// Keeps the currently loaded count, whereas sorting and searching reset the count to 20.
		refresh(0, currentCount, currentSearch, currentCat, currentSort);
		Log.d(TAG, "catCallback " + b.getText());
		if (findViewById(R.id.filter_name) != null) {
			((TextView) findViewById(R.id.filter_name)).setText(getResources().getString(R.string.misc_filtering) + b.getText() );
		}
		//save selected category in SharedPreferences for future use
		currentCatName = b.getText().toString();
		Log.d(TAG, "currentCat=" + currentCat);
		LinearLayout catsScroll = (LinearLayout) findViewById(R.id.scroll_categories);
		if (catsScroll != null) {
			disableCurrentCategoryButton(catsScroll);
		}
		// The chosen filters are stored at once instead of waiting for onPause.
		savePreferences();
		checkFilter();
	}
	/**
	 * Writes sort, category, category name and the new-filter flag under savedFiltersTag, and
	 * commit writes them synchronously.
	 */
	public void savePreferences() {
		SharedPreferences prefs = getSharedPreferences(savedFiltersTag, MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(CURRENT_SORT_TAG, currentSort);
		edit.putInt(CURRENT_CAT_TAG, currentCat);
		edit.putString(CURRENT_CAT_NAME_TAG, currentCatName);
		edit.putBoolean(IS_NEW_FILTER_TAG, isNewFilter);
		edit.commit();
	}
}
