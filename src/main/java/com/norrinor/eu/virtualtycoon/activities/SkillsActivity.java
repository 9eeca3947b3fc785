/*
 * Lists the account's skills in the same way as the professions screen, but without achievement
 * counters. Each resume saves the preferences, checks the filter, starts an asynchronous fetch and
 * shows the skills already cached in the Account. SkillsFetchCallbacks parses the reply, fills in
 * names and descriptions from the skill string table, stores the skills in the Account and redraws
 * from there. The category panel is built the first time it is opened, and a row tap opens a popup
 * with the skill's name, description and icon.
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
import com.norrinor.eu.virtualtycoon.adapters.SkillListAdapter;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.SkillsXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Skill;
import com.norrinor.eu.virtualtycoon.utils.ButtonComparator;
import com.norrinor.eu.virtualtycoon.utils.Log;

import greendroid.widget.AsyncImageView;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

public class SkillsActivity extends CustomListActivity<Skill> {

	private SkillListAdapter	adapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skills);
		disabledMenuItemId = R.id.slidemenu_skills;
		savedFiltersTag = "com.norrinor.entropiamobile.skill_values";

		// The adapter is bound to the inherited list, which updateList clears and refills in
		// place.
		adapter = new SkillListAdapter(this, R.layout.skills_list_item, list);

		prefsName = "com.norrinor.entropiamobile.skill_values";

	}

	public void onResume() {
		super.onResume();
		// The adapter and click listener must be attached before refresh and updateList touch the
		// list.
		initialize(adapter, new ListClickListener());

		savePreferences();

		checkFilter();
		refresh(0, currentCount, currentSearch, currentCat, currentSort);

		// Shows the cached skills while the fetch started above is still in flight.
		updateList();

	}

	public void filterCallback(View v){
		toggleSlideMenu(R.id.slidemenuleft);

		final LinearLayout cats = (LinearLayout) findViewById(R.id.scroll_categories);
		// The buttons are built only once: the container must be empty and the menu must be
		// visible after the toggle.
		if (cats.getChildCount() == 0) {
			if (slideMenuVisible(R.id.slidemenuleft)) {

				Account acc = Account.getInstance(SkillsActivity.this);
				Hashtable<String, String> categories = acc.getSkillStringTable();
				LayoutInflater inflater = getLayoutInflater();
				Button allButton = (Button) inflater.inflate(R.layout.filter_categorybutton, cats, false);
				allButton.setText(getResources().getString(R.string.general_allcategories));
				// Tag "0" stands for all categories, which is also the default currentCat_TAG.
				allButton.setTag("0");
				cats.addView(allButton);
				LinkedList<Button> filterButtons = new LinkedList<Button>();
				// Category ids 1 to 98 are probed as string keys in the skill string table; ids
				// with no entry are skipped.
				for (int i = 1; i < 99; i++) {
					String catId = String.valueOf(i);
					String cat = categories.get(catId);
					if (cat != null) {
						Button categoryButton = (Button) inflater.inflate(R.layout.filter_categorybutton, cats, false);
						categoryButton.setText(cat);
						categoryButton.setTag(catId);
						filterButtons.add(categoryButton);
					}
				}
				// Only the category buttons are sorted, so the all-categories button stays first.
				Collections.sort(filterButtons, new ButtonComparator());
				for (Button btn : filterButtons) {
					cats.addView(btn);
				}
				disableCurrentCategoryButton(cats);

				Log.d(TAG, "currentCat = " + currentCat);
			}
		}
	}

	/**
	 * Each call builds a new ConnectionHandler, and the reply goes to SkillsFetchCallbacks.
	 */
	protected void refresh(int pos, int count, String filter_text, int filter_cat, String sort) {
		Log.d(TAG, "currentCat refresh= " + currentCat);
		ConnectionHandler conn = new ConnectionHandler(this, new SkillsFetchCallbacks());
		conn.getSkills(pos, count, filter_text, filter_cat, sort);
	}

	private class SkillsFetchCallbacks extends DefaultCallbacks {
		@Override
		public void post(Object o) {
			super.post(o);

			String xml = (String) o;

			SkillsXMLParser parser = new SkillsXMLParser();
			// If the reply does not parse, the Account and the list keep their previous skills.
			if (parser.tryParse(xml)) {
				Account acc = Account.getInstance(SkillsActivity.this);
				Hashtable<String, String> table = acc.getSkillStringTable();

				for (Skill skill : parser.skills) {
					// Names are keyed by id + 1000 and descriptions by id + 2000; for example, id
					// 7 looks up "1007" and "2007". A key that is absent gives null.
					skill.setName(table.get(String.valueOf(skill.getId() + 1000L)));
					skill.setDescription(table.get(String.valueOf(skill.getId() + 2000L)));

				}
				// Storing the skills in the Account is what updateList and later resumes read.
				acc.setSkills(parser.skills);

				markSort(parser.sort);

				updateList();

			}
		}

	}

	public void updateList() {
		Account acc = Account.getInstance(SkillsActivity.this);

		list.clear();
		list.addAll(acc.getSkills());
		adapter.notifyDataSetChanged();

	}

	/**
	 * The default category 0 matches the tag of the all-categories button.
	 */
	@Override
	public Map<String, ?> getDefaultPreferences() {
		Hashtable<String, Object> prefs = new Hashtable<String, Object>();
		prefs.put("currentCat_TAG", 0);
		return prefs;
	}

	private class ListClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, final View v, final int pos, final long id) {
			final Skill skill = list.get(pos);
			Account acc = Account.getInstance(SkillsActivity.this);
			// Unlike professions, the icon key comes from the skill's own id + 100; for example,
			// id 7 looks up "107".
			final String url = acc.getIconUrl(String.valueOf(skill.getId() + 100L));

			final LayoutInflater inflater = getLayoutInflater();

			View popContent = inflater.inflate(R.layout.skills_popup, null);

			// The width is three quarters of the content width, with the division done first. The
			// height is computed only for the log line, since the popup uses WRAP_CONTENT.
			final int width = findViewById(android.R.id.content).getMeasuredWidth() / 4 * 3;
			final int height = findViewById(android.R.id.content).getMeasuredHeight() / 2;

			Log.d(TAG, width + "x" + height);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popContent
					.findViewById(R.id.popup_content).getLayoutParams();

			params.width = width;
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

			popContent.findViewById(R.id.popup_content).setLayoutParams(params);

			((TextView) popContent.findViewById(R.id.title)).setText(skill.getName());
			((TextView) popContent.findViewById(R.id.description)).setText(skill.getDescription());

			Log.d(TAG, url);

			// A null url leaves the thumbnail as laid out.
			if (url != null)
				((AsyncImageView) popContent.findViewById(R.id.thumbnail)).setUrl(url);

			showPopup(popContent, true);
		}
	}

}
