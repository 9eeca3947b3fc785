/*
 * Shows the player's stored items in a list whose rows come from the inherited list through a
 * StorageListAdapter. On each resume, and after each successful sale, refresh sends a storage
 * request through ConnectionHandler. ItemStorageFetchCallbacks then parses the XML reply, names
 * each item from the account's item string table, stores the items on the Account singleton and
 * calls updateList, which copies them into the displayed list. Tapping a row opens a context menu
 * whose entries are enabled by the item's context letters. The left slide menu builds its category
 * filter buttons on first open.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.adapters.StorageListAdapter;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.ItemStorageXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.SuccessXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Item;
import com.norrinor.eu.virtualtycoon.utils.ButtonComparator;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

public class StorageActivity extends CustomListActivity<Item> {

	private StorageListAdapter adapter;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, so a menu must have been built
	 * for a row before any of its actions run.
	 */
	private Item clickedItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.storage);

		disabledMenuItemId = R.id.slidemenu_itemstorage;
		savedFiltersTag = "com.norrinor.entropiamobile.storage_values";
		// The adapter wraps the inherited list object itself, so updateList's clear and addAll on
		// that list are what the view shows.
		adapter = new StorageListAdapter(this, R.layout.storage_list_item, list);
		prefsName = "com.norrinor.entropiamobile.storage_values";
	}

	@Override
	public void onResume() {
		super.onResume();
		initialize(adapter, new ListClickListener());
		savePreferences();
		checkFilter();
		// Every resume fetches from position 0 again, using the current count, search text,
		// category and sort fields.
		refresh(0, currentCount, currentSearch, currentCat, currentSort);
	}

	/**
	 * Replaces the whole displayed list with the Account's items rather than merging, so rows no
	 * longer in the Account disappear.
	 */
	public void updateList() {
		Account acc = Account.getInstance(this);
		list.clear();
		list.addAll(acc.getItems());
		adapter.notifyDataSetChanged();
		Log.d(TAG, "updating itemlist with " + acc.getItems().size());

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each branch acts on clickedItem; ids this class does not handle fall through to the
		// superclass.
		boolean ret = true;
		if (item.getItemId() == R.id.item_info) {
			Intent i = new Intent(this, ItemDetailedActivity.class);
			i.putExtra("id", clickedItem.getId());
			startActivity(i);
		} else if (item.getItemId() == R.id.market_value) {
			Intent i = new Intent(this, ItemGraphActivity.class);
			i.putExtra("class", String.valueOf(clickedItem.getItemClass()));
			startActivity(i);
		} else if (item.getItemId() == R.id.sell_item) {
			// The item is captured here so the Yes handler sells the item the dialog named, even
			// if clickedItem changes while the dialog is open.
			final Item storageItem = clickedItem;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you wish to sell " + storageItem.getName() + " for " + storageItem.getValue() + " PED?");
			builder.setCancelable(false);
			builder.setPositiveButton(this.getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The sale is only sent on Yes; ItemSellCallbacks shows the result and reloads
					// the list.
					ConnectionHandler conn = new ConnectionHandler(StorageActivity.this, new ItemSellCallbacks());
					conn.sellItem(storageItem.getId());
				}
			});
			builder.setNegativeButton(this.getResources().getString(R.string.general_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog confirm = builder.create();
			confirm.show();
		} else if (item.getItemId() == R.id.sell_auction) {
			Intent i = new Intent(this, AuctionAddOfferActivity.class);
			i.putExtra("id", clickedItem.getId());
			i.putExtra("class", String.valueOf(clickedItem.getItemClass()));
			i.putExtra("quantity", clickedItem.getQuantity());
			i.putExtra("itemValue", clickedItem.getValue());
			startActivity(i);
		} else if (item.getItemId() == R.id.create_order) {
			Intent i = new Intent(this, AuctionPlaceOrderActivity.class);
			// Unlike the other intents, which put the class as a String under "class", this passes
			// the raw item class under "itemClass".
			i.putExtra("itemClass", clickedItem.getItemClass());
			startActivity(i);
		} else {
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void refresh(int pos, int count, String filter_text, int filter_cat, String sort) {
		// The request runs through ConnectionHandler, and the list only changes once
		// ItemStorageFetchCallbacks.post receives the reply.
		ConnectionHandler conn = new ConnectionHandler(this, new ItemStorageFetchCallbacks());
		conn.getStorageItems(pos, count, filter_text, filter_cat, sort);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu info's id is used directly as an index into list.
		clickedItem = list.get((int) info.id);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.item_context_menu, menu);
		
		// All five entries start disabled and are re-enabled one letter at a time, so a null
		// context leaves every entry disabled. For example, context "IS" enables only item info
		// and sell.
		menu.findItem(R.id.item_info).setEnabled(false);
		menu.findItem(R.id.market_value).setEnabled(false);
		menu.findItem(R.id.sell_item).setEnabled(false);
		menu.findItem(R.id.sell_auction).setEnabled(false);
		menu.findItem(R.id.create_order).setEnabled(false);

		Account acc = Account.getInstance(this);
		Log.d(TAG, "Tapped item " + clickedItem.getId());
		// The context letters come from the Account's copy of the item, found by id, not from the
		// list row itself.
		Item storedItem = acc.getItem(clickedItem.getId());
		String context = storedItem.getContext();
		Log.d(TAG, "Creating context menu with context " + context);
		if (context != null) {
			if (context.contains("I")) {
				menu.findItem(R.id.item_info).setEnabled(true);
			}
			if (context.contains("M")) {
				menu.findItem(R.id.market_value).setEnabled(true);
			}
			if (context.contains("S")) {
				menu.findItem(R.id.sell_item).setEnabled(true);
			}
			if (context.contains("A")) {
				menu.findItem(R.id.sell_auction).setEnabled(true);
			}
			if (context.contains("O")) {
				menu.findItem(R.id.create_order).setEnabled(true);
			}
		}
	}

	public void filterCallback(View v) {
		toggleSlideMenu(R.id.slidemenuleft);

		LinearLayout cats = (LinearLayout) findViewById(R.id.scroll_categories);
		// Buttons are built only when the container is empty and the menu has just become visible,
		// so later opens reuse the existing buttons.
		if (cats.getChildCount() == 0 && slideMenuVisible(R.id.slidemenuleft)) {
			Account acc = Account.getInstance(this);
			Hashtable<String, String> categories = acc.getMiscStringTable();
			Log.d(TAG, categories.size() + " stuffs in hashtable");

			LayoutInflater inflater = this.getLayoutInflater();
			Button b = (Button) inflater.inflate(R.layout.filter_categorybutton, cats, false);
			b.setText(this.getResources().getString(R.string.general_allcategories));
			// The "all categories" button gets tag "0" and is added before the others, so sorting
			// never moves it.
			b.setTag("0");
			cats.addView(b);
			LinkedList<Button> filterButtons = new LinkedList<Button>();
			// Only ids 1 to 98 are looked up, so categories with other ids never get a button, and
			// ids missing from the table are skipped.
			for (int i = 1; i < 99; i++) {
				String idString = String.valueOf(i);
				String cat = categories.get(idString);
				if (cat != null) {
					Button categoryButton = (Button) inflater.inflate(R.layout.filter_categorybutton, cats, false);
					categoryButton.setText(cat);
					categoryButton.setTag(idString);
					filterButtons.add(categoryButton);
				}
			}
			Collections.sort(filterButtons, new ButtonComparator());
			for (Button btn : filterButtons) {
				cats.addView(btn);
			}
		}
		// Runs on every toggle, including when the buttons already existed.
		disableCurrentCategoryButton(cats);
	}

	private class ItemStorageFetchCallbacks extends DefaultCallbacks {
		@Override
		public void post(Object result) {
			// If the reply does not parse, the displayed list and the Account's items are left as
			// they were.
			super.post(result);
			String xml = (String) result;
			ItemStorageXMLParser parser = new ItemStorageXMLParser();
			if (parser.tryParse(xml)) {
				Account acc = Account.getInstance(StorageActivity.this);
				Hashtable<String, String> table = acc.getItemsStringTable();

				for (Item item : parser.items) {
					// Names are looked up by item class, so a class missing from the string table
					// leaves the item with a null name.
					item.setName(table.get(String.valueOf(item.getItemClass())));
					Log.d(StorageActivity.this.TAG, "Item " + item.getId() + " has context " + item.getContext());
				}
				acc.setItems(parser.items);

				// The parser's sort is marked before updateList redraws the rows.
				markSort(parser.sort);
				updateList();
			}
		}
	}

	/**
	 * The empty pre, progress and fail overrides, and the post override that skips super.post,
	 * mean the default callback behavior does not run for a sale.
	 */
	private class ItemSellCallbacks extends DefaultCallbacks {
		@Override
		public void pre() {
		}

		@Override
		public void post(Object result) {
			String xml = (String) result;
			SuccessXMLParser parser = new SuccessXMLParser();
			if (parser.tryParse(xml)) {
				Toast.makeText(StorageActivity.this, StorageActivity.this.getResources().getString(R.string.item_sellsuccess), Toast.LENGTH_LONG).show();
				updateAccountBalance();
				// After a sale the balance is updated and the list is fetched again from position
				// 0, so the sold item drops out of the list.
				refresh(0, currentCount, currentSearch, currentCat, currentSort);
			}
		}

		@Override
		public void progress(Integer percent) {
		}

		@Override
		public void fail() {
		}
	}

	private class ListClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// A plain tap opens the same context menu as a long press, which also sets
			// clickedItem.
			openContextMenu(v);
		}
	}

	@Override
	public Map<String, ?> getDefaultPreferences() {
		Hashtable<String, Object> prefs = new Hashtable<String, Object>();
		// Category 0 matches the tag of the "all categories" filter button.
		prefs.put("currentCat_TAG", 0);
		return prefs;
	}

}
