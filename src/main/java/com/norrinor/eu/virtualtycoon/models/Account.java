/*
 * Keeps one shared account object per process: getInstance builds it on first use, and the
 * constructor restores aid, session key, username and planet from preferences before any getter
 * runs. Session setters write through to preferences at once, so each field and its stored value
 * stay in step; login copies a parsed response through those setters and logout blanks them.
 * Cached lists come back as empty lists after being set to null, and the seven string tables are
 * loaded together from StringTable on first access to any of them.
 */
package com.norrinor.eu.virtualtycoon.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.norrinor.eu.virtualtycoon.communication.parser.LoginXMLParser;
import com.norrinor.eu.virtualtycoon.models.database.StringTable;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Process-wide holder of the signed-in account, its cached lists and string tables. Its own keys
 * ("username", "sKey", "aid", "avatarName", "balance", "planet") live in the
 * "com.norrinor.entropiamobile" preferences file, not in any of the files named by the constants.
 */
public class Account {
	public final String TAG = this.getClass().getSimpleName();
	/**
	 * SharedPreferences id.
	 */
	public static final String SETTINGS = "com.norrinor.entropiamobile.settings";
	/**
	 * SharedPreferences id.
	 */
	public static final String ITEM_DETAILED_SETTINGS = "com.norrinor.entropiamobile.item_detailed";
	/**
	 * SharedPreferences id.
	 */
	public static final String PROFESSIONS_SETTINGS = "com.norrinor.entropiamobile.professions";
	/**
	 * SharedPreferences id.
	 */
	public static final String BLUEPRINT_SETTINGS = "com.norrinor.entropiamobile.blueprint";
	/**
	 * SharedPreferences id.
	 */
	public static final String AUCTION_SETTINGS = "com.norrinor.entropiamobile.auction";
	/**
	 * SharedPreferences id.
	 */
	public static final String AUCTION_ORDER_SETTINGS = "com.norrinor.entropiamobile.auction_order_settings";
	/**
	 * SharedPreferences id.
	 */
	public static final String AUCTION_OFFER_SETTINGS = "com.norrinor.entropiamobile.auction_offer_settings";
	/**
	 * SharedPreferences id.
	 */
	public static final String AUCTION_ORDERSELECT_SETTINGS = "com.norrinor.entropiamobile.auction_orderselect_settings";
	/**
	 * SharedPreferences id.
	 */
	public static final String STORAGE_VALUES = "com.norrinor.entropiamobile.storage_values";
	/**
	 * SharedPreferences id.
	 */
	public static final String AUCTION_OFFER_VALUES = "com.norrinor.entropiamobile.auction_offer_values";
	/**
	 * SharedPreferences id.
	 */
	public static final String AUCTION_ORDER_VALUES = "com.norrinor.entropiamobile.auction_order_values";
	/**
	 * SharedPreferences id.
	 */
	public static final String SKILL_VALUES = "com.norrinor.entropiamobile.skill_values";
	/**
	 * SharedPreferences id.
	 */
	public static final String PROFESSION_VALUES = "com.norrinor.entropiamobile.professions_values";
	/**
	 * SharedPreferences id.
	 */
	public static final String PLACEORDER_VALUES = "com.norrinor.entropiamobile.place_order";
	/**
	 * SharedPreferences id.
	 */
	public static final String CONSTRUCTION_ATTEMPTS_SETTINGS = "com.norrinor.entropiamobile.construction_attempts_values";
	/**
	 * SharedPreferences id.
	 */
	public static final String AUCTION_ORDER_MAX_DAYS = "com.norrinor.entropiamobile.max_order_days";
	/**
	 * SharedPreferences id.
	 */
	public static final String AUCTION_OFFER_MAX_DAYS = "com.norrinor.entropiamobile.max_offer_days";
	/**
	 * SharedPreferences id.
	 */
	public static final String AUCTION_ORDER_FEE = "com.norrinor.entropiamobile.order_fee";
	/**
	 * Created on the first getInstance call; the Context passed on later calls is ignored.
	 */
	private static Account acc = null;
	/**
	 * Preferences file holding the session keys, read by the getters' fallbacks and written by
	 * every session setter.
	 */
	private SharedPreferences prefs = null;
	/**
	 * The account username.
	 */
	private String username = "";
	/**
	 * The session key.
	 */
	private String sKey = "";
	/**
	 * The account id.
	 */
	private String aid = "";
	/**
	 * If the login has been completed.
	 */
	private boolean loggedIn = false;
	/**
	 * The avatars balance.
	 */
	private String balance = "";
	/**
	 * The avatars name.
	 */
	private String avatarName = "";
	/**
	 * The planet id that the avatar is on.
	 */
	private String planet = "";
	/**
	 * Up-to-date items strings <code>Hashtable</code>.
	 */
	private Hashtable<String, String> itemsStringTable = null;
	/**
	 * Up-to-date professions strings <code>Hashtable</code>.
	 */
	private Hashtable<String, String> professionStringTable = null;
	/**
	 * Up-to-date auction strings <code>Hashtable</code>.
	 */
	private Hashtable<String, String> auctionStringTable = null;
	/**
	 * Up-to-date skills strings <code>Hashtable</code>.
	 */
	private Hashtable<String, String> skillStringTable = null;
	/**
	 * Up-to-date strings for icon paths.
	 */
	private Hashtable<String, String> iconsStringTable = null;
	/**
	 * Up-to-date strings for any other strings.
	 */
	private Hashtable<String, String> miscStringTable = null;
	/**
	 * Up-to-date planet strings.
	 */
	private Hashtable<String, String> planetsStringTable = null;
	/**
	 * logout sets several of these lists to null; each list getter below replaces null with a new
	 * empty list, so callers of those getters never receive null.
	 */
	private ArrayList<Skill> skills = new ArrayList<Skill>();
	private ArrayList<Item> items = new ArrayList<Item>();
	private ArrayList<Profession> professions = new ArrayList<Profession>();
	private ArrayList<Blueprint> blueprints = new ArrayList<Blueprint>();
	private ArrayList<AuctionOffer> auctionOffers = new ArrayList<AuctionOffer>();
	private ArrayList<AuctionOrder> auctionOrders = new ArrayList<AuctionOrder>();
	/**
	 * Used to open the string-table store and, during logout, the settings file.
	 */
	private Context context;

