/*
 * Builds request URLs for a remote HTTP API and hands them to background fetchers, so every public
 * request method returns at once and results arrive through the AsyncCallbacks given at
 * construction. The constructor fixes the base URL, a shared HttpClient, and the session key and
 * account id read from Account. getBaseUrl stitches these into most requests. Single requests go
 * through sendMessage to an AsyncFetcher, while string-table requests are wrapped in ParseThis
 * objects and sent as one batch through sendMessages to an AsyncFetcherParser. Both senders first
 * check for an active network and show a toast instead of sending when there is none.
 */
package com.norrinor.eu.virtualtycoon.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.communication.parser.StringTableXMLParser;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.database.StringTable;
import com.norrinor.eu.virtualtycoon.utils.Config;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.client.HttpClient;

public class ConnectionHandler
{
	private Context context;
	/**
	 * The session key and account id are copied from Account once, in the constructor, so a
	 * handler keeps whatever values Account held when it was built. Build a new handler to pick up
	 * a changed session.
	 */
	private String sKey;
	private String aid;
	private HttpClient client;

	private String apiUrl;
	private AsyncCallbacks callbacks;
	public final String TAG = this.getClass().getSimpleName();

	/**
	 * The developer id and protocol version are sent only with the login request, as developer_id
	 * and protocol_version.
	 */
	private String devKey = "YOUR_DEVELOPER_ID";
	private String protocolVersion = "1.0";

	public ConnectionHandler(Context context, AsyncCallbacks callbacks)
	{
		// A non-empty "host" preference overrides the configured API URL. An empty or absent one
		// falls back to Config.getApiUrl().
		SharedPreferences settings = context.getSharedPreferences("com.norrinor.entropiamobile.settings", Context.MODE_PRIVATE);
		String host = settings.getString("host", "");

		if (!host.equals(""))
		{
			this.apiUrl = host;
		}
		else
		{
			this.apiUrl = Config.getApiUrl();
		}

		// Each handler gets one client, built for the configured port, and every fetcher it starts
		// shares that client.
		this.client = MyHttpClient.getHttpClient(Config.getPort());

		this.context = context;
		this.callbacks = callbacks;
		Account acc = Account.getInstance(this.context);
		this.sKey = acc.getsKey();
		this.aid = acc.getAid();
	}

	/**
	 * Values are appended raw. For example, apiUrl "base" and function "ping" give
	 * "base/ping?skey=K&aid=A". Callers add further parameters that start with "&".
	 */
	public String getBaseUrl(String function)
	{
		return this.apiUrl + "/" + function + "?skey=" + this.sKey + "&aid=" + this.aid;
	}

	public void ping()
	{
		sendMessage(this.getBaseUrl("ping"));
	}

	/**
	 * Each named table becomes one getStringTable request, and all of them go out as a single
	 * batch. A null or empty argument list sends nothing.
	 */
	public void updateStringTables(String... updateslist)
	{
		if (updateslist == null || updateslist.length == 0)
		{
			return;
		}
		else
		{
			ParseThis[] parsethis = new ParseThis[updateslist.length];

			for (int i = 0; i < updateslist.length; i++)
			{
				String table = updateslist[i];

				// A null entry leaves its array slot null rather than shrinking the array, so the
				// batch passed on keeps the same length as updateslist.
				if (table == null)
				{
					Log.e(TAG, "Found null table in updateslist, ignoring");
					continue;
				}

				// Each request gets its own parser and a StringTable bound to that table name, so
				// a response is handled for the table it was asked for.
				parsethis[i] = new ParseThis(getBaseUrl("getStringTable") + "&table=" + table, new StringTableXMLParser(), new StringTable(
						context, table));
			}

			sendMessages(parsethis);
		}
	}

	/**
	 * The map goes from table name to checksum. Each pair becomes one checkStringTable request
	 * that carries the value as chksum and the key as table.
	 */
	public void checkStringTables(Hashtable<String, String> tables)
	{
		Log.d(TAG, "Checking " + (tables == null ? 0 : tables.size()) + " string tables.");

		if (tables == null || tables.isEmpty())
			return;

		// The array is sized to the map and filled in enumeration order through i. Every slot is
		// filled, because every key yields one element.
		ParseThis[] parsethis = new ParseThis[tables.size()];
		int i = 0;
		for (Enumeration<String> keys = tables.keys(); keys.hasMoreElements();)
		{
			String table = keys.nextElement();

			parsethis[i++] = new ParseThis(getBaseUrl("checkStringTable") + "&chksum=" + tables.get(table) + "&table=" + table,
					new StringTableXMLParser(), new StringTable(context, table));
		}

		sendMessages(parsethis);
	}

