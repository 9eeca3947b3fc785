/*
 * Shows market data for one item class, passed as the "class" extra, on two swipeable pages: a
 * value table (page 0) and a chart (page 1). onCreate sends two requests through
 * ConnectionHandler, one for the graph and one for the value overview. Their callbacks keep the
 * results in fields (xml, the value arrays, canUpgrade), so a page built later by the adapter can
 * be filled in when it is reached. The period and tier are picked from a shared left slide menu
 * and saved in the same preferences file as the detail settings. Each change requests the graph
 * again.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.ItemValueOverviewXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.MarketGraphXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.views.ChartImageView;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;

import java.util.Hashtable;

public class ItemGraphActivity extends CustomActivity {
	
	/**
	 * Keys for the chosen period and tier strings. The values are written in onPause and read in
	 * onResume.
	 */
	private static final String CURRENT_PERIOD_TAG		= "currentPeriod_TAG";
	private static final String CURRENT_TIER_TAG		= "currentTier_TAG";
	private static final String CURRENT_ITEM_CLASS_TAG 	= "currentItemClass_TAG";
	
	private ConnectionHandler conn;
	private ConnectionHandler connOverview;
	
	private String itemClass;
	private LayoutInflater inflater;
	private String xml;
	/**
	 * Each pair holds markup at index 0 and sales at index 1, as setValueText maps them. The empty
	 * placeholders let setValueText tell that no overview has arrived yet.
	 */
	private String[] dayValues 		= new String[]{"",""};
	private String[] weekValues 	= new String[]{"",""};
	private String[] monthValues 	= new String[]{"",""};
	private String[] yearValues 	= new String[]{"",""};
	private String[] decadeValues	= new String[]{"",""};

	private ChartImageView chartView; 
	
	private static final int PAGE_COUNT = 2;
	private PageIndicator pageIndicator;
	
	/**
	 * Records which button last opened the shared choice menu, so catCallback knows which setting
	 * a tapped entry changes. The two click handlers always set one true and the other false.
	 */
	private boolean tier = false;
	private boolean period = false;
	private String defaultTier = "0";
	private String currentTier = defaultTier;
	/**
	 * Period tags run from 6 to 10 in periodClick's label order, so the default "8" is the third
	 * label, month. Only values that differ from these defaults get the highlighted label in
	 * checkPeriod and checkTier.
	 */
	private String defaultPeriod = "8";
	private String currentPeriod = defaultPeriod;
	
	/**
	 * Stays false until the overview response sets it, so the tier button is hidden on any chart
	 * page built before that.
	 */
	private boolean canUpgrade = false;
	
	private PagedView.OnPagedViewChangeListener mOnPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {
		public void onStopTracking(PagedView pagedView) {}
		public void onStartTracking(PagedView pagedView) {}
		// The chart view exists only once the adapter has inflated page 1. On reaching that page,
		// the last graph xml is parsed again and applied, unless the chart says it has already
		// finished drawing.
		public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
			if(newPage == 1){
				MarketGraphXMLParser parser = new MarketGraphXMLParser();
				chartView = (ChartImageView) findViewById(R.id.graphpanel);
				
				if (xml != null && xml.length()>0) {
					if(parser.tryParse(xml)){
						if(chartView != null && !chartView.isDoneDrawing()) {
							chartView.setStartDate(parser.periodStart);
							chartView.setEndDate(parser.periodEnd);
							chartView.setMarkupValuesList(parser.markupValues);
							chartView.setSalesValuesList(parser.salesValues);
							chartView.displaySales(true);
							chartView.displayMarkup(true);
							chartView.invalidate();
						}
					}
				}
			}
			// Runs for every page change, including to page 0, which refills the value table.
			setActivePage(newPage);
		}
	};

	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		setContentView(R.layout.item_graph);

		conn = new ConnectionHandler(this, new MarketGraphCallBacks());
		connOverview = new ConnectionHandler(this, new ValueOverviewAsync());

		Bundle b = getIntent().getExtras();
		
		// Requests are sent only when the intent carries a class. stringTable.get returns null for
		// an unknown class, which leaves the header blank.
		if(b != null && b.getString("class") != null) {
			Account acc = Account.getInstance(this);
			itemClass = b.getString("class");
			TextView headerText = (TextView) findViewById(R.id.header_text);
			Hashtable<String, String> stringTable = acc.getItemsStringTable();
			headerText.setText(stringTable.get(itemClass));
			
			// These first requests use the default tier and period, since the saved ones are read
			// only in onResume, which then requests the graph again with them.
			conn.getMarketGraph(Long.valueOf(itemClass), Integer.parseInt(currentTier), Integer.parseInt(currentPeriod));
			connOverview.getMarketValues(Long.valueOf(itemClass), 0);
			
			Log.w(TAG, "Getting market value xml");
		}
		
		PagedView pagedView = (PagedView) findViewById(R.id.itemvalue_pagedview);
		pagedView.setOnPageChangeListener(mOnPagedViewChangedListener);
		pagedView.setAdapter(new ItemSwipeAdapter());
		
		pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setDotCount(PAGE_COUNT);
		pageIndicator.setDotDrawable(getResources().getDrawable(R.drawable.dot));
		pageIndicator.setDotType(0);
		
		inflater = getLayoutInflater();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This is the same file ItemDetailedSettingsActivity uses. Its keys differ, so neither
		// screen overwrites the other's values.
		SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.item_detailed", MODE_PRIVATE);
		currentPeriod 	= prefs.getString(CURRENT_PERIOD_TAG, defaultPeriod);
		currentTier 	= prefs.getString(CURRENT_TIER_TAG, defaultTier);
		
		Log.d(TAG, "onResume. currentPeriod="+currentPeriod);
		
		// Get upated data
		conn.getMarketGraph(Long.valueOf(itemClass), Integer.parseInt(currentTier), Integer.parseInt(currentPeriod));
		
		// Set the text color based on custom settings
		checkPeriod();
		checkTier();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The period and tier are written back whenever the screen is left, so that onResume
		// reads the choice back.
		Log.d(TAG, "onPause. currentPeriod="+currentPeriod);
		SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.item_detailed", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(CURRENT_PERIOD_TAG, currentPeriod);
		edit.putString(CURRENT_TIER_TAG, currentTier);
		edit.commit();
	}
	
	/**
	 * Handles the graph response: it keeps the raw xml for the page-change listener and draws it
	 * at once if the chart page is already inflated.
	 */
	private class MarketGraphCallBacks extends DefaultCallbacks {
		@Override
		public void post(Object o) {
			super.post(o);
			xml = (String) o;
			MarketGraphXMLParser parser = new MarketGraphXMLParser();
			chartView = (ChartImageView) findViewById(R.id.graphpanel);

			if(chartView != null && parser.tryParse(xml)) {
				chartView.setStartDate(parser.periodStart);
				chartView.setEndDate(parser.periodEnd);
				chartView.setMarkupValuesList(parser.markupValues);
				chartView.setSalesValuesList(parser.salesValues);
				chartView.displaySales(true);
				chartView.displayMarkup(true);
				// setRedraw forces a redraw even of a chart that has finished drawing. The
				// page-change path skips such charts instead.
				chartView.setRedraw(true);
				chartView.invalidate();
			}
		}
	}
	
	/**
	 * pre, progress and fail are no-ops here. A failed or unparseable overview leaves the empty
	 * placeholders, so the table is never filled.
	 */
	private class ValueOverviewAsync extends DefaultCallbacks {
		@Override
		public void pre() {}

		@Override
		public void post(Object o) {
			String xml = (String) o;
			ItemValueOverviewXMLParser parser = new ItemValueOverviewXMLParser();
			
			if(parser.tryParse(xml)) {
				dayValues 		= parser.dayValue;
				weekValues 		= parser.weekValue;
				monthValues 	= parser.monthValue;
				yearValues 		= parser.yearValue;
				decadeValues 	= parser.decadeValue;
				canUpgrade		= parser.canUpgrade;
				
				setValueText();
			}
		}

		@Override
		public void progress(Integer percent) {}

		@Override
		public void fail() {}
	}

	/**
	 * Page 0's views may have been newly inflated by the adapter, so it is refilled from the
	 * stored arrays each time it becomes active.
	 */
	private void setActivePage(int page) {
		pageIndicator.setActiveDot(page);
		Log.d(TAG, "Setting page "+page+" to active page");
		switch(page) {
		case 0:
			setValueText();
			break;
		case 1:
			break;
		}
	}
	
	private void setValueText() {
		// Skips until an overview has arrived, and writes only while page 0 is the active dot, the
		// page these text views belong to.
		if (!dayValues[0].equals("")) {
			if(pageIndicator.getActiveDot() == 0) {
				((TextView)findViewById(R.id.itemvalue_daymarkup)).setText(dayValues[0]);
				((TextView)findViewById(R.id.itemvalue_daysale)).setText(dayValues[1]);
				((TextView)findViewById(R.id.itemvalue_weekmarkup)).setText(weekValues[0]);
				((TextView)findViewById(R.id.itemvalue_weeksale)).setText(weekValues[1]);
				((TextView)findViewById(R.id.itemvalue_monthmarkup)).setText(monthValues[0]);
				((TextView)findViewById(R.id.itemvalue_monthsale)).setText(monthValues[1]);
				((TextView)findViewById(R.id.itemvalue_yearmarkup)).setText(yearValues[0]);
				((TextView)findViewById(R.id.itemvalue_yeasale)).setText(yearValues[1]);
				((TextView)findViewById(R.id.itemvalue_decademarkup)).setText(decadeValues[0]);
				((TextView)findViewById(R.id.itemvalue_decadesale)).setText(decadeValues[1]);
			}
		}
	}

	/**
	 * Supplies the two pages. getItem and getItemId carry no data, since only getView is used for
	 * content.
	 */
	private class ItemSwipeAdapter extends PagedAdapter {
		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is never reused, so any text
			// or chart data set earlier has to be applied again.
			switch(position) {
			case 0:
				convertView = inflater.inflate(R.layout.item_graph_valueoverview, parent, false);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.item_graph_panel, parent, false);
				View tierButton = convertView.findViewById(R.id.btntierlevel);
				
				// canUpgrade is read when the page is built, so a later overview result does not
				// change a button already shown or hidden.
				if(tierButton != null && !canUpgrade) {
					Log.d(TAG, "Item not upgradeable, hiding tier-choice.");
					tierButton.setVisibility(View.GONE);
				} else if(tierButton != null) {
					Log.d(TAG, "Item upgradeable, showing tier-choice.");
					tierButton.setVisibility(View.VISIBLE);
				}
				
				break;
			}
			return convertView;
		}
	}
	
	/*******************************
	 ***** INTERACTION METHODS *****
	 *******************************/
	
	public void tierLevelClick(View v) {
		// Builds the tier list in the shared menu. The list is rebuilt on each open and cleared
		// when the toggle closes the menu.
		tier = true;
		period = false;
		
		// Show left menu
		toggleSlideMenu(R.id.slidemenuleft);
		
		LinearLayout tiers = (LinearLayout) findViewById(R.id.scroll_categories);
		if(tiers.getChildCount()>0)
			// Remove views, so when toggling they all aren't loaded
			tiers.removeAllViews();
		
		Button b;
		
		// If menu is visible, inflate the tiers into the scrollview
		if(slideMenuVisible(R.id.slidemenuleft)) {
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout.LayoutParams params = new TableRow.LayoutParams();
			// Converts a 5 dp margin to pixels for the display density, for example 10 px at
			// density 2.0.
			int buffer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
			params.setMargins(buffer, buffer, buffer, buffer);
			
			// Iterate over tiers and inflate button
			for(int i = 0; i <= 10; i++) {
				String tag = String.valueOf(i);

				b = (Button) inflater.inflate(R.layout.filter_categorybutton, null);
				b.setText(tag);
				
				b.setTag(tag);
				b.setLayoutParams(params);
				
				// If already active - if it is the users current choice - disable the button
				if(tag.equals(currentTier))
					b.setEnabled(false);
				
				tiers.addView(b);
			}
		}
	}
	
	public void periodClick(View v) {
		tier = false;
		period = true;
		
		// Show left menu
		toggleSlideMenu(R.id.slidemenuleft);
		
		LinearLayout periods = (LinearLayout) findViewById(R.id.scroll_categories);
		
		if(periods.getChildCount()>0)
			// Remove views, so when toggling they all aren't loaded
			periods.removeAllViews();
		
		// If menu isnt visible
		if(periods.getChildCount()>0 || !slideMenuVisible(R.id.slidemenuleft))
			return;
		
		LayoutInflater inflater = getLayoutInflater();

		Button b;

		LinearLayout.LayoutParams params = new TableRow.LayoutParams();
		int buffer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		params.setMargins(buffer, buffer, buffer, buffer);
		
		// Create labels for the buttons
		String[] periodStr = new String[] {
				getResources().getString(R.string.item_value_day),
				getResources().getString(R.string.item_value_week),
				getResources().getString(R.string.item_value_month),
				getResources().getString(R.string.item_value_year),
				getResources().getString(R.string.item_value_decade)
		};
		
		// Iterate over periods and inflate buttons
		for(int i = 0; i < periodStr.length; i++) {	
			b = (Button) inflater.inflate(R.layout.filter_categorybutton, null);
			b.setText(periodStr[i]);
			b.setTag(String.valueOf(i+6)); // Period ids start at 6
			b.setLayoutParams(params);
			
			// If already active - if it is the users current choice - disable the button
			if(String.valueOf(i+6).equals(currentPeriod))
				b.setEnabled(false);
			
			// Inflate the finished button into the layout
			periods.addView(b);
		}	
	}
	
	/**
	 * Shared click target for every menu button. It applies the tapped tag to whichever setting
	 * opened the menu, closes the menu and requests the graph with the current tier and period
	 * pair.
	 */
	public void catCallback(View v) {
		if(tier)
			tierChoiceButton(v);
		else if(period)
			periodChoiceButton(v);
		
		hideSlideMenu(R.id.slidemenuleft);
		conn.getMarketGraph(Long.valueOf(itemClass), Integer.parseInt(currentTier), Integer.parseInt(currentPeriod));
	}
	
	public void tierChoiceButton(View v) {
		// The tag is the string set when the menu was built, and it is kept as a string so it can
		// be saved to preferences as it is.
		currentTier = (String) v.getTag();
		checkTier();
		Log.d(TAG, "Set tier to "+currentTier);
	}
	
	public void periodChoiceButton(View v) {
		currentPeriod = (String) v.getTag();
		checkPeriod();
		Log.d(TAG, "Set period to "+currentPeriod);
	}
	
	private void checkPeriod() {
		// The button is null while the chart page is not inflated, and then nothing is restyled.
		Button periodButton = ((Button) findViewById(R.id.btnperiod));
		
		// If custom settings are used, inform user by highlighting the label a bit..
		if(periodButton != null) {
			SpannableString label = new SpannableString(getResources().getString(R.string.item_value_period));
			
			// A value other than the default gets an italic orange label. Going back to the
			// default restores plain white text.
			if(!currentPeriod.equals(defaultPeriod)) {
				label.setSpan(new StyleSpan(Typeface.ITALIC), 0, label.length(), 0);
				periodButton.setTextColor(Color.rgb(255, 135, 0));
			}
			else
				periodButton.setTextColor(Color.WHITE);
			
			periodButton.setText(label);
		}
	}
	
	private void checkTier() {
		// Mirrors checkPeriod for the tier button, which the adapter may also have hidden when the
		// item cannot be upgraded.
		Button tierButton = ((Button) findViewById(R.id.btntierlevel));
		
		// If custom settings are used, inform user by highlighting the label a bit..
		if(tierButton != null) {
			SpannableString label = new SpannableString(getResources().getString(R.string.item_value_tierlevel));
			
			if(!currentTier.equals(defaultTier)) {
				label.setSpan(new StyleSpan(Typeface.ITALIC), 0, label.length(), 0);
				tierButton.setTextColor(Color.rgb(255, 135, 0));
			}
			else
				tierButton.setTextColor(Color.WHITE);
			
			tierButton.setText(label);
		}
	}
}