	/**
	 * Private so instances come only from getInstance; because readPreferences runs here, a stored
	 * sKey and aid already make isLoggedIn true.
	 */
	private Account(Context c) {
		prefs = c.getSharedPreferences("com.norrinor.entropiamobile", Context.MODE_PRIVATE);
		context = c;

		readPreferences();
	}

	public static Account getInstance(Context c) {
		if (acc == null) {
			acc = new Account(c);
		}

		return acc;
	}

	/**
	 * Falls back to the stored username when the field is null or empty, without caching it in the
	 * field.
	 */
	public String getUsername() {
		if (username == null || username.equals("")) {
			return prefs.getString("username", "");
		}
		else {
			return username;
		}
	}

	public void setUsername(String username) {
		this.username = username;
		// commit writes synchronously, so the value is stored by the time this returns.
		prefs.edit().putString("username", username).commit();
	}

	public String getsKey() {
		return sKey;
	}

	public void setsKey(String sKey) {
		this.sKey = sKey;
		prefs.edit().putString("sKey", sKey).commit();
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
		prefs.edit().putString("aid", aid).commit();
	}

	/**
	 * True after setLoggedIn(true), or whenever both sKey and aid are non-empty, for example when
	 * they were restored from preferences at start-up and login was never called in this process.
	 */
	public boolean isLoggedIn() {
		return loggedIn || (!sKey.equals("") && !aid.equals(""));
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * Unlike getUsername, a stored balance is copied into the field, so later calls skip the
	 * preferences read.
	 */
	public String getBalance() {
		if (balance != null && !balance.equals("")) {
			return balance;
		}
		else {
			this.balance = prefs.getString("balance", "");
			return this.balance;
		}
	}

	public void setBalance(String balance) {
		this.balance = balance;
		prefs.edit().putString("balance", balance).commit();
	}

	/**
	 * The stored name is returned but not kept in the field.
	 */
	public String getAvatarName() {
		if (avatarName != null && avatarName != "") {
			return avatarName;
		}
		else {
			return prefs.getString("avatarName", "");
		}
	}

	public void setAvatarName(String name) {
		avatarName = name;
		prefs.edit().putString("avatarName", name).commit();
	}

	/**
	 * Defaults to "0" when neither the field nor preferences hold a planet, the same default
	 * readPreferences uses.
	 */
	public String getPlanet() {
		if (planet == null || planet.equals("")) {
			return prefs.getString("planet", "0");
		}
		else {
			return planet;
		}
	}

	public void setPlanet(String planet) {
		this.planet = planet;
		prefs.edit().putString("planet", planet).commit();
	}

	/**
	 * Each setter commits on its own, so preferences receive five separate writes; the loggedIn
	 * flag is held only in memory, and username is left unchanged.
	 */
	public void login(LoginXMLParser parser, boolean loggedIn) {
		setsKey(parser.sKey);
		Log.d(TAG, "sKey has been updated");

		setAid(parser.aid);
		Log.d(TAG, "aid is now " + parser.aid);

		setAvatarName(parser.avatarName);
		Log.d(TAG, "avatarName is now " + parser.avatarName);

		setBalance(parser.balance);
		Log.d(TAG, "balance is now " + parser.balance);

		setPlanet(parser.planet);
		Log.d(TAG, "planet is now " + parser.planet);

		setLoggedIn(loggedIn);
	}

	/**
	 * Username and planet survive logout, so getUsername and getPlanet keep returning them;
	 * auction lists and string tables are also left as they are.
	 */
	public void logout() {
		setsKey("");
		setAid("");
		setAvatarName("");
		setBalance("");
		setLoggedIn(false);
		setItems(null);
		setProfessions(null);
		setSkills(null);
		setBlueprints(null);

		// This local prefs shadows the field and opens the same file; the four keys were already
		// blanked by the setters above and are written again here in one commit.
		SharedPreferences prefs = context.getSharedPreferences("com.norrinor.entropiamobile", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putString("sKey", "");
		prefsEdit.putString("aid", "");
		prefsEdit.putString("avatarName", "");
		prefsEdit.putString("balance", "");
		prefsEdit.commit();

		// Also blanks the "host" entry in the SETTINGS file.
		prefs = context.getSharedPreferences(Account.SETTINGS, Context.MODE_PRIVATE);
		prefsEdit = prefs.edit();
		prefsEdit.putString("host", "");
		prefsEdit.commit();
	}

	/**
	 * Each setter writes back the value just read, so a missing username is stored as "" and a
	 * missing planet as "0"; avatarName and balance are not loaded here, and their getters read
	 * them on demand.
	 */
	private void readPreferences() {
		setAid(prefs.getString("aid", ""));
		setsKey(prefs.getString("sKey", ""));
		setUsername(prefs.getString("username", ""));
		setPlanet(prefs.getString("planet", "0"));
	}

	public ArrayList<Skill> getSkills() {
		if (skills == null) {
			skills = new ArrayList<Skill>();
		}

		return skills;
	}

	/**
	 * Calling getSkills() in the loop condition turns a null list into an empty one before the
	 * skills field is indexed; the first id match is returned, otherwise null.
	 */
	public Skill getSkill(long id) {
		for (int i = 0; i < getSkills().size(); i++) {
			if (skills.get(i).getId() == id) {
				return skills.get(i);
			}
		}

		return null;
	}

	public void setSkills(ArrayList<Skill> skills) {
		this.skills = skills;
	}

	public ArrayList<Item> getItems() {
		if (items == null) {
			items = new ArrayList<Item>();
		}

		return items;
	}

	/**
	 * Null entries are skipped; null is returned when the list is null or no id matches.
	 */
	public Item getItem(String itemId) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) != null && items.get(i).getId().equals(itemId)) {
					return items.get(i);
				}
			}

			return null;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the first item whose item class equals itemClass, or null.
	 */
	public Item getItem(long itemClass) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getItemClass() == itemClass) {
					return items.get(i);
				}
			}

			return null;
		}
		else {
			return null;
		}
	}

	public void setItems(ArrayList<Item> items) {
		this.items = items;
	}

	public ArrayList<Profession> getProfessions() {
		if (professions == null) {
			professions = new ArrayList<Profession>();
		}

		return professions;
	}

	/**
	 * Same pattern as getSkill: getProfessions() guards against a null list before the field is
	 * indexed.
	 */
	public Profession getProfession(long id) {
		for (int i = 0; i < getProfessions().size(); i++) {
			if (professions.get(i).getId() == id) {
				return professions.get(i);
			}
		}

		return null;
	}

	public void setProfessions(ArrayList<Profession> professions) {
		this.professions = professions;
	}

	public ArrayList<Blueprint> getBlueprints() {
		if (blueprints == null) {
			blueprints = new ArrayList<Blueprint>();
		}

		return blueprints;
	}

	public Blueprint getBlueprint(String id) {
		for (int i = 0; i < getBlueprints().size(); i++) {
			if (blueprints.get(i).getId().equals(id)) {
				return blueprints.get(i);
			}
		}

		return null;
	}

	public void setBlueprints(ArrayList<Blueprint> blueprints) {
		this.blueprints = blueprints;
	}

	public ArrayList<AuctionOffer> getAuctionOffers() {
		if (auctionOffers == null) {
			auctionOffers = new ArrayList<AuctionOffer>();
		}

		return auctionOffers;
	}

	/**
	 * Reads the auctionOffers field directly rather than through getAuctionOffers, returning the
	 * first offer whose id equals id, else null.
	 */
	public AuctionOffer getAuctionOffer(String id) {
		for (int i = 0; i < auctionOffers.size(); i++) {
			if (auctionOffers.get(i).getId().equals(id)) {
				return auctionOffers.get(i);
			}
		}
		return null;
	}

	public void setAuctionOffers(ArrayList<AuctionOffer> auctionOffers) {
		this.auctionOffers = auctionOffers;
	}

	public ArrayList<AuctionOrder> getAuctionOrders() {
		if (auctionOrders == null) {
			auctionOrders = new ArrayList<AuctionOrder>();
		}

		return auctionOrders;
	}

	public void setAuctionOrders(ArrayList<AuctionOrder> auctionOrders) {
		this.auctionOrders = auctionOrders;
	}

	/**
	 * Any string-table getter that finds its table null reloads all seven tables, replacing tables
	 * already set through the setters.
	 */
	public Hashtable<String, String> getItemsStringTable() {
		if (itemsStringTable == null) {
			updateStringTables();
		}

		return itemsStringTable;
	}

	public void setItemsStringTable(Hashtable<String, String> itemsStringTable) {
		this.itemsStringTable = itemsStringTable;
	}

	public Hashtable<String, String> getProfessionStringTable() {
		if (professionStringTable == null) {
			updateStringTables();
		}

		return professionStringTable;
	}

	public void setProfessionStringTable(Hashtable<String, String> professionStringTable) {
		this.professionStringTable = professionStringTable;
	}

	public Hashtable<String, String> getAuctionStringTable() {
		if (auctionStringTable == null) {
			updateStringTables();
		}

		return auctionStringTable;
	}

	public void setAuctionStringTable(Hashtable<String, String> auctionStringTable) {
		this.auctionStringTable = auctionStringTable;
	}

	public Hashtable<String, String> getSkillStringTable() {
		if (skillStringTable == null) {
			updateStringTables();
		}

		return skillStringTable;
	}

	public void setSkillStringTable(Hashtable<String, String> skillStringTable) {
		this.skillStringTable = skillStringTable;
	}

	public Hashtable<String, String> getIconsStringTable() {
		if (iconsStringTable == null) {
			updateStringTables();
		}

		return iconsStringTable;
	}

	/**
	 * Returns null when the key has no entry, and a null key makes Hashtable.get throw
	 * NullPointerException.
	 */
	public String getIconUrl(String key) {
		return getIconsStringTable().get(key);
	}

	/**
	 * Stores the icon's URI under key in the "icons" table; only when that update reports success
	 * is the whole table reread into memory for getIconUrl.
	 */
	public void downloadedIcon(Uri iconUrl, String key) {
		StringTable st = new StringTable(context, "icons");
		if (st.updateAllStrings(iconUrl.toString(), key)) {
			setIconsStringTable(st.getAllStrings());
		}
	}

	public void setIconsStringTable(Hashtable<String, String> iconsStringTable) {
		this.iconsStringTable = iconsStringTable;
	}

	public Hashtable<String, String> getMiscStringTable() {
		if (miscStringTable == null) {
			updateStringTables();
		}

		return miscStringTable;
	}

	public void setMiscStringTable(Hashtable<String, String> miscStringTable) {
		this.miscStringTable = miscStringTable;
	}

	public Hashtable<String, String> getPlanetsStringTable() {
		if (planetsStringTable == null) {
			updateStringTables();
		}

		return planetsStringTable;
	}

	public void setPlanetsStringTable(Hashtable<String, String> planetsStringTable) {
		this.planetsStringTable = planetsStringTable;
	}

	/**
	 * One StringTable is reused by switching its table field before each getAllStrings call, so
	 * the empty name given to the constructor is never read.
	 */
	public void updateStringTables() {
		StringTable strings = new StringTable(context, "");

		strings.table = "items";
		setItemsStringTable(strings.getAllStrings());

		strings.table = "auction";
		setAuctionStringTable(strings.getAllStrings());

		strings.table = "profession";
		setProfessionStringTable(strings.getAllStrings());

		strings.table = "skill";
		setSkillStringTable(strings.getAllStrings());

		strings.table = "icons";
		setIconsStringTable(strings.getAllStrings());

		strings.table = "misc";
		setMiscStringTable(strings.getAllStrings());

		strings.table = "planets";
		setPlanetsStringTable(strings.getAllStrings());
	}
}