	/*
	 * User Account Information related functions
	 */

	public void getSkills(int pos, int count, String filter_text, int filter_cat, String sort)
	{
		// filter_text is trimmed and then URI-encoded, so it must be non-null. A null sort is sent
		// as an empty sort parameter rather than the text "null".
		sendMessage(getBaseUrl("getSkills") + "&pos=" + pos + "&count=" + count + "&filter_text=" + Uri.encode(filter_text.trim())
				+ "&filter_cat=" + filter_cat + "&sort=" + Uri.encode(sort == null ? "" : sort));
	}

	public void getProfessions(int pos, int count, String filter_text, int filter_cat, String sort)
	{
		// This uses the same paging, filter and sort rules as getSkills, against getProfessions.
		sendMessage(getBaseUrl("getProfessions") + "&pos=" + pos + "&count=" + count + "&filter_text=" + Uri.encode(filter_text.trim())
				+ "&filter_cat=" + filter_cat + "&sort=" + Uri.encode(sort == null ? "" : sort));
	}

	public void getMarketGraph(long itemClass, int tier, int period)
	{
		sendMessage(getBaseUrl("getMarketValueGraph") + "&class=" + itemClass + "&tier=" + tier + "&period=" + period);
	}

	public void getAccountBalance()
	{
		sendMessage(getBaseUrl("getAccountBalance"));
	}

	public void getMarketValues(long itemclass, int tier)
	{
		sendMessage(getBaseUrl("getMarketValues") + "&class=" + itemclass + "&tier=" + tier);
	}

	/*
	 * Account functions (logging in, getting config, etc)
	 */
	public void logIn(String username, String password, String deviceUID, int width, int height)
	{
		// Usernames without an '@' are hashed together with the password as user:pass
		String hashableString;

		// For example, user "a@b" with password "pw" hashes just "pw", while user "bob" hashes
		// "bob:pw".
		if (username.indexOf('@') != -1)
		{
			hashableString = password;
		}
		else
		{
			hashableString = username + ":" + password;
		}

		// Login is built on apiUrl directly rather than getBaseUrl, so it carries no skey or aid.
		// Only the SHA-512 hex of the hashable string goes in the URL, never the plain password.
		sendMessage(apiUrl + "/login?user=" + Uri.encode(username.trim()) + "&pass=" + sha512(hashableString) + "&developer_id=" + devKey
				+ "&protocol_version=" + protocolVersion + "&phone_id=" + Uri.encode(deviceUID) + "&w=" + width + "&h=" + height);
	}

	public void logInSecure1(String username, String password, String otc1)
	{
		sendMessage(getBaseUrl("loginSecure") + "&otc1=" + Uri.encode(otc1.trim()));
	}

	public void logInSecure2(String username, String password, String otc1, String otc2)
	{
		// This is the same loginSecure call as logInSecure1, with a second trimmed and encoded
		// code sent as otc2.
		sendMessage(getBaseUrl("loginSecure") + "&otc1=" + Uri.encode(otc1.trim()) + "&otc2=" + Uri.encode(otc2.trim()));
	}

	public void logout()
	{
		sendMessage(getBaseUrl("logout"));
	}

	public void getStorageItems(int position, int itemcount, String filtertext, int filtercategory, String sortby)
	{
		// filtertext must be non-null because it is trimmed. A null sortby becomes an empty sort
		// parameter.
		sendMessage(getBaseUrl("getInventory") + "&pos=" + position + "&count=" + itemcount + "&filter_text=" + Uri.encode(filtertext.trim())
				+ "&filter_cat=" + filtercategory + "&sort=" + Uri.encode(sortby == null ? "" : sortby));
	}

	public void getHOFMessages(String filter)
	{
		// A null or empty filter leaves out the time parameter altogether instead of sending an
		// empty one.
		sendMessage(getBaseUrl("getHofMessages") + (filter != null && !filter.equals("") ? "&time=" + Uri.encode(filter) : ""));
	}

	public void getConfig()
	{
		sendMessage(getBaseUrl("getConfig"));
	}

