/*
 * Displays one item's details as swipeable pages. The id or class from the launching intent picks
 * which server request `refresh` sends on every resume. `ItemInfoFetchCallbacks` parses the XML
 * reply into `item`, grows the page count and repaints the visible page. `ItemSwipeAdapter` builds
 * every page from that shared `item`. Enhancer and attachment context menus store the clicked
 * entry in `contextClickedOrigin` before `onContextItemSelected` reads it to open other screens or
 * request a detach, and `DetachCallbacks` then refetches the item.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.ItemInfoXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Item;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.ProgressBar;

import greendroid.widget.AsyncImageView;
import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;

import java.util.ArrayList;
import java.util.Hashtable;

public class ItemDetailedActivity extends CustomActivity
{
	/**
	 * Backed by `ItemSwipeAdapter`, so the number of swipeable pages follows `pageCount`.
	 */
	private PagedView pagedView;
	private PageIndicator pageIndicator;
	/**
	 * Shared by the adapter, the menus and the callbacks. It starts as an empty `Item` in
	 * `onCreate` and is replaced by the parsed item when a fetch succeeds.
	 */
	private Item item;
	private PagedAdapter pagedAdapter;
	/**
	 * Set while an enhancer or attachment context menu is being built, and read by
	 * `onContextItemSelected` once the user picks an entry.
	 */
	private Item.Attachment contextClickedOrigin;
	/**
	 * Pages 0 to 2 always exist. The first successful parse raises this to 4 or 5 when the item
	 * has enhancers or attachment sockets.
	 */
	private int pageCount = 3;
	private String itemId = "";
	private String itemClass = "";
	/**
	 * Id of the item this one is attached to, passed as `root_item` when an attachment's info is
	 * opened; it is forwarded with the item info request.
	 */
	private String rootItem = "";
	/**
	 * True when the last context menu came from an attachment row and false for an enhancer icon,
	 * which decides whether `root_item` is passed on.
	 */
	private boolean clickedAttachment = false;
	/**
	 * Both flags are reread from shared preferences in `refresh` before each item request and are
	 * sent with it; `isDefaultPreferences` reports on them.
	 */
	private boolean enhancers = false; //to keep track of the item detailed settings
	private boolean attachments = false; // to keep track of the item detailed settings
	

    /**
     * Only page changes matter here: the dot indicator follows the new page, then the filter state
     * is checked again.
     */
    private PagedView.OnPagedViewChangeListener onPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {
        
        @Override
        public void onStopTracking(PagedView pagedView) {
        }

        @Override
        public void onStartTracking(PagedView pagedView) {
        }

        @Override
        public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
            setActivePage(newPage);
            checkFilter();
        }        
    };
    
    
    /**
     * Set up pagedview, pageindicator, pagedadapter, get intent (itemid/class)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.item_detailed);
    	
    	pagedView = (PagedView)findViewById(R.id.item_pagedview);
    	pagedView.setOnPageChangeListener(onPagedViewChangedListener);
    	pagedAdapter = new ItemSwipeAdapter();
    	pagedView.setAdapter(pagedAdapter);
    	
    	pageIndicator = (PageIndicator)findViewById(R.id.page_indicator);
    	pageIndicator.setDotCount(pageCount);
        pageIndicator.setDotDrawable(getResources().getDrawable(R.drawable.dot));
        pageIndicator.setDotType(0);
        setActivePage(0);

        Bundle extras = getIntent().getExtras();
        // An item id takes precedence over a class id. With neither extra, both stay empty, `item`
        // stays null, and `refresh` takes its class branch with an empty class.
        if (extras != null && extras.getString("id") != null) { //if item id extra exists
        	itemId = extras.getString("id");
        	item = new Item();
        	
        	// Kept only when an id is present, so a request started from an attachment carries its
        	// parent item along.
        	if (extras.getString("root_item") != null)
        		rootItem = extras.getString("root_item");
        	
        	Log.d(TAG, "Showing detailed info for item " + itemId);
        } else if (extras != null && extras.getString("class") != null){  //if classid extras exists
        	itemClass = extras.getString("class");
        	item = new Item();
        } else {
        	Log.e(TAG, "Called detailed item view without id.");
        }
    }
    
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Refetching on every resume means settings changed in `ItemDetailedSettingsActivity` take
    	// effect as soon as the user returns.
    	refresh();
    }
    
    
    /**
     * Get iteminfo
     */
    private void refresh() {
    	
    	// Each request gets a new handler. The reply arrives later in
    	// `ItemInfoFetchCallbacks.post`, which repaints the pages.
    	ConnectionHandler conn;
    	// The preferences are read only for item requests, so the flags keep their previous values
    	// when showing a class.
    	if (!itemId.equals("")) {
    		SharedPreferences prefs = getSharedPreferences("com.norrinor.entropiamobile.item_detailed", MODE_PRIVATE);
    		enhancers = prefs.getBoolean("enhancers", false);
    		attachments = prefs.getBoolean("attachments", false);
    		conn = new ConnectionHandler(this, new ItemInfoFetchCallbacks());
    		conn.getItemInfo(itemId, enhancers, attachments, rootItem);
    	}
    	else {
	    	conn = new ConnectionHandler(this, new ItemInfoFetchCallbacks());
	    	conn.getItemClassinfo(itemClass);
    	}
    	checkFilter();
    }
    
    
    private void setActivePage(int page) {
    	pageIndicator.setActiveDot(page);
    }
    
    
    /**
     * Called when user clicks on the market info icon
     * @param v
     */
    public void marketValueCallback (View v) {

    	//start marketvalue graph screen
    	Intent i = new Intent(this, ItemGraphActivity.class);
    	// Uses the item as last parsed, so before a fetch completes it sends the class of the
    	// empty placeholder item.
    	i.putExtra("class", String.valueOf(item.getItemClass()));
    	startActivity(i);
    }
     
    
    /**
     * Call to show detailinfo
     * @param v view holding the table, or null to look it up in the activity
     * @param rows (basicinfo,detailedinfo,description)
     * @param description true when showing the description rows
     */
    private void populateInfo(View v, ArrayList<Item.Row> rows, boolean description) {

    	TableLayout content;

    	// With no view given, the table is looked up in the activity's whole hierarchy, which is
    	// how the fetch callback repaints the page already on screen.
    	if (v != null)
    		content = (TableLayout)v.findViewById(R.id.content);
    	else
    		content = (TableLayout)findViewById(R.id.content);
    	
    	if (content != null)
    	{
    		// Cleared first so that repainting the same table after each fetch replaces rows
    		// rather than appending duplicates.
    		content.removeAllViews();
        	
        	TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        	TableRow.LayoutParams left = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.f);
        	TableRow.LayoutParams right = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);

        	for (Item.Row r : rows)
        	{
        		TableRow row = new TableRow(this);
        		content.addView(row, rowParams);
        		
        		final String tooltipDescription = r.getTooltipDescription();
        		final String tooltipTitle = r.getTooltipTitle();
        		// A row becomes tappable, and gets the bold layout, only when both tooltip title
        		// and description are non-empty.
        		boolean isClickable = (tooltipDescription != null && !tooltipDescription.equals(""))
        							&& (tooltipTitle != null && !tooltipTitle.equals(""));
        		
        		TextView t;
        		if (isClickable)
        			t = (TextView)getLayoutInflater().inflate(R.layout.item_detailed_textview_bold, null);
        		else
        			t = (TextView)getLayoutInflater().inflate(R.layout.item_detailed_textview, null);
        		String name = r.getName();
        		// Four spaces per indent level; for example, an indent of 2 turns "Damage" into
        		// eight spaces followed by "Damage".
        		int i = 0;
        		while (i < r.getIndent())
        		{
        			name = "    " + name;
        			i++;
        		}
        		t.setText(name);
        		t.setGravity(Gravity.LEFT);
        		
        		row.addView(t, left);
        		
        		// Percentage values are drawn as a bar on a 0 to 100 scale. The value text is
        		// parsed and truncated, so "87.9" gives progress 87.
        		if (r.getValueType().equals("percentage"))
        		{
        			ProgressBar bar = (ProgressBar)getLayoutInflater().inflate(R.layout.progressbar, null);
        			bar.setProgressResource(R.drawable.progressbar_colored);
        			bar.setMax(100);
        			bar.setProgress((int)Float.parseFloat(r.getValue()));
        			row.addView(bar, right);
        		}
        		else
        		{
        			// A second text view is inflated for the value cell, styled bold or plain to
        			// match the name cell.
        			if (isClickable)
        				t = (TextView)getLayoutInflater().inflate(R.layout.item_detailed_textview_bold, null);
            		else
            			t = (TextView)getLayoutInflater().inflate(R.layout.item_detailed_textview, null);
        			// Modified values are drawn in orange and unmodified ones in blue.
        			if (r.isModified())
        				t.setTextColor(getResources().getColorStateList(R.drawable.orange_text));
        			else
        				t.setTextColor(getResources().getColorStateList(R.drawable.blue_text));
        			t.setText(r.getValue());
        			t.setGravity(Gravity.RIGHT);
        			
        			row.addView(t, right);
        		}
        		
        		if (isClickable)
        		{
        			row.setOnClickListener(new OnClickListener()
            		{
    					public void onClick(View v)
    					{
    						// The row only gets this listener when both tooltip strings are
    						// non-empty, so these checks pass for every row that reaches them.
    						if (tooltipDescription == null || tooltipDescription.equals(""))
    							return;
    						
    		        		View content = getLayoutInflater().inflate(R.layout.item_detailed_popup, null);
    					
    		        		if (!tooltipTitle.equals(""))
    		    			{
    			        		TextView title = new TextView(ItemDetailedActivity.this);
    			        		title.setText(tooltipTitle);
    			        		title.setTextAppearance(ItemDetailedActivity.this, R.style.Popup_Title);
    			        		((ViewGroup)content.findViewById(R.id.popup_content)).addView(title);
    		    			}
    					
    		        		if (!tooltipDescription.equals(""))
    		    			{
    			        		TextView description = new TextView(ItemDetailedActivity.this);
    			        		description.setText(tooltipDescription);
    			        		description.setTextAppearance(ItemDetailedActivity.this, R.style.Popup_Content);
    			    			((ViewGroup)content.findViewById(R.id.popup_content)).addView(description);
    		    			}
    			    			
    		        		showPopup(content, true);
    		        		
    		        		//mark the clicked row's cells as pressed
    		        		try {
    		        			// Every cell is pressed so the whole row looks highlighted while
    		        			// its popup is open.
    		        			ViewGroup row = (ViewGroup)v;
    		        			for (int i=0; i<row.getChildCount(); i++)
    		        				row.getChildAt(i).setPressed(true);
    		        		} catch (ClassCastException e) { Log.e(TAG, "The row clicked is not a viewgroup."); }
		        		}
        			});
        		}
        	}
    	}
    }
    
    
    /**
     * Call to show enhancerinfo
     * @param v view
     * @param enhancers enhancers of the item
     */
    public void populateEnhancers (View v, ArrayList<Item.Attachment> enhancers) {
    	
    	TableRow row1 = (TableRow)v.findViewById(R.id.enhancers_row1);
    	TableRow row2 = (TableRow)v.findViewById(R.id.enhancers_row2);
    	
    	// The unlock count decides how many slots are drawn at all; slots beyond it keep whatever
    	// the layout defines.
    	int maxTier = item.getEnhancersUnlockCount();
    	Log.d(TAG, "maxTier is now " + maxTier);
    	
		Hashtable<String, String> iconTable = Account.getInstance(this).getIconsStringTable();
		Hashtable<String, String> itemTable = Account.getInstance(this).getItemsStringTable();
    	
		TableRow currentRow = row1;

		// At most 10 slots, capped by the unlock count, are laid out as two rows of 5. The slot
		// index (i-1)%5 restarts at 0 in the second row. For example, with maxTier 7 and 3
		// enhancers, slots 1-5 fill row1 and slots 6-7 fill row2. Only the first 3 get the tier1
		// background and icon; the rest keep the default background.
		for (int i=1; i <= 10 && i <= maxTier; i++) {
			
			ViewGroup relative = (ViewGroup)currentRow.getChildAt((i-1)%5);
			ImageView background = (ImageView)relative.findViewWithTag("enhancer_background");
			AsyncImageView icon = (AsyncImageView)relative.findViewWithTag("enhancer_icon");
			TextView title = (TextView)relative.findViewWithTag("enhancer_title");

			// Every drawn slot is reset to the default look first, so an unlocked slot without an
			// enhancer shows as empty.
			background.setImageDrawable(getResources().getDrawable(R.drawable.default_enhancer));
			
			// The enhancer list is matched to slots by position, so list entry 0 goes to slot 1.
			// Null entries leave their slot at the default look.
			if (i-1 < enhancers.size()) {
				
				final Item.Attachment enhancer = enhancers.get(i-1);
				if (enhancer != null) {
					String name = itemTable.get(enhancer.getItemClass());
					// When the class has no entry in the string table, the title keeps its
					// existing text.
					if (name != null)
						title.setText(name);
					background.setImageDrawable(getResources().getDrawable(R.drawable.enhancer_tier1));
				
					Log.d(TAG, "icon is now " + enhancer.getIcon());
				
					icon.setUrl(iconTable.get(String.valueOf(Integer.valueOf(enhancer.getIcon())+1100))); // enhancer icons are offset by 1100 in the icon table

					//context menu
					icon.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			    		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			    			
			    			// Recorded before the menu shows so that `onContextItemSelected` knows
			    			// which enhancer was chosen. The false flag means "Item info" will not
			    			// pass a `root_item`.
			    			contextClickedOrigin = enhancer; 
			    			clickedAttachment = false;
			    			ItemDetailedActivity.super.onCreateContextMenu(menu, v, menuInfo);
			    			MenuInflater inflater = getMenuInflater();
			    			inflater.inflate(R.menu.enhancer_context_menu, menu);
			    			
			    			// All four actions start disabled. Each letter in the enhancer's
			    			// context string enables one of them, so "IM" allows only item info
			    			// and market value.
			    			menu.findItem(R.id.item_info).setEnabled(false);
			    			menu.findItem(R.id.market_value).setEnabled(false);
			    			menu.findItem(R.id.create_order).setEnabled(false);
			    			menu.findItem(R.id.detach_enhancer).setEnabled(false);
			    			
			    			String context = enhancer.getContext();
			    			if (context != null) {
				    			if (context.contains("I"))
				    				menu.findItem(R.id.item_info).setEnabled(true);
				    			if (context.contains("M"))
				    				menu.findItem(R.id.market_value).setEnabled(true);
				    			if (context.contains("O"))
				    				menu.findItem(R.id.create_order).setEnabled(true);
				    			if (context.contains("D"))
				    				menu.findItem(R.id.detach_enhancer).setEnabled(true);
			    			}
			    		}
			    	});
					
					//open the context menu on a plain click
					icon.setOnClickListener(new OnClickListener() {
						public void onClick(View v) { v.showContextMenu(); } });
				}
			}
			
			// After the fifth slot, later slots move to the second row, where `(i-1)%5` starts
			// again at child 0.
			if (i%5==0)
				currentRow = row2;
		}
    }
    
    
    public void populateAttachments (View v, ArrayList<Item.Attachment> attachments) {

    	// Does nothing if the page layout has no content table.
    	TableLayout content = (TableLayout)v.findViewById(R.id.content);
    	
    	if (content != null)
    	{
        	content.removeAllViews();
        	
        	Account acc = Account.getInstance(this);
    		Hashtable<String, String> strings = acc.getItemsStringTable();
        	
    		TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        	TableRow.LayoutParams left = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.f);
        	
    		LayoutInflater inflater = getLayoutInflater();
        	
    		Log.d(TAG, "Printing " + attachments.size() + " attachments");
    		
    		for (final Item.Attachment attachment : attachments)
        	{
        		// Null entries in the attachment list are skipped without producing a row.
        		if (attachment == null) {
        			Log.d(TAG, "attachment is null");
        			continue;
        		}
        		
        		TableRow row = new TableRow(this);
        		content.addView(row, rowParams);

        		TextView t = (TextView)inflater.inflate(R.layout.item_detailed_textview, null, false);
        		String name = strings.get(attachment.getItemClass());
        		Log.d(TAG, "Adding attachment \"" + name + "\" with class " + attachment.getItemClass());
        		// Two spaces per indent level, half the indent used for info rows.
        		int i = 0;
        		while (i < attachment.getIndent()) {
        			name = "  " + name;
        			i++;
        		}
        		t.setText(name);
        		t.setGravity(Gravity.LEFT);
        		
        		row.addView(t, left);
        		// Made clickable so that the click listener below can open the row's context menu.
        		row.setClickable(true);
        		
        		row.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
    		    	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    		    		// Recorded while the menu is built. The flag set below makes "Item info"
    		    		// pass the current item as `root_item`.
    		    		contextClickedOrigin = attachment;
    		    		ItemDetailedActivity.super.onCreateContextMenu(menu, v, menuInfo);
    		    		MenuInflater inflater = getMenuInflater();
    		    		inflater.inflate(R.menu.attachment_context_menu, menu);
    		    		clickedAttachment = true;
    		    		
    		    		// Same letter scheme as the enhancer menu, except that "D" enables
    		    		// detaching an attachment rather than an enhancer.
    		    		menu.findItem(R.id.item_info).setEnabled(false);
    		    		menu.findItem(R.id.market_value).setEnabled(false);
    		    		menu.findItem(R.id.create_order).setEnabled(false);
    		    		menu.findItem(R.id.detach_attachment).setEnabled(false);

    		    		String context = attachment.getContext();
    			    	if (context != null) {
    				    	if (context.contains("I"))
    				    		menu.findItem(R.id.item_info).setEnabled(true);
    				    	if (context.contains("M"))
    				    		menu.findItem(R.id.market_value).setEnabled(true);
    				    	if (context.contains("O"))
    				    		menu.findItem(R.id.create_order).setEnabled(true);
    				    	if (context.contains("D"))
    				    		menu.findItem(R.id.detach_attachment).setEnabled(true);
    			    	}
    		    	}
			    });
        		
        		//open the context menu on a plain click and mark the row as pressed
        		row.setOnClickListener(new OnClickListener()
        		{
					public void onClick(View v) {
						v.showContextMenu();
						try {
	    					ViewGroup currentRow = (ViewGroup)v;
	    					for (int i=0; i<currentRow.getChildCount(); i++)
	        					currentRow.getChildAt(i).setPressed(true);
						}
						catch (ClassCastException e) {
							Log.e(TAG, "Clicked row is not a viewgroup."); 
						}
					}
    			}
        		);
        	}
    	}
    }
    
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {

    	boolean retVal = true;
    	// The flag is captured and reset at once, so a later enhancer menu cannot inherit an
    	// attachment origin.
    	boolean origin = clickedAttachment;
    	clickedAttachment = false;

    	if (item.getItemId() == R.id.item_info) {
    		
    		Intent i;
    		if (origin) {
    			i = new Intent(this, ItemDetailedActivity.class);
            	// Opens the same screen for the attachment and names the current item as its root.
            	// That screen then sends the root id with its own fetch.
            	i.putExtra("root_item", this.item.getId()); 
            	i.putExtra("id", contextClickedOrigin.getId());  
			} else {
				i = new Intent(this, ItemDetailedActivity.class);
				i.putExtra("id", contextClickedOrigin.getId());
			}
        	
        	startActivity(i);
    	} else if (item.getItemId() == R.id.market_value) {
    		
    		Intent i = new Intent(this, ItemGraphActivity.class);
        	i.putExtra("class", contextClickedOrigin.getItemClass());
        	
        	startActivity(i);
    	} else if (item.getItemId() == R.id.create_order) { 

    		Intent i = new Intent(this, AuctionPlaceOrderActivity.class);
        	// The order screen expects the class as a long, so a non-numeric class string makes
        	// `Long.parseLong` throw here.
        	i.putExtra("itemClass", Long.parseLong(contextClickedOrigin.getItemClass()));
        	
        	startActivity(i);
    	} else if (item.getItemId() == R.id.detach_enhancer) {
    		
    		ConnectionHandler conn = new ConnectionHandler(this, new DetachCallbacks());
    		// Detaching an enhancer sends both the enhancer's id and the host item's id. Detaching
    		// an attachment below sends only the attachment's id. In both cases `DetachCallbacks`
    		// refetches the item when the reply arrives.
    		conn.itemDetachEnhancer(contextClickedOrigin.getId(), this.item.getId());
    		
    	} else if (item.getItemId() == R.id.detach_attachment) {
    		
    		ConnectionHandler conn = new ConnectionHandler(this, new DetachCallbacks());
    		conn.itemDetachAttachment(contextClickedOrigin.getId());

    	} else {
    		// Anything not handled here falls through to the base activity's handling.
    		retVal = super.onContextItemSelected(item);
    	}
    	return retVal;
    }
    

    /**
     * Launches the settings for item detailed => enhancers, attachments
     * @param v
     */
    public void filterCallback (View v) {
    	
		Intent i = new Intent(this, ItemDetailedSettingsActivity.class);
		startActivity(i);
    }
    
    
    /**
     * Detaches everything from the item and reloads it
     * @param v
     */
    public void detachAllCallback (View v) {
    	
    	ConnectionHandler conn = new ConnectionHandler(this, new DetachCallbacks());
		// Both the immediate `refresh` and the one in `DetachCallbacks.post` fetch the item, so
		// the page is loaded once before and once after the detach completes.
		conn.detachAll(item.getId());
		refresh();
    }
    
    
    
    /**
     * Every call inflates a fresh page from the current `item` and ignores any recycled view.
     * Because `getCount` reads `pageCount`, extra pages appear once the fetch callback raises it
     * and notifies the adapter.
     */
    private class ItemSwipeAdapter extends PagedAdapter
    {
		@Override
		public int getCount()
		{
			return pageCount;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			LayoutInflater inflater = getLayoutInflater();
			
			ArrayList<Item.Row> basicInfo = new ArrayList<Item.Row>();
			ArrayList<Item.Row> detailedInfo = new ArrayList<Item.Row>();
			ArrayList<Item.Row> description = new ArrayList<Item.Row>();
			// Page 3 shows enhancers when the item is enhanceable and attachments otherwise. Page
			// 4 exists only when `pageCount` is 5, so it always lists attachments after an
			// enhancer page. Both branches of case 3 break, so nothing falls through.
			switch (position) {
				case 0:
					view = inflater.inflate(R.layout.item_detailed_basic_info, parent, false);
					TextView headline = (TextView)view.findViewById(R.id.item_info_header_text);
					headline.setText(item.getName());
					basicInfo = item.getBasicInfo();
					populateInfo(view, basicInfo, false);
					break;
				case 1:
					view = inflater.inflate(R.layout.item_detailed_info, parent, false);
					TextView headline1 = (TextView)view.findViewById(R.id.item_info_header_text);
					headline1.setText(item.getName());
					detailedInfo = item.getDetailedInfo();
					populateInfo(view, detailedInfo, false);
					break;
				case 2:
					// The description reuses the basic info layout, with the item name as its
					// header.
					view = inflater.inflate(R.layout.item_detailed_basic_info, parent, false);
					TextView headline2 = (TextView)view.findViewById(R.id.item_info_header_text);
					headline2.setText(item.getName());
					description = item.getDescription();
					populateInfo(view, description, true);
					break;
				case 3:
				{
					if (item.isEnhanceable()) {	//if we have to show enhancer info
						
						view = getLayoutInflater().inflate(R.layout.item_detailed_enhancers, parent, false);
						ArrayList<Item.Attachment> enhancers = item.getEnhancers();
						Log.d(TAG, "Number of enhancers: " + enhancers.size());
				    	populateEnhancers(view, enhancers);
				    	break;
					} else {
						view = inflater.inflate(R.layout.item_detailed_attachments, parent, false);
						ArrayList<Item.Attachment> attachments = item.getAttachments();
						Log.d(TAG, "Number of attachments: " + attachments.size());
						populateAttachments(view, attachments);
						break;
					}
				}
				case 4:	{
					view = inflater.inflate(R.layout.item_detailed_attachments, parent, false);
					ArrayList<Item.Attachment> attachments = item.getAttachments();
					Log.d(TAG, "Number of attachments: " + attachments.size());
					populateAttachments(view, attachments);
					break;
				}
			}
			
			// Applied to every built page, so a page created after the fetch also hides the market
			// icon when the item has no market value.
			if (!item.hasMarketValue() && view.findViewById(R.id.market_value) != null) { 	//hide the market info icon and progress bar if no marketvalue
				view.findViewById(R.id.market_value).setVisibility(View.GONE);
			}
			
			// The page view is handed to `showMenuButton` before it is returned.
			showMenuButton(view);
			return view;
		}
    } 
    
    
    /**
     * Called from connectionhandler to show iteminfo
     *
     */
    private class ItemInfoFetchCallbacks extends DefaultCallbacks {
    	
    	public void post(Object result)
    	{
    		super.post(result);
    		
    		// The handler result is taken to be the reply's XML text. If parsing fails, `item` and
    		// the pages stay unchanged and only the filter is checked.
    		String xml = (String)result;
    		ItemInfoXMLParser parser = new ItemInfoXMLParser();

    		if (parser.tryParse(xml))
    		{
    			item = parser.item;
    			
    			Account acc = Account.getInstance(ItemDetailedActivity.this);
    			// The display name comes from the account's item string table, keyed by the item
    			// class as a string.
    			item.setName(acc.getItemsStringTable().get(String.valueOf(item.getItemClass())));
    			
    			AsyncImageView icon = (AsyncImageView)findViewById(R.id.background);
    			icon.setUrl(item.getLargeImage());
    			
    			// The market icon is shown or hidden on each fetch, because the same view can hold
    			// an item with and without a market value.
    			if (!item.hasMarketValue() && findViewById(R.id.market_value) != null){ //hide marketvalue icon and progress bar if no marketvalue
    				findViewById(R.id.market_value).setVisibility(View.GONE);
    			} else {
    				if (findViewById(R.id.market_value) != null)
    					findViewById(R.id.market_value).setVisibility(View.VISIBLE);
    			}
    			
    			// Growing only while the count is still 3 means later refreshes do not add pages
    			// again. For example, an item with enhancers and sockets goes from 3 to 5 on the
    			// first fetch and stays at 5.
    			if (pageCount==3) {	//used to set the page-count indicator 
	    			if (item.isEnhanceable()) { //if we have to show enhancer pageview
	    				pageCount++;
	    				Log.d(TAG, "Item is enhanceable, pageCount=" + pageCount);
	    			}
	    			if (item.hasAttachmentSockets()) { //if we have to show attachment pageview
	    				pageCount++;
	    				Log.d(TAG, "Item is has attachment sockets, pageCount=" + pageCount);
	    			}
	    			pageIndicator.setDotCount(pageCount);
    			}

    			// Refresh the currently shown basic/detailed/description page
    			int page = pagedView.getCurrentPage();
    			setActivePage(page);
    			switch (page)
    			{
    				case 0:
    					// Only the basic info page also gets its header text updated here.
    					populateInfo(null, item.getBasicInfo(), false);
    					TextView headline = (TextView)findViewById(R.id.item_info_header_text);
    					headline.setText(item.getName());
    					break;
    				case 1:
    					populateInfo(null, item.getDetailedInfo(), false);
    					break;
    				case 2:
    					populateInfo(null, item.getDescription(), true);
    					break;
    				default:
    					break;
    			}
    			
    			// Makes the paged view ask the adapter again, so it picks up the new page count
    			// and rebuilds its pages from the parsed item.
    			pagedAdapter.notifyDataSetChanged();
    			pagedView.invalidate();
    			pagedView.forceLayout();
    		}
    		checkFilter();
    	}
    }
    
    
    private class DetachCallbacks extends DefaultCallbacks
    {
    	public void post(Object result)
		{
			super.post(result);
			// After any detach reply, the item is fetched again so the enhancer and attachment
			// pages reflect the change.
			refresh();
		}
    }


	@Override
	public boolean isDefaultPreferences() {
		// Reports default settings only when both the enhancer and the attachment options are off.
		return !attachments && !enhancers; 
	}
}
