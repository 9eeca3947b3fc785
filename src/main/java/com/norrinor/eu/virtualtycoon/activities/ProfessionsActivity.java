/*
 * Lists the account's professions, fetching a page from the server each time the screen resumes
 * and rebuilding the rows from what the Account singleton holds. On resume the list is wired up,
 * the preferences are saved and the filter is checked, and then an asynchronous fetch is started
 * with the current paging, search, category and sort state. The professions already cached in the
 * Account are shown at once. When the reply arrives, ProfessionsCallbacks parses it, fills in
 * names and descriptions from the profession string table, stores the result back in the Account
 * and redraws. The category filter panel is built the first time it is opened, and tapping a row
 * opens a details popup.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.adapters.ProfessionsListAdapter;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.ProfessionsXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Profession;
import com.norrinor.eu.virtualtycoon.utils.ButtonComparator;

import greendroid.widget.AsyncImageView;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

public class ProfessionsActivity extends CustomListActivity<Profession>{
	private ProfessionsListAdapter			adapter;

	/**
	 * Counts from the last reply that parsed; they stay 0 until one arrives, so the header shows
	 * 0/0 on a fresh screen.
	 */
	private int								achieved_count		= 0;
	private int								unachieved_count	= 0;

	Hashtable<String, String>				professionsStringTable;
	public View	contextClickedView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.professions);
		disabledMenuItemId = R.id.slidemenu_professions;
		savedFiltersTag = "com.norrinor.entropiamobile.professions_values";

		// The adapter is bound to the inherited list, so updateList refills that same list and
		// calls notifyDataSetChanged instead of swapping adapters.
		adapter = new ProfessionsListAdapter(this, R.layout.professions_list_item, list);
		Account acc = Account.getInstance(this);

		professionsStringTable = acc.getProfessionStringTable();

		prefsName = "com.norrinor.entropiamobile.professions_values";

	}

	public void onResume() {
		super.onResume();

		// The listener and adapter must be attached before refresh or updateList, because both end
		// by touching the adapter.
		initialize(adapter, new ListClickListener());

		savePreferences();

		checkFilter();
		refresh(0, currentCount, currentSearch, currentCat, currentSort);

		// This shows the cached professions right away; the fetch above is asynchronous, and its
		// callback calls updateList again when data arrives.
		updateList();

	}

	/**
	 * Each call builds a new ConnectionHandler, and the reply is handled by ProfessionsCallbacks.
	 */
	public void refresh(int pos, int count, String filter_text, int filter_cat, String sort) {

		ConnectionHandler conn = new ConnectionHandler(this, new ProfessionsCallbacks());
		conn.getProfessions(pos, count, filter_text, filter_cat, sort);
	}

	private class ProfessionsCallbacks extends DefaultCallbacks {
		@Override
		public void post(Object o) {
			super.post(o);
			String xml = (String) o;
			ProfessionsXMLParser parser = new ProfessionsXMLParser();
			// If the reply does not parse, the Account, the counters and the list are all left as
			// they were.
			if (parser.tryParse(xml)) {
				Account acc = Account.getInstance(ProfessionsActivity.this);
				Hashtable<String, String> table = acc.getProfessionStringTable();

				for (Profession profession : parser.professions) {
					// Names are keyed by id + 1000 and descriptions by id + 100; for example, id 5
					// looks up "1005" and "105". A key that is absent gives a null name or
					// description.
					profession.setName(table.get(String.valueOf(profession.getId() + 1000L)));
					profession.setDescription(table.get(String.valueOf(profession.getId() + 100L)));

				}

				achieved_count = parser.achieved_count;
				unachieved_count = parser.unachieved_count;

				// Storing the parsed professions in the Account is what updateList reads, both now
				// and on the next resume.
				acc.setProfessions(parser.professions);

				markSort(parser.sort);

				updateList();

			}
		}

	}

	/**
	 * Rebuilds the rows from the Account instead of from the parser, so it works whether or not a
	 * reply has arrived yet.
	 */
	public void updateList() {
		Account acc = Account.getInstance(ProfessionsActivity.this);

		list.clear();
		list.addAll(acc.getProfessions());
		adapter.notifyDataSetChanged();

		((TextView) findViewById(R.id.achievedprofs)).setText(String.valueOf(achieved_count));
		((TextView) findViewById(R.id.unachievedprofs)).setText(String.valueOf(unachieved_count));

	}

	public void filterCallback(View v) {
		toggleSlideMenu(R.id.slidemenuleft);

		final LinearLayout cats = (LinearLayout) findViewById(R.id.scroll_categories);
		// The buttons are built only once: the container must be empty and the menu must be
		// visible after the toggle. Later opens reuse the existing buttons.
		if (cats.getChildCount() == 0) {
			if (slideMenuVisible(R.id.slidemenuleft)) {
				Account acc = Account.getInstance(ProfessionsActivity.this);
				Hashtable<String, String> categories = acc
						.getProfessionStringTable();
				LayoutInflater inflater = getLayoutInflater();
				Button allButton = (Button) inflater.inflate(
						R.layout.filter_categorybutton, cats, false);
				allButton.setText(getResources().getString(
						R.string.general_allcategories));
				// Tag "0" stands for all categories and matches the default currentCat_TAG of 0 in
				// getDefaultPreferences.
				allButton.setTag("0");
				cats.addView(allButton);
				LinkedList<Button> filterButtons = new LinkedList<Button>();
				// Category ids 1 to 98 are probed as string keys in the profession string table.
				// Ids that have no entry get no button.
				for (int i = 1; i < 99; i++) {
					String catId = String.valueOf(i);
					String cat = categories.get(catId);
					if (cat != null) {
						Button categoryButton = (Button) inflater.inflate(
								R.layout.filter_categorybutton, cats, false);
						categoryButton.setText(cat);
						categoryButton.setTag(catId);
						filterButtons.add(categoryButton);
					}
				}
				// Only the category buttons are sorted, so the all-categories button added earlier
				// stays first.
				Collections.sort(filterButtons, new ButtonComparator());
				for (Button btn : filterButtons) {
					cats.addView(btn);
				}
				// This runs after every button is in the container, so the call sees the full set.
				disableCurrentCategoryButton(cats);

			}
		}
	}

	@Override
	public Map<String, ?> getDefaultPreferences() {
		Hashtable<String, Object> prefs = new Hashtable<String, Object>();
		prefs.put("currentCat_TAG", 0);
		return prefs;
	}

	private class ListClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, final View v, final int pos, final long id) {
			final Profession profession = list.get(pos);
			Account acc = Account.getInstance(ProfessionsActivity.this);
			// The icon key is the profession's category + 1200; for example, category 3 looks up
			// "1203". A null url leaves the thumbnail unset.
			final String url = acc.getIconUrl(String.valueOf(profession.getCategory() + 1200L));

			final LayoutInflater inflater = getLayoutInflater();

			View popContent = inflater.inflate(R.layout.profession_popup, null);

			// The division is done first, so the width is three quarters of the content width
			// rounded down at the quarter; for example, 1081 / 4 = 270, and 270 * 3 = 810.
			final int width = findViewById(android.R.id.content).getMeasuredWidth() / 4 * 3;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popContent
					.findViewById(R.id.popup_content).getLayoutParams();

			params.width = width;
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

			popContent.findViewById(R.id.popup_content).setLayoutParams(params);

			((TextView) popContent.findViewById(R.id.title)).setText(profession.getName());
			((TextView) popContent.findViewById(R.id.description)).setText(profession.getDescription());

			if (url != null)
				((AsyncImageView) popContent.findViewById(R.id.thumbnail)).setUrl(url);

			showPopup(popContent, true);
		}
	}
}