	public void updateConfig(boolean settingsNotifyRares, boolean settingsNotifyMyOffers, String settingsDefaultFilter, String gcmID)
	{
		// The two flags are sent as "1" or "0". settingsDefaultFilter is trimmed, so it must be
		// non-null. gcmID is optional and is added only when non-empty.
		sendMessage(getBaseUrl("updateConfig") + "&push_notification=" + (settingsNotifyRares ? "1" : "0") + "&push_notification_auction="
				+ (settingsNotifyMyOffers ? "1" : "0") + "&hof_message_min_ped_value=" + settingsDefaultFilter.trim()
				+ (gcmID != null && !gcmID.equals("") ? "&push_notification_id=" + Uri.encode(gcmID) : ""));
	}

	/*
	 * Inventory related functions
	 */

	// Items, blue prints
	public void getItemInfo(String id, boolean enhancer_stats, boolean attachment_stats, String rootItem)
	{
		// rootItem is reused to hold the finished parameter text, or an empty string when no root
		// item was given.
		rootItem = rootItem != null && !rootItem.equals("") ? "&root_item=" + rootItem : "";

		sendMessage(getBaseUrl("getItemInfo") + "&item=" + id + "&enhancers=" + (enhancer_stats ? "1" : "0") + "&attachments="
				+ (attachment_stats ? "1" : "0") + rootItem);
	}

	public void getItemClassinfo(String itemClass)
	{
		sendMessage(getBaseUrl("getItemClassInfo") + "&class=" + itemClass);
	}

	// Auctions

	public void auctionGetAllOffers(int position, int count, String sortby, String planet, String filterText, int filterCategory,
			String filterBuyout, String filterGender, String filterLimited)
	{
		// Only sort and filterText are encoded. planet and the buyout, gender and limited filters
		// are appended exactly as passed.
		sendMessage(getBaseUrl("auction.getOffers") + "&pos=" + position + "&count=" + count + "&sort=" + Uri.encode(sortby == null ? "" : sortby)
				+ "&planet=" + planet + "&filter_text=" + Uri.encode(filterText) + "&filter_cat=" + filterCategory + "&filter_buyout="
				+ filterBuyout + "&filter_gender=" + filterGender + "&filter_limited=" + filterLimited);
	}

	public void auctionGetMyOffers(int position, int count, String sortby, String planet, String filterText, int filterCategory,
			String filterBuyout, String filterGender, String filterLimited)
	{
		// The parameters are the same as auctionGetAllOffers, against the caller's own offers.
		sendMessage(getBaseUrl("auction.getMyOffers") + "&pos=" + position + "&count=" + count + "&sort=" + Uri.encode(sortby == null ? "" : sortby)
				+ "&planet=" + planet + "&filter_text=" + Uri.encode(filterText) + "&filter_cat=" + filterCategory + "&filter_buyout="
				+ filterBuyout + "&filter_gender=" + filterGender + "&filter_limited=" + filterLimited);
	}

	public void auctionGetOfferInfo(String id, String planet)
	{
		sendMessage(getBaseUrl("auction.getOfferInfo") + "&id=" + id + "&planet=" + planet);
	}

	public void auctionRemoveOrder(long id, String planet)
	{
		sendMessage(getBaseUrl("auction.removeOrder") + "&id=" + id + "&planet=" + planet);
	}

	public void auctionGetMyBids(int position, int count, String sortby, String planet)
	{
		sendMessage(getBaseUrl("auction.getMyBids") + "&pos=" + position + "&count=" + count + "&sort=" + Uri.encode(sortby == null ? "" : sortby)
				+ "&planet=" + planet);
	}

	public void auctionGetWon(int position, int count, String sortby, String planet)
	{
		sendMessage(getBaseUrl("auction.getWon") + "&pos=" + position + "&count=" + count + "&sort=" + Uri.encode(sortby == null ? "" : sortby)
				+ "&planet=" + planet);
	}

	public void auctionBidItem(String id, double bid, String planet)
	{
		// The bid is written through double-to-string with a "PED" suffix. For example, 12.5 gives
		// "&price=12.5PED".
		sendMessage(getBaseUrl("auction.placeBid") + "&id=" + id + "&price=" + bid + "PED" + "&planet=" + planet);
	}

	public void auctionRetrieveItem(String id, String planet)
	{
		sendMessage(getBaseUrl("auction.retrieveWonItem") + "&id=" + id + "&planet=" + planet);
	}

	public void auctionCreateOffer(int price, int buyout, int days, String id)
	{
		// Prices are whole numbers here. For example, price 10 and buyout 25 give
		// "&price=10PED&buyout=25PED".
		sendMessage(getBaseUrl("auction.createOffer") + "&price=" + price + "PED" + "&buyout=" + buyout + "PED" + "&days=" + days + "&item=" + id);
	}

