/*
 * Loads one blueprint from the server by the "id" extra and shows it on a swipeable view with up
 * to three pages: construct controls, the session's attempts (or one attempt in detail), and a
 * session summary. A construction run is a chain of server calls. constructCallback reads the
 * page-0 controls and sends a prepare request. ConstructionPrepareCallbacks starts a Delay for the
 * duration the server returns. Delay animates the progress bars and then sends the construct
 * request. ConstructionConstructCallbacks updates the visible page and either prepares the next
 * attempt or ends the run. The shared fields (constructing, attemptCounter, the option flags and
 * the residues string) carry state between these steps, and stopConstructionCallback resets them
 * from any point in the chain.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.adapters.ConstructionAttemptListAdapter;
import com.norrinor.eu.virtualtycoon.communication.ConnectionHandler;
import com.norrinor.eu.virtualtycoon.communication.parser.BlueprintInfoXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.ConstructionAttemptsXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.ConstructionConstructXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.ConstructionPrepareXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.ConstructionSessionSummaryXMLParser;
import com.norrinor.eu.virtualtycoon.communication.parser.SuccessXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.Blueprint;
import com.norrinor.eu.virtualtycoon.models.Blueprint.Ingredient;
import com.norrinor.eu.virtualtycoon.models.Blueprint.Residue;
import com.norrinor.eu.virtualtycoon.models.Blueprint.ResultItem;
import com.norrinor.eu.virtualtycoon.models.ConstructionAttempt;
import com.norrinor.eu.virtualtycoon.models.RowData;
import com.norrinor.eu.virtualtycoon.utils.Log;
import com.norrinor.eu.virtualtycoon.widgets.ClearableEditText;
import com.norrinor.eu.virtualtycoon.widgets.ProgressBar;
import com.norrinor.eu.virtualtycoon.widgets.SwitchButton;
import com.norrinor.eu.virtualtycoon.widgets.SwitchButton.SelectionChangedListener;

import greendroid.widget.AsyncImageView;
import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;
import greendroid.widget.PagedView.OnPagedViewChangeListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

public class ConstructionActivity extends CustomListActivity<ConstructionAttempt> {
	private ProgressBar progress;
	private ProgressBar progressOverlay;
	private ImageView progressSuccessIcon;
	/**
	 * Only the construct page exists until blueprint info arrives; BlueprintInfoFetchCallbacks
	 * then raises this to 3 and updates the dot count.
	 */
	private int pageCount = 1;
	/**
	 * Quality slider position, 0 to 100, kept between page rebuilds; it feeds the success-rate
	 * formula and is sent to the server divided by 100.
	 */
	private int quality = 0;
	private boolean autoMode = false;
	private boolean autoSell = false;
	private boolean useResidue = false;
	private boolean stopResidue = false;
	/**
	 * Number of constructions requested in auto mode, parsed from the max-attempts field; 0 when
	 * the field is empty or not a number.
	 */
	private int maxAttempts = 0;
	private int sellLimit = 0;
	/**
	 * Residues picked for construction, as a bracketed comma-separated list of cids, or empty when
	 * none are in use; written by checkResidues and by the residue picker's result.
	 */
	private String residues = "";
	/**
	 * Page-0 view that was inflated before the blueprint arrived, kept so updateCraftItem can fill
	 * it later; it is set back to null once getView can fill the page directly.
	 */
	private View craftView;
	/**
	 * "M" or "F" once chosen, otherwise empty; sent with every construct request.
	 */
	private String gender = "";
	/**
	 * Set to false once any ingredient's storage amount is below its required amount; from then on
	 * enableConstructControls returns at once and page 1 disables its construct button.
	 */
	private boolean craftable = true;

	/**
	 * True from the start of a run until it ends or is stopped. The construct callbacks, the
	 * context-menu listeners, the back key and the menu callback all read it.
	 */
	private volatile boolean constructing = false;

	private Blueprint blueprint;
	/**
	 * True when the open context menu came from the blueprint box; onContextItemSelected uses it
	 * to decide whether the blueprint class or an item cid is passed on.
	 */
	private boolean contextBlueprint = false;
	/**
	 * Ingredient whose context menu is open, or null for a result item or the blueprint box.
	 */
	protected Ingredient clickedItem;
	private ProgressBar successRating;

	/**
	 * Constructions left in the current run; Delay decrements it before each construct request,
	 * and the run continues only while it stays above 0.
	 */
	private int attemptCounter = 0;
	/**
	 * Set for auto runs of more than one attempt so that the first parsed construct result scrolls
	 * to the attempts page; cleared once that scroll is done.
	 */
	private boolean scrollToAttemptsList = false;
	private ConstructionAttemptListAdapter adapter;
	/**
	 * Page-1 list view kept across page rebuilds, so the list bound to the adapter by initialize
	 * stays attached to the same view.
	 */
	private View attemptListView = null;

	/**
	 * Delay running for the current attempt, kept so stopConstructionCallback can cancel it.
	 */
	public Delay delayTask;

	private String resultItemName = "";

	/**
	 * Last summary rows fetched from the server, printed again whenever page 2 becomes active.
	 */
	private LinkedList<RowData> summaryRows;

	/**
	 * Attempt picked from the list; page 1 shows its rows instead of the list while
	 * detailedAttempt is true.
	 */
	private ConstructionAttempt currentAttempt;
	private boolean detailedAttempt;

	// GreenDroid
	private PagedView pagedView;
	private PageIndicator pageIndicator;
	private PagedAdapter pagedAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.construction);
		pagedView = (PagedView) findViewById(R.id.item_pagedview);
		pagedView.setOnPageChangeListener(onPagedViewChangedListener);

		// Pages are built on demand by ItemSwipeAdapter.getView, so the views on each page can be
		// replaced whenever the adapter is notified.
		pagedAdapter = new ItemSwipeAdapter();
		pagedView.setAdapter(pagedAdapter);
		pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setDotCount(pageCount);
		pageIndicator.setDotDrawable(getResources().getDrawable(R.drawable.dot));
		pageIndicator.setDotType(0);

		progress = (ProgressBar) findViewById(R.id.progress);
		progressOverlay = (ProgressBar) findViewById(R.id.progressbar_overlay);
		progress.setBackgroundResource(R.drawable.progressbar_blueback);
		progress.setProgressResource(R.drawable.progressbar_blue);
		progressOverlay.setBackgroundResource(R.drawable.progressbar_yellowback);
		progressOverlay.setProgressResource(R.drawable.progressbar_yellow);
		progressSuccessIcon = (ImageView) findViewById(R.id.progress_successicon);

		// Sets the header and the first dot before any blueprint has loaded; page 0 is then filled
		// through craftView once the info arrives.
		setActivePage(0);

		Bundle b = getIntent().getExtras();

		// The blueprint is fetched asynchronously, so until BlueprintInfoFetchCallbacks runs,
		// blueprint is null and only page 0 exists.
		if (b != null && b.getString("id") != null) {
			ConnectionHandler conn = new ConnectionHandler(ConstructionActivity.this, new BlueprintInfoFetchCallbacks());
			conn.getBPInfo(b.getString("id"));
		} else {
			Log.e(TAG, "Crafting activity was called without a blueprint!");
			blueprint = null;
		}

		Log.d(TAG, "construction OnCreate");
		savedFiltersTag = "com.norrinor.entropiamobile.construction_attempts_values";
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stopping here sets the attempt counter to 0 and clears constructing, so a prepare
		// response that arrives later starts nothing, and a construct response ends the run
		// instead of preparing another attempt.
		stopConstructionCallback(null);
		// Returns to the construct page, so the activity resumes on page 0.
		pagedView.scrollToPage(0);

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases the keep-awake that constructCallback requested with stayAwake, in case a run
		// was still active.
		allowSleep();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;

		// Back during a run asks for confirmation, except while an attempt is shown in detail on
		// page 1, where back first returns to the list through the next branch.
		if (constructing && (!(pagedView.getCurrentPage() == 1 && detailedAttempt)) && !anySlideMenuVisible() && keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getResources().getString(R.string.construction_exit_title))
					.setMessage(getResources().getString(R.string.construction_exit_message))
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopConstructionCallback(null);
							finish();
						}
					}).setNegativeButton("No", null).show();
		} else if (detailedAttempt && keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving detail mode and notifying the adapter makes page 1 inflate the list layout
			// again.
			currentAttempt = null;
			detailedAttempt = false;
			pagedAdapter.notifyDataSetChanged();

			// On any page other than 1, the inherited key handling still runs for back; on page 1
			// the attempt list is fetched again so the restored list view shows current data.
			if (pagedView.getCurrentPage() != 1) {
				super.onKeyDown(keyCode, event);
			} else {
				refresh(0, currentCount, "", 0, currentSort);
			}
		} else if (anySlideMenuVisible() && keyCode == KeyEvent.KEYCODE_BACK) {
			hideSlideMenus();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!slideMenuVisible(R.id.slidemenuright))
				showMainMenu(null);
			else
				hideSlideMenu(R.id.slidemenuright);
		} else {
			retval = super.onKeyDown(keyCode, event);
		}

		// Only the last branch returns the inherited result; every other branch returns false,
		// including the one that also calls the inherited handler.
		return retval;
	}
	
	/**
	 * Supplies the pages: 0 holds the construct controls, 1 the attempt list or one attempt's
	 * detail, and 2 the session summary. The count follows pageCount, so pages 1 and 2 appear only
	 * after the blueprint loads.
	 */
	private class ItemSwipeAdapter extends PagedAdapter {
		@Override
		public int getCount() {
			return pageCount;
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
			Log.d(TAG, "getView position = " + position + " of " + pageCount);
			if (position < pageCount && position >= 0) {
				LayoutInflater inflater = getLayoutInflater();
				// Discarding the recycled view makes every page inflate fresh, except the cached
				// page-1 list; the null check below therefore always passes.
				convertView = null;
				switch (position) {
				case 0:
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.construction_construct, parent, false);
						// Kept in a field so the quality slider listener can update the success
						// bar as the slider moves.
						successRating = ((ProgressBar) convertView.findViewById(R.id.successrate));
						((ClearableEditText)convertView.findViewById(R.id.max_attempts)).setInputType(InputType.TYPE_CLASS_NUMBER);
						((SeekBar)convertView.findViewById(R.id.quality_slider))
						.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
									boolean fromUser) {
								if (blueprint != null) {
									// Shown success is the blueprint's success divided by (1 +
									// quality/100 × quality constant), times 100. With success
									// 0.8, constant 0.5 and the slider at 50, this gives 0.8 /
									// 1.25 = 0.64, shown as 64.
									successRating
											.setProgress((int) (Float.valueOf(blueprint.getSuccess())
													/ (1f + (progress / 100f)
															* blueprint.getSuccessQualityConstant()) * 100));
								}
							}
						});
						((SeekBar)convertView.findViewById(R.id.sell_limit))
						.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
									boolean fromUser) {
								// Looked up through the activity because the listener runs after
								// the page is attached; the null check covers the page being gone.
								TextView text = ((TextView) findViewById(R.id.sell_limit_text));
								if (text != null)
									text.setText(String.valueOf(progress)+"%");
							}
						});
						TextView text = (TextView)convertView.findViewById(R.id.sell_limit_text);
						// The listener fires only on change, so the label is first set from the
						// stored sellLimit.
						if (text != null) text.setText(String.valueOf(sellLimit)+"%");
					}

					// Without a blueprint the view is kept in craftView so
					// BlueprintInfoFetchCallbacks or setActivePage can fill it once the info
					// arrives.
					if (blueprint != null) {
						updateCraftItem(convertView);
						craftView = null;
					} else {
						craftView = convertView;
					}

					// Once an ingredient has been found short, a rebuilt page 0 keeps its controls
					// disabled.
					if (!craftable) {
						disableConstructControls(convertView);
					}
					break;
				case 1:
					// The list view is reused so its list binding survives; a detailed attempt
					// always gets a freshly inflated layout, which the caller then fills with
					// rows.
					if (!detailedAttempt) {
						if (attemptListView == null) {
							convertView = inflater.inflate(R.layout.construction_session, parent, false);
							attemptListView = convertView;
						} else {
							convertView = attemptListView; 
						}
					} else {
						convertView = inflater.inflate(R.layout.construction_session_detailed, parent, false);
					}
					if (!craftable && convertView.findViewById(R.id.construct) != null) {
						convertView.findViewById(R.id.construct).setEnabled(false);
					}
					break;
				case 2:
					convertView = inflater.inflate(R.layout.construction_summary_detailed, parent, false);
					break;
				}
				// Pages are rebuilt during a run, so the construct button's label is set again
				// from the constructing flag on every rebuild.
				Button constructButton = (Button) convertView.findViewById(R.id.construct);
				if (constructButton != null) {
					if (constructing) {
						constructButton.setText(getResources().getString(R.string.crafting_stop));
					} else {
						constructButton.setText(getResources().getString(R.string.crafting_construct));
					}
				}
			}
			return convertView;
		}
	};



	/**
	 * Reacts to swipes between pages, copying page-0 control values into fields and loading data
	 * for the page that becomes visible.
	 */
	private OnPagedViewChangeListener onPagedViewChangedListener = new OnPagedViewChangeListener() {
		@Override
		public void onStartTracking(PagedView pagedView) {
			// Runs only while the craft item is in the layout. Before a swipe it copies every
			// page-0 control into fields, so enableConstructControls can restore them after the
			// page is inflated again.
			if (findViewById(R.id.craftitem) != null) {
				((SwitchButton) findViewById(R.id.gender_select)).setSelectionChangedListener(new SelectionChangedListener() {

					@Override
					public void onSelectionChanged(View v) {
						if (v.getId() == R.id.gender_male) {
							Log.d(TAG, "Construct male item");
							gender = "M";
						} else if (v.getId() == R.id.gender_female) {
							Log.d(TAG, "Construct female item");
							gender = "F";
						}
					}});
				quality = ((SeekBar) pagedView.findViewById(R.id.quality_slider)).getProgress();
				autoMode = ((ToggleButton) pagedView.findViewById(R.id.auto_mode)).isChecked();
				autoSell = ((ToggleButton) pagedView.findViewById(R.id.auto_sell)).isChecked();
				useResidue = ((ToggleButton) pagedView.findViewById(R.id.use_residue)).isChecked();
				stopResidue = ((ToggleButton)pagedView.findViewById(R.id.stop_residue)).isChecked();
				try {
					// An empty or non-numeric field counts as 0 attempts.
					maxAttempts = Integer.valueOf(((ClearableEditText)pagedView.findViewById(R.id.max_attempts)).getText().toString());
				} catch (NumberFormatException e) {
					maxAttempts = 0;
				}
				sellLimit = ((SeekBar)pagedView.findViewById(R.id.sell_limit)).getProgress();
			}
		}
		
		@Override
		public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
			// Page 1 reloads the attempt list, or reprints the chosen attempt in detail mode; page
			// 2 fetches the summary again.
			if (newPage == 1 && !detailedAttempt) {
				refresh(0, currentCount, "", 0, currentSort);
			} else if (newPage == 1 && detailedAttempt && currentAttempt != null) {
				printDetailedRows(currentAttempt.getRows(), false);
			} else if (newPage == 2) {
				refreshSummary();
			}
			setActivePage(newPage);
			
		}
		
		@Override
		public void onStopTracking(PagedView pagedView) {
		}
	};

	/**
	 * Updates the dot and header for the visible page and fills that page from the current state.
	 */
	private void setActivePage(int page) {
		pageIndicator.setActiveDot(page);
		switch (page) {
		case 0:
			// The catch covers a missing header view; on page 1 it also covers a blueprint that
			// has not loaded yet.
			try {
				((TextView) findViewById(R.id.header_text)).setText(getResources().getString(R.string.construction_construction));
			} catch (NullPointerException e) {}
			// Fills page 0 here if it was inflated before the blueprint loaded.
			if (craftView != null) updateCraftItem(craftView);
			break;
		case 1:
			try {
				((TextView) findViewById(R.id.header_text)).setText(getResources().getString(R.string.construction_crafted));
				((TextView) findViewById(R.id.itemname)).setText(blueprint.getName());
			} catch (NullPointerException e) {}

			if (detailedAttempt && currentAttempt != null)
				printDetailedAttemptRows(currentAttempt.getRows());
			else if (detailedAttempt)
				Log.d(TAG, "currentAttempt is null");

			// The list adapter is created and bound on the first visit to page 1 only; later
			// visits reuse it through the cached attemptListView.
			if (adapter == null) {
				adapter = new ConstructionAttemptListAdapter(this, R.layout.construction_session_list_item, list);
				initialize(adapter, new ListClickListener());
			}
			break;
		case 2:
			try {
				((TextView) findViewById(R.id.header_text)).setText(getResources().getString(R.string.construction_summary));
			} catch (NullPointerException e) {}
			if (summaryRows != null) {
				Log.d(TAG, "Printing " + summaryRows.size() + " rows in summary.");
				printDetailedRows(summaryRows, true);
			}
			break;
		}
	}

	/**
	 * Fills a page-0 view from the blueprint: controls enabled to match the run state, thumbnail,
	 * name, attempts, success rate, result items with context menus, gender choice, and
	 * ingredients coloured by availability. It does nothing until the blueprint has loaded.
	 */
	private void updateCraftItem(View v) {
		if (blueprint == null)
			return;

		View container = v.findViewById(R.id.blueprintinfo_container);

		if (container != null) {
			if (!constructing)
				enableConstructControls(v);
			else
				disableConstructControls(v);

			registerForContextMenu(container);
			container.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					// No context menu is built while a run is active.
					if (!constructing) {
						ConstructionActivity.this.onCreateContextMenu(menu, v, menuInfo);
						contextBlueprint = true;
						MenuInflater inflater = getMenuInflater();
						inflater.inflate(R.menu.blueprint_context_menu, menu);
						menu.findItem(R.id.item_info).setEnabled(false);
						menu.findItem(R.id.market_value).setEnabled(false);
						menu.findItem(R.id.sell_item).setEnabled(false);
						menu.findItem(R.id.sell_auction).setEnabled(false);
						String context = blueprint.getContext();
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
						}
					}
				}
			});

			container.setClickable(true);
			container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG, "Clicked relative layout");
					openContextMenu(v);

				}
			});
		}

		AsyncImageView image = (AsyncImageView) v.findViewById(R.id.item_thumbnail);
		Hashtable<String, String> icons = Account.getInstance(this).getIconsStringTable();
		// The icon key is the blueprint category plus 1000; a category of "7" looks up "1007" in
		// the icons table.
		image.setUrl(icons.get(String.valueOf(Integer.valueOf(blueprint.getCategory()) + 1000)));

		Log.d(TAG, "Setting name to " + blueprint.getName());
		((TextView) v.findViewById(R.id.item_title)).setText(blueprint.getName());
		((TextView) v.findViewById(R.id.construction_maxattempts)).setText(blueprint.getAttempts());
		((ProgressBar) v.findViewById(R.id.successrate)).setProgressResource(R.drawable.progressbar_colored);
		((ProgressBar) v.findViewById(R.id.successrate)).setProgress((int) (Float.valueOf(blueprint.getSuccess())
				/ (1f + (quality / 100f) * blueprint.getSuccessQualityConstant()) * 100));
		// Clears both progress bars each time page 0 is refilled.
		progress.setProgress(0);
		progressOverlay.setProgress(0);

		ArrayList<ResultItem> resultItems = blueprint.getResultItems();

		if (resultItems.size() > 0) {
			ViewGroup resultItemList = (ViewGroup) v.findViewById(R.id.blueprintinfo_resultitem);
			resultItemList.removeAllViews();

			for (final ResultItem r : blueprint.getResultItems()) {
				TextView resultItemText = (TextView) getLayoutInflater().inflate(R.layout.construction_result_item, null);

				Hashtable<String, String> table = Account.getInstance(this).getItemsStringTable();
				String itemName = table.get(r.getCid());

				if (resultItemName.equals("")) {
					resultItemName = itemName;
				}
				Log.d(TAG, "resultItemName =" + itemName);
				resultItemText.setText(getResources().getString(R.string.construction_result_item) + " " + itemName);
				registerForContextMenu(resultItemText);
				resultItemText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// For a result item, clickedItem is null and contextBlueprint is false, so
						// onContextItemSelected takes the first result item's cid.
						contextBlueprint = false;
						clickedItem = null;
						openContextMenu(v);
					}
				});
				resultItemText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
						if (!constructing) {
							ConstructionActivity.this.onCreateContextMenu(menu, v, menuInfo);
							MenuInflater inflater = getMenuInflater();
							inflater.inflate(R.menu.ingredient_context_menu, menu);
							menu.findItem(R.id.item_info).setEnabled(false);
							menu.findItem(R.id.market_value).setEnabled(false);
							menu.findItem(R.id.auction_order).setEnabled(false);
							// Result-item menus use the ingredient menu layout; here the letter O
							// enables the auction order entry.
							String context = r.getContext();
							Log.d(TAG, "Creating context menu with context " + context);
							if (context != null) {
								if (context.contains("I")) {
									menu.findItem(R.id.item_info).setEnabled(true);
								}
								if (context.contains("M")) {
									menu.findItem(R.id.market_value).setEnabled(true);
								}
								if (context.contains("O")) {
									menu.findItem(R.id.auction_order).setEnabled(true);
								}
							}
						}
					}
				});
				resultItemList.addView(resultItemText);

			}

		}
		// With a number of result items other than one, the gender selector is shown. The default
		// comes from the first result item whose def is "1", which sets both the field and the
		// selected button.
		if (resultItems.size() != 1) {
			SwitchButton genderSelect = ((SwitchButton) v.findViewById(R.id.gender_select));
			if (genderSelect != null) {
				genderSelect.setVisibility(View.VISIBLE);
				for (ResultItem r : resultItems) {
					if (r.getDef().equals("1")) {
						if (r.getGender().equals("M")) {
							gender = "M";
							genderSelect.setSelected((TextView) genderSelect.findViewById(R.id.gender_male));
						} else if (r.getGender().equals("F")) {
							gender = "F";
							genderSelect.setSelected((TextView) genderSelect.findViewById(R.id.gender_female));
						}
						break;
					}
				}
			}
		}

		ViewGroup ingredientsList = (ViewGroup) v.findViewById(R.id.ingredients_list);

		ingredientsList.removeAllViews();
		Hashtable<String, String> names = Account.getInstance(this).getItemsStringTable();
		Log.d(TAG, "Blueprint has " + blueprint.getIngredients().size() + " ingredients.");
		for (final Ingredient ingredient : blueprint.getIngredients()) {
			TextView t = (TextView) getLayoutInflater().inflate(R.layout.construction_ingredient, null);
			// An ingredient with storage below its required amount (for example 3 of 5) is shown
			// in red, and its shortage disables construction for the rest of the activity's life.
			if (Integer.parseInt(ingredient.getStorageAmount()) < Integer.parseInt(ingredient.getAmount())) {
				t.setTextColor(getResources().getColorStateList(R.drawable.red_text));
				v.findViewById(R.id.construct).setEnabled(false);
				craftable = false;

				disableConstructControls(v);
			} else {
				t.setTextColor(getResources().getColorStateList(R.drawable.green_text));
			}
			// The label reads as the item name followed by storage/required, for example "(3/5)".
			t.setText(names.get(ingredient.getCid()) + " (" + ingredient.getStorageAmount() + "/" + ingredient.getAmount() + ")");
			registerForContextMenu(t);
			t.setClickable(true);
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contextBlueprint = false;
					// Records the ingredient so onContextItemSelected can pass on its cid.
					clickedItem = ingredient;
					openContextMenu(v);
				}
			});

			t.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					if (!constructing) {
						ConstructionActivity.this.onCreateContextMenu(menu, v, menuInfo);
						MenuInflater inflater = getMenuInflater();
						inflater.inflate(R.menu.ingredient_context_menu, menu);
						menu.findItem(R.id.item_info).setEnabled(false);
						menu.findItem(R.id.market_value).setEnabled(false);
						menu.findItem(R.id.auction_order).setEnabled(false);
						String context = ingredient.getContext();
						Log.d(TAG, "Creating context menu with context " + context);
						if (context != null) {
							if (context.contains("I")) {
								menu.findItem(R.id.item_info).setEnabled(true);
							}
							if (context.contains("M")) {
								menu.findItem(R.id.market_value).setEnabled(true);
							}
							if (context.contains("O")) {
								menu.findItem(R.id.auction_order).setEnabled(true);
							}
						}
					}
				}
			});

			ingredientsList.addView(t);

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retval;
		String cid = "";

		// With no ingredient clicked and the menu not from the blueprint box, the first result
		// item's cid is used. It takes priority over the blueprint class and the ingredient cid in
		// the branches below.
		if (clickedItem == null && !contextBlueprint) {
			cid = blueprint.getResultItems().get(0).getCid();
		}
		// Info and market value pass the result item cid, the blueprint class, or the clicked
		// ingredient's cid, in that order of preference.
		if (item.getItemId() == R.id.item_info) {
			Intent i = new Intent(this, ItemDetailedActivity.class);
			if (cid != "")
				i.putExtra("class", cid);
			else if (contextBlueprint)
				i.putExtra("class", blueprint.getBlueprintClass());
			else
				i.putExtra("class", String.valueOf(clickedItem.getCid()));
			startActivity(i);
			retval = true;
		} else if (item.getItemId() == R.id.market_value) {
			Intent i = new Intent(this, ItemGraphActivity.class);
			if (cid != "")
				i.putExtra("class", cid);
			else if (contextBlueprint)
				i.putExtra("class", blueprint.getBlueprintClass());
			else
				i.putExtra("class", String.valueOf(clickedItem.getCid()));
			startActivity(i);
			retval = true;
		} else if (item.getItemId() == R.id.auction_order) {
			Log.d(TAG, "auctionOrder");
			Intent i = new Intent(this, AuctionPlaceOrderActivity.class);
			// Auction orders need the class as a Long, so the cid string is parsed here.
			if (cid != "")
				i.putExtra("itemClass", Long.valueOf(cid));
			else
				i.putExtra("itemClass", Long.valueOf(clickedItem.getCid()));
			startActivity(i);
			retval = true;
		} else if (item.getItemId() == R.id.auction_buy) {
			Intent i = new Intent(this, AuctionOffersActivity.class);
			if (cid != "")
				i.putExtra("searchItemClass", cid);
			else
				i.putExtra("searchItemClass", String.valueOf(clickedItem.getCid()));
			startActivity(i);
			// contextBlueprint is reset after a buy so the next menu starts from the item case.
			if (contextBlueprint)
				contextBlueprint = false;

			retval = true;
		} else if (contextBlueprint && item.getItemId() == R.id.sell_auction) {
			Intent i = new Intent(this, AuctionAddOfferActivity.class);
			i.putExtra("id", blueprint.getId());
			i.putExtra("class", blueprint.getBlueprintClass());
			i.putExtra("itemValue", Double.valueOf(blueprint.getValue()));
			startActivity(i);
			retval = true;
		} else if (contextBlueprint && item.getItemId() == R.id.sell_item) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you wish to sell " + blueprint.getName() + " for " + blueprint.getValue() + " PED?");
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The sale request is sent only after the user confirms; on success
					// ItemSellCallbacks closes this activity.
					ConnectionHandler conn = new ConnectionHandler(ConstructionActivity.this, new ItemSellCallbacks());
					conn.sellItem(blueprint.getId());
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.general_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			AlertDialog confirm = builder.create();
			confirm.show();
			retval = true;
		} else if (item.getItemId() == R.id.create_order) {
			Intent i = new Intent(this, AuctionPlaceOrderActivity.class);
			if (cid != "")
				i.putExtra("itemClass", Long.parseLong(cid));
			else
				i.putExtra("itemClass", blueprint.getBlueprintClass());
			startActivity(i);
			retval = true;
		} else {
			retval = super.onContextItemSelected(item);
		}
		return retval;
	}

	/**
	 * Auto mode enables the attempts field; turning it off also clears the field, but leaves the
	 * stored maxAttempts value as it was.
	 */
	public void autoModeCallback(View v) {
		ToggleButton b = (ToggleButton) v;
		autoMode = b.isChecked();
		if (b.isChecked()) {
			findViewById(R.id.max_attempts).setEnabled(true);
		} else {
			findViewById(R.id.max_attempts).setEnabled(false);
			((ClearableEditText) findViewById(R.id.max_attempts)).setText("");
		}
	}

	/**
	 * Auto sell and residue use exclude each other: turning one on disables the other's toggle and
	 * clears its flag, and turning it off re-enables the other toggle and reads its flag back from
	 * that toggle.
	 */
	public void autoSellCallback(View v) {
		ToggleButton b = (ToggleButton) v;
		if (b.isChecked()) {
			findViewById(R.id.sell_limit).setEnabled(true);
			findViewById(R.id.use_residue).setEnabled(false);
			useResidue = false;
		} else {
			findViewById(R.id.sell_limit).setEnabled(false);
			findViewById(R.id.use_residue).setEnabled(true);
			useResidue = ((ToggleButton) findViewById(R.id.use_residue)).isChecked();
		}
		autoSell = b.isChecked();
	}

	public void useResidueCallback(View v) {
		ToggleButton b = (ToggleButton) v;
		if (b.isChecked()) {
			findViewById(R.id.stop_residue).setEnabled(true);
			findViewById(R.id.choose_residue).setEnabled(true);
			findViewById(R.id.auto_sell).setEnabled(false);
			autoSell = false;
		} else {
			findViewById(R.id.stop_residue).setEnabled(false);
			findViewById(R.id.choose_residue).setEnabled(false);
			findViewById(R.id.auto_sell).setEnabled(true);
			autoSell = ((ToggleButton) findViewById(R.id.auto_sell)).isChecked();
		}
		useResidue = b.isChecked();
	}

	public void stopResidueCallback(View v) {
		ToggleButton b = (ToggleButton) v;
		stopResidue = b.isChecked();
	}

	/**
	 * Opens the residue picker with request code 1; the chosen list comes back through
	 * onActivityResult.
	 */
	public void chooseResidueCallback(View v) {
		Intent i = new Intent(this, ConstructionResidueActivity.class);
		i.putExtra("id", blueprint.getId());
		startActivityForResult(i, 1);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result with RESULT_OK replaces the residues string with the picker's "residues"
		// extra, whatever the request code.
		if (resultCode == Activity.RESULT_OK) {
			residues = data.getExtras().getString("residues");
		}
	}

	/**
	 * Starts a run, or stops the active one when pressed during a run.
	 */
	public void constructCallback(View v) {

		if (constructing) {
			stopConstructionCallback(v);
		} else {
			// Keeps the screen awake for the run; allowSleep releases this when the run ends or
			// stops.
			stayAwake();

			SeekBar qualitySlider = (SeekBar) findViewById(R.id.quality_slider); 
			if (qualitySlider != null)
				quality = qualitySlider.getProgress();

			ClearableEditText maxAttemptsClearableEditText = (ClearableEditText) findViewById(R.id.max_attempts);
			if (autoMode && maxAttemptsClearableEditText != null) {
				try {
					maxAttempts = Integer.parseInt(maxAttemptsClearableEditText.getText().toString());
				} catch (Exception e) {
					// An empty or non-numeric field counts as 0 attempts, as in the page listener.
					maxAttempts = 0;
				}
			}
			
			SeekBar autoSellSlider = (SeekBar) findViewById(R.id.sell_limit); 
			// The sell limit is re-read only in auto-sell mode, and only while page 0's fields are
			// present.
			if (autoSell && maxAttemptsClearableEditText != null) {
				try {
					sellLimit = autoSellSlider.getProgress();
				} catch (Exception e) {
				}
			}

			Log.d(TAG, "autoMode=" + autoMode + "maxAttempts=" + maxAttempts);

			// Controls are locked and the flag set before the first request, so a second press is
			// treated as a stop.
			disableConstructControls(null);
			constructing = true;
			attemptCounter = 0;
			if (autoMode) {
				if (maxAttempts > 1)
					scrollToAttemptsList = true;
				Log.d(TAG, "Maxattempts = " + maxAttempts);
				// Outside auto mode the counter stays 0, so the decrement in Delay leaves -1 and
				// the run ends after one construction; an auto run with 0 attempts ends the same
				// way.
				attemptCounter = maxAttempts;
			}

			// The first prepare carries a previous result of 0, so no overlay flash occurs before
			// the first attempt.
			ConnectionHandler conn = new ConnectionHandler(ConstructionActivity.this, new ConstructionPrepareCallbacks(0));
			conn.constructionPrepare();
		}
	}

	/**
	 * With a null view, the activity's content root is used. The construct button is relabelled to
	 * stop; the option controls are disabled only when the craft item is present in that root.
	 */
	private void disableConstructControls(View v) {
		Log.d(TAG, "Disabling construct controls.");
		View root = v;
		if (root == null)
			root = getWindow().getDecorView().findViewById(android.R.id.content);
		if (root != null)
			((TextView) root.findViewById(R.id.construct)).setText(getResources().getString(R.string.crafting_stop));
		
		if (root.findViewById(R.id.craftitem) == null) {
			Log.d(TAG, "No craft item, bailing out.");
			return; // skip if no craft item
		}

		root.findViewById(R.id.quality_slider).setEnabled(false);
		root.findViewById(R.id.gender_select).setEnabled(false);
		root.findViewById(R.id.auto_mode).setEnabled(false);
		root.findViewById(R.id.auto_sell).setEnabled(false);
		root.findViewById(R.id.max_attempts).setEnabled(false);
		root.findViewById(R.id.sell_limit).setEnabled(false);
		root.findViewById(R.id.use_residue).setEnabled(false);
		root.findViewById(R.id.stop_residue).setEnabled(false);
		root.findViewById(R.id.choose_residue).setEnabled(false);
	}

	/**
	 * Returns early while construction is blocked or no blueprint has loaded. Otherwise it
	 * relabels the button and restores each page-0 control from the stored fields, keeping the
	 * auto sell and residue options enabled only when the blueprint has a condition and the other
	 * option is off.
	 */
	private void enableConstructControls(View v) {
		Log.d(TAG, "Enabling construct controls.");
		if (!craftable || blueprint == null)
			return;

		View root = v;
		if (root == null)
			root = getWindow().getDecorView().findViewById(android.R.id.content);

		if (root != null) {
			TextView construct = (TextView) root.findViewById(R.id.construct);
			if (construct != null)
				construct.setText(getResources().getString(R.string.crafting_construct));
		}

		if (root.findViewById(R.id.craftitem) == null) {
			Log.d(TAG, "No craft item, bailing out.");
			return; // skip if no craft item
		}

		Log.d(TAG, "enableConstructionControls");
		root.findViewById(R.id.quality_slider).setEnabled(true);
		// The gender selector is usable only when the blueprint has more than one result item.
		root.findViewById(R.id.gender_select).setEnabled((blueprint.getResultItems().size() > 1));
		((SeekBar) root.findViewById(R.id.quality_slider)).setProgress(quality);
		root.findViewById(R.id.auto_mode).setEnabled(true);
		((ToggleButton) root.findViewById(R.id.auto_mode)).setChecked(autoMode);
		root.findViewById(R.id.max_attempts).setEnabled(autoMode);
		if (maxAttempts > 0) {
			((ClearableEditText) root.findViewById(R.id.max_attempts)).setText(String.valueOf(maxAttempts));
		}
		Log.d(TAG, "Blueprint has condition = " + blueprint.hasCondition() + " useResidue = " + useResidue + " autoSell = " + autoSell);
		root.findViewById(R.id.auto_sell).setEnabled(blueprint.hasCondition() && !useResidue);
		((ToggleButton) root.findViewById(R.id.auto_sell)).setChecked(autoSell);
		root.findViewById(R.id.sell_limit).setEnabled(autoSell);
		((SeekBar) root.findViewById(R.id.sell_limit)).setProgress(sellLimit);
		root.findViewById(R.id.use_residue).setEnabled(blueprint.hasCondition() && !autoSell);
		((ToggleButton) root.findViewById(R.id.use_residue)).setChecked(useResidue);
		((ToggleButton) root.findViewById(R.id.stop_residue)).setChecked(stopResidue);
		root.findViewById(R.id.stop_residue).setEnabled(useResidue);
		root.findViewById(R.id.choose_residue).setEnabled(useResidue);

	}

	/**
	 * Resets the bars and the counter and clears constructing. It also cancels a pending Delay so
	 * it sends no construct request, then restores the controls.
	 */
	public void stopConstructionCallback(View v) {
		progress.setProgress(0);
		progressOverlay.setProgress(0);
		attemptCounter = 0;
		constructing = false;
		if (delayTask != null)
			delayTask.cancel(true);

		allowSleep();
		enableConstructControls(null);
	}

	/**
	 * Fills the rows table with one attempt's rows. The icon is picked by iconCategory, and for
	 * hof by the icon value 1, 2 or 3; any other value leaves the icon as laid out. An empty value
	 * removes the value cell, so the title spans the row.
	 */
	public void printDetailedAttemptRows(LinkedList<RowData> rows) {
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup rowTable = (ViewGroup) findViewById(R.id.rows);
		if (rowTable != null) {
			rowTable.removeAllViews();

			for (RowData row : rows) {
				TableRow tableRow = (TableRow) inflater.inflate(R.layout.construction_attempt_detailed_row, rowTable, false);
				Log.d(TAG, "Setting value_label to " + row.title);
				((TextView) tableRow.findViewById(R.id.value_label)).setText(row.title);
				if(row.iconCategory.equalsIgnoreCase("jackpot"))
				{
					((ImageView)tableRow.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.preciousitems));
				} else
				if(row.iconCategory.equalsIgnoreCase("hof"))
				{
					if(row.icon.equalsIgnoreCase("1"))
					{
						((ImageView)tableRow.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.valueglobal));
					} else
					if(row.icon.equalsIgnoreCase("2"))
					{
						((ImageView)tableRow.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.valuehof));
					} else
					if(row.icon.equalsIgnoreCase("3"))
					{
						((ImageView)tableRow.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.valuealltimehigh));
					}
	
				} else
				if(row.iconCategory.equalsIgnoreCase("skill"))			
				{
					((ImageView)tableRow.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.skill));
				} else 
				if(row.iconCategory.equalsIgnoreCase("qr"))
				{
					((ImageView)tableRow.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.qr));
				} else
				if(row.iconCategory.equalsIgnoreCase("bp"))
				{
					((ImageView)tableRow.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.blueprint));
				} else
				if(row.iconCategory.equalsIgnoreCase("residue"))
				{
					((ImageView)tableRow.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.residue));
				}
				if (!row.value.equals("")) {
					Log.d(TAG, "Setting value to " + row.value);
					((TextView) tableRow.findViewById(R.id.value)).setText(row.value);
				} else {
					tableRow.removeView(tableRow.findViewById(R.id.value));
				}
				rowTable.addView(tableRow);
			}
			Log.d(TAG, "Printed " + rows.size() + " rows.");
		}
	}

	/**
	 * Fills the rows table with title/value pairs; background is true for the summary page, which
	 * gives each row the list-row drawable.
	 */
	public void printDetailedRows(LinkedList<RowData> rows, boolean background) {
		LayoutInflater inflater = getLayoutInflater();
		TableLayout rowTable = (TableLayout) findViewById(R.id.rows);
		if (rowTable != null) {
			rowTable.removeAllViews();

			for (RowData row : rows) {
				TableRow tableRow = (TableRow) inflater.inflate(R.layout.construction_session_detailed_row, rowTable, false);
				if (background)
					tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_row));
				Log.d(TAG, "Setting value_label to " + row.title);
				((TextView) tableRow.findViewById(R.id.value_label)).setText(row.title);
				Log.d(TAG, "Setting value to " + row.value);
				((TextView) tableRow.findViewById(R.id.value)).setText(row.value);

				rowTable.addView(tableRow);
			}
			Log.d(TAG, "Printed " + rows.size() + " rows.");
		}
	}

	/**
	 * Asynchronous; SummaryFetchCallbacks stores the rows and prints them.
	 */
	public void refreshSummary() {
		ConnectionHandler conn = new ConnectionHandler(this, new SummaryFetchCallbacks());
		conn.constructionGetBPSessionSummary(blueprint.getBlueprintClass());
	}

	/**
	 * Requests count attempts from position pos for this blueprint class in the given sort order;
	 * the text and category filter arguments are not sent.
	 */
	@Override
	public void refresh(int pos, int count, String filter_text, int filter_cat, String sort) {
		Log.d(TAG, "Refreshing construction session list");
		Log.d("Sort", "Sort is now " + sort);
		ConnectionHandler conn = new ConnectionHandler(this, new SessionFetchCallbacks());
		conn.constructionGetBPSessionAttempts(pos, count, blueprint.getBlueprintClass(), sort);
	}

	public void updateList() {
		Log.d(TAG, "Updating construction session list. " + list.size());
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// Marks the sort column again after each list update.
		markSort(currentSort);

	}

	/**
	 * Each sort button passes its own sort key to the inherited sortBy.
	 */
	public void sortByAttemptCallback(View v) {
		sortBy("number");
	}

	@Override
	public void sortByValueCallback(View v) {
		sortBy("value");
	}

	public void sortBySuccessCallback(View v) {
		sortBy("success");
	}

	public void sortByIconCallback(View v) {
		sortBy("icon");
	}

	/**
	 * Waits for the duration the server gave for one attempt, moving both progress bars from 0 to
	 * about 100. When it finishes without being cancelled, it sends the construct request.
	 */
	private class Delay extends AsyncTask<Integer, Integer, Void> {
		private volatile boolean cancelled = false;

		@Override
		protected void onPreExecute() {
			progress.setProgress(0);
			progressOverlay.setProgress(0);
		}

		@Override
		protected Void doInBackground(Integer... args) {
			if (args != null && args.length == 1) {
				// The monitor is needed for wait; it belongs to this task, and nothing in this
				// class notifies on it, so each wait lasts its full timeout.
				synchronized (this) {
					int delay = args[0];

					// Delay is in milliseconds. For 3000 ms the step below is 3 ms, giving roughly
					// 1000 progress updates across the wait.
					long time = System.currentTimeMillis();
					long endTime = time + delay;
					// at least 1 ms, since wait(0) would block until notified
					long deltaTime = Math.max(1, delay / 1000);
					long startTime = System.currentTimeMillis();

					// The loop ends at the deadline or when the task is cancelled; an interrupt is
					// only logged, and the loop then checks again.
					while (time < endTime && !isCancelled()) {
						time = System.currentTimeMillis();
						long timeLeft = endTime - time;
						try {
							if (timeLeft > 0) {
								wait(deltaTime);
							}
							// Percent of the delay that has passed: 1500 ms into a 3000 ms delay
							// publishes 50. The last step can slightly exceed 100.
							publishProgress((int) (((double) time - startTime) / delay * 100));
						} catch (InterruptedException e) {
							Log.d(TAG, "Delay was interrupted with " + (endTime - System.currentTimeMillis()) + "ms left.");
						}
					}
				}
				Log.d(TAG, "Delay is done, continuing with construction.");

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progress.length > 0) {
				ConstructionActivity.this.progress.setProgress(progress[0]);
				ConstructionActivity.this.progressOverlay.setProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(Void o) {
			// Nothing is sent after a cancel or without a loaded blueprint.
			if (!cancelled && blueprint != null) {

				progress.setProgress(100);
				progressOverlay.setProgress(100);

				// In auto mode a run of 5 starts the counter at 5 and makes five constructions (5
				// down to 0). Outside auto mode it starts at 0, drops under 1 here, and
				// the run stops after one construction.
				attemptCounter--;

				final ArrayList<String> residues = new ArrayList<String>();

				if (blueprint.getResidues() != null) {
					for (Residue r : blueprint.getResidues()) {
						residues.add(r.getCid());
					}
				}

				ConstructionConstructCallbacks callbacks = new ConstructionConstructCallbacks();
				ConnectionHandler conn = new ConnectionHandler(ConstructionActivity.this, callbacks);
				// Sliders run 0 to 100 and are sent as fractions: quality 75 goes as "0.75" and a
				// sell limit of 40 as "0.4". The residue argument is the bracketed field built by
				// checkResidues or returned by the residue picker, sent only while residues are used.
				conn.constructionConstruct(blueprint.getId(), gender, String.valueOf((double) quality / 100),
						useResidue ? ConstructionActivity.this.residues : "", autoSell, String.valueOf((double) sellLimit / 100));
				Log.d(TAG, "actual construction");

			}
		}

		@Override
		protected void onCancelled() {
			cancelled = true;
		}
	}

	/**
	 * Handles the prepare response. previousResult is the resultSuccess of the attempt before this
	 * one, and a value of 2 flashes the overlay bar for the whole delay.
	 */
	private class ConstructionPrepareCallbacks extends CustomActivity.DefaultCallbacks {
		private int previousResult = 0;

		public ConstructionPrepareCallbacks(int previousResult) {
			super();
			this.previousResult = previousResult;
		}

		@Override
		public void post(Object o) {
			super.post(o);
			String xml = (String) o;
			ConstructionPrepareXMLParser parser = new ConstructionPrepareXMLParser();
			// A response that arrives after the run was stopped starts no further construction,
			// and one that does not parse ends the run.
			if (constructing && parser.tryParse(xml)) {
				// The server duration is in seconds; "2.5" becomes a delay of 2500 ms.
				int delay = (int) (Float.parseFloat(parser.duration) * 1000);

				if (previousResult == 2) {
					progressOverlay.flash(delay);
				}
				delayTask = new Delay();
				delayTask.execute(delay);
			} else {
				stopConstructionCallback(null);
			}
		}
	}

	/**
	 * Handles one construct response: it updates the balance, the visible page and the result
	 * icon, then merges the returned blueprint and either prepares the next attempt or ends the
	 * run.
	 */
	private class ConstructionConstructCallbacks extends CustomActivity.DefaultCallbacks {
		@Override
		public void post(Object o) {
			super.post(o);
			String xml = (String) o;
			ConstructionConstructXMLParser parser = new ConstructionConstructXMLParser();
			if (parser.tryParse(xml)) {
				updateAccountBalance();
				// Scrolls to the attempts page once per auto run, on its first parsed result.
				if (scrollToAttemptsList) {
					pagedView.smoothScrollToPage(1);
					scrollToAttemptsList = false;
				}
				// The new attempt goes to the top of the list only when the list itself is
				// showing; the contains check stops a duplicate entry, and on page 2 the summary
				// is fetched again instead.
				if (pagedView.getCurrentPage() == 1 && !detailedAttempt) {
					if (!list.contains(parser.attempt)) {
						list.add(0, parser.attempt);
					}
					updateList();
				} else if (pagedView.getCurrentPage() == 2) {
					refreshSummary();
				}

				// resultSuccess 0, 1 and 2 select the fail, near-success and success icons; other
				// values leave the icon unchanged.
				if (parser.resultSuccess == 0) {
					progressSuccessIcon.setImageDrawable(getResources().getDrawable(R.drawable.fail));
				} else if (parser.resultSuccess == 1) {
					progressSuccessIcon.setImageDrawable(getResources().getDrawable(R.drawable.near_success));
				} else if (parser.resultSuccess == 2) {
					progressSuccessIcon.setImageDrawable(getResources().getDrawable(R.drawable.success));
				}
				progressSuccessIcon.invalidate();

				// checkResidues compares the returned residues with the list the current blueprint
				// holds, carries over each residue's use flag, and rebuilds the residues string.
				// It returns true only when stopResidue is set and no residue in use remains.
				boolean outOfResidues = checkResidues(parser.blueprint);

				blueprint.merge(parser.blueprint);

				// The blueprint's attempt count after the merge; once it reaches 0 the run ends,
				// even if the counter has attempts left.
				int maxAttempts = blueprint.getAttemptsInt();

				// Another prepare is chained only while the counter is positive, the residues have
				// not run out, and the blueprint has attempts left; its result is passed on to
				// decide the overlay flash.
				if (attemptCounter > 0 && !outOfResidues && maxAttempts > 0) {
					Log.d(TAG, "Attempt counter = " + attemptCounter);
					ConnectionHandler conn = new ConnectionHandler(ConstructionActivity.this, new ConstructionPrepareCallbacks(
							parser.resultSuccess));
					conn.constructionPrepare();
				} else {
					if (outOfResidues) {
						Log.d(TAG, "No more residues");
						Toast.makeText(ConstructionActivity.this, getResources().getString(R.string.construction_done_no_residue),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ConstructionActivity.this, getResources().getString(R.string.construction_done), Toast.LENGTH_SHORT)
								.show();
					}
					// At the end of a run, fresh blueprint info is fetched, which refreshes page 0
					// and the storage amounts.
					ConnectionHandler conn = new ConnectionHandler(ConstructionActivity.this, new BlueprintInfoFetchCallbacks());
					conn.getBPInfo(blueprint.getId());
					if (parser.resultSuccess == 2)
						progressOverlay.flash(4000);
					Log.d(TAG, "construction done");

					constructing = false;

					Button constructButton = (Button) findViewById(R.id.construct);
					if (constructButton != null) {
						constructButton.setText(getResources().getString(R.string.crafting_construct));
					}

					allowSleep();
					enableConstructControls(null);
				}
				Log.d(TAG, "method construction done");
			} else {
				// A response that does not parse ends the run and restores the controls.
				Log.e(TAG, "Failed to parse XML: " + xml);
				constructing = false;
				enableConstructControls(null);
				Button constructButton = (Button) findViewById(R.id.construct);
				if (constructButton != null) {
					constructButton.setText(getResources().getString(R.string.crafting_construct));
				}
				allowSleep();
			}
		}
	}

	/**
	 * Handles the blueprint info response, both at start-up and after each run. It merges the
	 * response into the account's blueprint object and names the residues and the blueprint from
	 * the item names table. It then fills page 0, refreshes the summary when page 2 is showing,
	 * and expands the pager to three pages the first time.
	 */
	private class BlueprintInfoFetchCallbacks extends CustomActivity.DefaultCallbacks {
		@Override
		public void post(Object o) {
			super.post(o);
			String xml = (String) o;
			BlueprintInfoXMLParser parser = new BlueprintInfoXMLParser();
			if (parser.tryParse(xml)) {

				Account acc = Account.getInstance(getApplicationContext());

				blueprint = acc.getBlueprint(parser.blueprint.getId());
				blueprint.merge(parser.blueprint);

				Log.d(TAG, "Checking residues");
				// Here only the residue list and the residues string matter; the returned flag is
				// not used outside a run.
				checkResidues(parser.blueprint);

				Hashtable<String, String> names = Account.getInstance(ConstructionActivity.this).getItemsStringTable();

				for (Residue r : blueprint.getResidues()) {
					r.setName(names.get(r.getCid()));
				}

				// The display name is looked up by blueprint class in the item names table.
				blueprint.setName(names.get(blueprint.getBlueprintClass()));

				pagedAdapter.notifyDataSetChanged();
				if (craftView != null) {
					updateCraftItem(craftView);
				}
				if (pagedView.getCurrentPage() == 2) {
					refreshSummary();
				}
				// The pager grows to three pages only once; later responses keep the count.
				if (pageCount != 3) {
					pageCount = 3;
					pageIndicator.setDotCount(pageCount);
					pagedAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Switches page 1 from the list to the tapped attempt's detail rows.
	 */
	private class ListClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			currentAttempt = (ConstructionAttempt) parent.getAdapter().getItem(pos);
			detailedAttempt = true;
			pagedAdapter.notifyDataSetChanged();
			setActivePage(1);
		}
	}

	/**
	 * Replaces the whole list with the fetched attempts and marks the sort column the server
	 * reports, if any.
	 */
	private class SessionFetchCallbacks extends CustomActivity.DefaultCallbacks {
		@Override
		public void post(Object o) {
			super.post(o);
			String xml = (String) o;
			ConstructionAttemptsXMLParser parser = new ConstructionAttemptsXMLParser();
			if (parser.tryParse(xml)) {
				list.clear();
				list.addAll(parser.attempts);
				updateList();
				if (!parser.sort.equals("")) {
					markSort(parser.sort);
				}
				if (adapter != null) {
					Log.d(TAG, "Adapter now holds " + adapter.getCount() + " attempts");
				}
			}
		}
	}

	/**
	 * During a run, the inherited menu action happens only after confirmation; the run itself is
	 * not stopped here.
	 */
	@Override
	public void menuCallback(View v) {
		if (constructing) {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getResources().getString(R.string.construction_exit_title))
					.setMessage(getResources().getString(R.string.construction_exit_message))
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callSuperMenuCallback(v);
						}
					}).setNegativeButton("No", null).show();
		} else {
			super.menuCallback(v);
		}

	}

	/**
	 * Gives the dialog listener a way to reach the inherited menuCallback, bypassing this
	 * override's confirmation.
	 */
	private void callSuperMenuCallback(View v) {
		super.menuCallback(v);
	}

	/**
	 * On a parsed sell response, shows a toast, updates the balance and closes the activity; a
	 * response that does not parse leaves the screen as it is.
	 */
	private class ItemSellCallbacks extends CustomActivity.DefaultCallbacks {
		@Override
		public void post(Object o) {
			String xml = (String) o;
			SuccessXMLParser parser = new SuccessXMLParser();
			if (parser.tryParse(xml)) {
				Toast.makeText(ConstructionActivity.this, getResources().getString(R.string.item_sellsuccess), Toast.LENGTH_LONG).show();
				updateAccountBalance();
				finish();
			}
		}
	}

	/**
	 * Builds the blueprint's new residue list from clones of bp's residues, taking the use flag
	 * and name from any equal residue already held. It then writes the residues string from those
	 * in use: residues with cids 11 and 12 in use give "[11,12]", and none gives an empty string.
	 * A null bp changes nothing and returns false.
	 */
	private boolean checkResidues(Blueprint bp) {
		Hashtable<String, String> itemnames = Account.getInstance(this).getItemsStringTable();
		if (bp != null) {
			ArrayList<Residue> newList = new ArrayList<Residue>();
			ArrayList<Residue> currentList = blueprint.getResidues();
			Log.d("RESIDUE", "Current BP has " + blueprint.getResidues().size() + " residues, new one has " + bp.getResidues().size());
			for (Residue r : bp.getResidues()) {
				Residue rClone = r.clone();
				int pos = 0;
				boolean contains = false;
				for (int i = 0; i < currentList.size(); i++) {
					Residue current = currentList.get(i);
					if (current.equals(r)) {
						contains = true;
						pos = i;
						break;
					}
				}

				if (contains) {
					Log.d("RESIDUE", "Got same as old residue " + currentList.get(pos) + ", in use = " + currentList.get(pos).useResidue());
					rClone.setUseResidue(currentList.get(pos).useResidue());
					rClone.setName(itemnames.get(rClone.getCid()));
				}
				newList.add(rClone);
				Log.d("RESIDUE", "Added " + rClone + " to new residue list.");
			}
			int usedResiduesLeft = 0;
			for (Residue r : newList) {
				if (r.useResidue())
					usedResiduesLeft++;
			}
			blueprint.setResidues(newList);
			if (usedResiduesLeft > 0) {
				residues = "[";
				for (Residue r : blueprint.getResidues()) {
					if (r.useResidue()) {
						residues += r.getCid() + ",";
					}
				}
				// Drops the trailing comma; at least one cid was appended, since usedResiduesLeft
				// is positive.
				residues = residues.substring(0, residues.length() - 1);
				residues += "]";
				Log.d("RESIDUE", "residues are now " + residues);
			} else {
				residues = "";
			}
			Log.d("RESIDUE", "We have " + usedResiduesLeft + " residue types left");
			if (usedResiduesLeft == 0) {
				Log.d("RESIDUE", "No more residues! And stopResidue = " + stopResidue + " returning with " + (stopResidue && usedResiduesLeft == 0));
			}
			// True only when the user asked to stop on running out and no residue in use remains.
			return stopResidue && usedResiduesLeft == 0;
		} else {
			Log.e(TAG, "Unable to check residues, new blueprint is null.");
			return false;
		}
	}

	/**
	 * Stores the fetched summary rows so setActivePage can print them again, and prints them at
	 * once when the rows table is present.
	 */
	private class SummaryFetchCallbacks extends CustomActivity.DefaultCallbacks {
		@Override
		public void post(Object o) {
			super.post(o);
			String xml = (String) o;
			ConstructionSessionSummaryXMLParser parser = new ConstructionSessionSummaryXMLParser();
			if (parser.tryParse(xml)) {
				summaryRows = parser.rows;
				printDetailedRows(parser.rows, true);
			}

		}
	}


}