	public void auctionGetAllOrders(int position, int count, String filtertext, int filtercategory, String filterBuyout, String filterGender,
			String filterLimited, String planet, String sort)
	{
		// sort may be null, but filtertext is encoded without trimming, unlike the trimmed
		// filter_text of the inventory and skill lists.
		sendMessage(getBaseUrl("auction.getOrders") + "&pos=" + position + "&count=" + count + "&filter_gender=" + filterGender + "&filter_limited="
				+ filterLimited + "&filter_text=" + Uri.encode(filtertext) + "&filter_cat=" + filtercategory + "&planet=" + planet + "&sort="
				+ Uri.encode(sort == null ? "" : sort));
	}

	public void auctionGetOrderableItems(int position, int count, String filter_text, int filter_cat)
	{
		// filter_text must be non-null because it is trimmed. This list takes no sort parameter.
		sendMessage(getBaseUrl("auction.getOrderableItems") + "&pos=" + position + "&count=" + count + "&filter_text=" + Uri.encode(filter_text.trim()) + "&filter_cat="
				+ filter_cat);
	}

	public void auctionGetMyOrders(int position, int count, String filtertext, int filtercategory, String filterBuyout, String filterGender,
			String filterLimited, String planet, String sort)
	{
		sendMessage(getBaseUrl("auction.getMyOrders") + "&pos=" + position + "&count=" + count + "&filter_gender=" + filterGender + "&filter_limited="
				+ filterLimited + "&filter_text=" + Uri.encode(filtertext) + "&filter_cat=" + filtercategory + "&planet=" + planet + "&sort="
				+ Uri.encode(sort == null ? "" : sort));
	}

	public void auctionPlaceOrder(int quantity, long class_id, int days, String markup)
	{
		// markup is a preformatted string appended as given, while quantity and days are plain
		// integers.
		sendMessage(getBaseUrl("auction.createOrder") + "&quantity=" + quantity + "&class=" + class_id + "&days=" + days + "&markup=" + markup);
	}

	public void auctionRemoveOffer(String id, String planet)
	{
		sendMessage(getBaseUrl("auction.removeOffer") + "&id=" + id + "&planet=" + planet);
	}

	public void auctionPrepareOffer(String id)
	{
		sendMessage(getBaseUrl("auction.prepareOffer") + "&item=" + id);
	}

	public void auctionGetOfferValues(String id, String price, String buyout)
	{
		// price and buyout arrive as strings and receive the same "PED" suffix as
		// auctionCreateOffer.
		sendMessage(getBaseUrl("auction.getOfferValues") + "&item=" + id + "&price=" + price + "PED" + "&buyout=" + buyout + "PED");
	}

	public void auctionUpdateOrder(long class_id, String markup, int quantity, int days)
	{
		sendMessage(getBaseUrl("auction.updateOrder") + "&class=" + class_id + "&markup=" + markup + "&quantity=" + quantity + "&days=" + days);
	}

	public void auctionBeginOrder(long class_id)
	{
		sendMessage(getBaseUrl("auction.beginOrder") + "&class=" + class_id);
	}

	// Various
	public void getWebUrl(String page)
	{
		// This is built on apiUrl directly, so, like login, it sends no skey or aid.
		sendMessage(apiUrl + "/getWebURL?page=" + page);
	}

	public void getBankUrl()
	{
		sendMessage(getBaseUrl("getBankURL"));
	}

	// Item functions

	public void sellItem(String itemId)
	{
		sendMessage(getBaseUrl("item.sell") + "&item=" + itemId);
	}

	public void detachAll(String itemId)
	{
		sendMessage(getBaseUrl("item.detachAll") + "&item=" + itemId);
	}

	public void itemDetachAttachment(String attachmentid)
	{
		sendMessage(getBaseUrl("item.detachAttachment") + "&item=" + attachmentid);
	}

	public void itemDetachEnhancer(String enhancerId, String parentId)
	{
		sendMessage(getBaseUrl("item.detachEnhancer") + "&item=" + enhancerId + "&parent_item=" + parentId);
	}

	// Construction, blue prints

	public void getAllBPs(int position, int count, String filter_text, int filter_cat, int filter_ing_cid, int filter_res_cid, String filter_bp_lim,
			String filter_res_lim, String sort)
	{
		// filter_text must be non-null. The two limit filters are appended unencoded, and a null
		// sort becomes empty.
		sendMessage(getBaseUrl("construction.getAllBPs") + "&pos=" + position + "&count=" + count + "&filter_text=" + Uri.encode(filter_text.trim()) + "&filter_cat="
				+ filter_cat + "&filter_ing_cid=" + filter_ing_cid + "&filter_res_cid=" + filter_res_cid + "&filter_bp_lim=" + filter_bp_lim
				+ "&filter_res_lim=" + filter_res_lim + "&sort=" + Uri.encode(sort == null ? "" : sort));
	}

	public void getBPInfo(String id)
	{
		sendMessage(getBaseUrl("construction.getBPInfo") + "&bp_id=" + id);
	}

	public void constructionPrepare()
	{
		sendMessage(getBaseUrl("construction.prepare"));
	}

	public void constructionConstruct(String id, String gender, String calculated_qual, String calculated_weights, boolean sellIfCondLimReached,
			String sellIfCondLimReachedText)
	{
		// Only residue_list is encoded. auto_sell is sent as "1" or "0", and the sell condition
		// limit text follows as given.
		sendMessage(getBaseUrl("construction.construct") + "&bp_id=" + id + "&gender=" + gender + "&quality=" + calculated_qual + "&residue_list="
				+ Uri.encode(calculated_weights) + "&auto_sell=" + (sellIfCondLimReached ? "1" : "0") + "&sell_condition_limit="
				+ sellIfCondLimReachedText);
	}

	public void constructionGetBPSessionSummary(String bpCid)
	{
		sendMessage(getBaseUrl("construction.getBPSessionSummary") + "&bp_cid=" + bpCid);
	}

	public void constructionGetBPSessionAttempts(int position, int count, String blueprintId, String sort)
	{
		// blueprintId is sent as bp_cid, and a null sort becomes an empty parameter.
		sendMessage(getBaseUrl("construction.getBPSessionAttempts") + "&pos=" + position + "&count=" + count + "&bp_cid=" + blueprintId + "&sort="
				+ Uri.encode(sort == null ? "" : sort));
	}

	// Misc

	public void getConstants()
	{
		sendMessage(getBaseUrl("auction.getConstants"));
	}

	// Notifications

	public void testNotification()
	{
		sendMessage(getBaseUrl("testNotification"));
	}

	public void getNotifications()
	{
		sendMessage(getBaseUrl("getNotifications"));
	}

	public void getNotification(String id)
	{
		Log.d(TAG, "getNotification&id=" + id);
		sendMessage(getBaseUrl("getNotification") + "&id=" + id);
	}

	public void markNotificationAsRead(String id)
	{
		sendMessage(getBaseUrl("markNotificationAsRead") + "&id=" + id);
	}

	// Communication functions

	public void sendMessage(String url)
	{

		// Without an active network the request is dropped, not queued. The user sees a toast, and
		// this call hands nothing to the callbacks.
		if (!networkIsAvailable())
		{
			String message = context.getResources().getString(R.string.error_connection);

			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
		else
		{
			// Each call creates its own fetcher, which shares this handler's client and callbacks.
			AsyncFetcher fetcher = new AsyncFetcher(context, client, callbacks);
			fetcher.execute(url);
		}
	}

	public void sendMessages(ParseThis... parsethis)
	{
		Log.d(TAG, "Sending requests for " + parsethis.length + " things.");
		// This network check and toast work as in sendMessage, but the request is the whole
		// ParseThis batch.
		if (!networkIsAvailable())
		{
			String message = context.getResources().getString(R.string.error_connection);

			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
		else
		{
			AsyncFetcherParser fetcher = new AsyncFetcherParser(context, client, callbacks);
			// The whole batch goes to one fetcher-parser in a single execute call.
			fetcher.execute(parsethis);
		}
	}

	/**
	 * The result is the lowercase hex SHA-512 of the string's bytes in the platform default
	 * charset, always 128 characters, two per digest byte.
	 */
	private String sha512(String string)
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA-512");
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e(TAG, e.getMessage());
		}
		md.update(string.getBytes());
		byte byteData[] = md.digest();

		// Convert the byte to hex format
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++)
		{
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, which
			// keeps the zero pad. For example, byte 0x0a becomes 0x10a, then "10a", then "0a".
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString();
	}

	private boolean networkIsAvailable()
	{
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connManager.getActiveNetworkInfo();

		// Any non-null active network counts as available, and its connection state is not
		// consulted.
		return nInfo != null;
	}

}
