package com.norrinor.eu.virtualtycoon.models;

/**
 * Plain holder for one auction offer. Prices, bids and markup are kept as strings, while item
 * value and tier are doubles. Fields start empty, zero or false.
 */
public class AuctionOffer {
	/**
	 * The auction id.
	 */
	private String id = "";
	/**
	 * The class of the item.
	 */
	private long itemClass = 0;
	/**
	 * The avatar id of the owner/seller.
	 */
	private long owner = 0;
	/**
	 * The quantity available.
	 */
	private long quantity = 0;
	/**
	 * The name of the item.
	 */
	private String itemName = "";
	/**
	 * The time left.
	 */
	private String timeLeft = "";
	/**
	 * The time since the auction was created.
	 */
	private String timeSinceCreated = "";
	/**
	 * The current number of bids.
	 */
	private long numBids = 0;
	/**
	 * The value of the item.
	 */
	private double itemValue = 0;
	/**
	 * The start price of the auction.
	 */
	private String startPrice = "";
	/**
	 * The maximum bid.
	 */
	private String maxBid = "";
	/**
	 * The bid.
	 */
	private String bid = "";
	/**
	 * Additional maximum bid info.
	 */
	private String maxBidInfo = "";
	/**
	 * The Tier of the item.
	 */
	private double tier = 0;
	/**
	 * The buyout price of the auction.
	 */
	private String buyOutPrice = "";
	/**
	 * The seller of the item.
	 */
	private String seller = "";
	/**
	 * The markup of the item.
	 */
	private String markup = "";
	/**
	 * Date and time when the offer was posted.
	 */
	private String posted = "";
	/**
	 * Does the item use a custom color?
	 */
	private boolean isCustomColor = false;
	/**
	 * Does the item use a custom material?
	 */
	private boolean isCustomMaterial = false;
	/**
	 * Is the item enhanced?
	 */
	private boolean isEnhanced = false;
	/**
	 * Does the user own the item?
	 */
	private boolean isOwner = false;
	/**
	 * Is the user the leader?
	 */
	private boolean isLeader = false;

	public AuctionOffer() {
	}

	public long getItemClass() {
		return itemClass;
	}

	public void setItemClass(long itemClass) {
		this.itemClass = itemClass;
	}

	public String getStartPrice() {
		return startPrice;
	}

	public void setStartPrice(String startPrice) {
		this.startPrice = startPrice;
	}

	/**
	 * String id, unlike AuctionOrder's long id; Account.getAuctionOffer matches it with equals.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getOwner() {
		return owner;
	}

	public void setOwner(long owner) {
		this.owner = owner;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(String timeLeft) {
		this.timeLeft = timeLeft;
	}

	public String getTimeSinceCreated() {
		return timeSinceCreated;
	}

	public void setTimeSinceCreated(String timeSinceCreated) {
		this.timeSinceCreated = timeSinceCreated;
	}

	public long getNumBids() {
		return numBids;
	}

	public void setNumBids(long numBids) {
		this.numBids = numBids;
	}

	public double getItemValue() {
		return itemValue;
	}

	public void setItemValue(double itemValue) {
		this.itemValue = itemValue;
	}

	public String getBuyOutPrice() {
		return buyOutPrice;
	}

	public void setBuyOutPrice(String buyOutPrice) {
		this.buyOutPrice = buyOutPrice;
	}

	public void setIsCustomColor(boolean isCustomColor) {
		this.isCustomColor = isCustomColor;
	}

	public boolean getIsCustomColor() {
		return isCustomColor;
	}

	public void setIsCustomMaterial(boolean isCustomMaterial) {
		this.isCustomMaterial = isCustomMaterial;
	}

	public boolean getIsCustomMaterial() {
		return isCustomMaterial;
	}

	public void setIsEnhanced(boolean isEnhanced) {
		this.isEnhanced = isEnhanced;
	}

	public boolean getIsEnhanced() {
		return isEnhanced;
	}

	public void setIsOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	public boolean getIsOwner() {
		return isOwner;
	}

	public void setIsLeader(boolean isLeader) {
		this.isLeader = isLeader;
	}

	public boolean getIsLeader() {
		return isLeader;
	}

	public void setTier(double tier) {
		this.tier = tier;
	}

	public double getTier() {
		return tier;
	}

	/**
	 * Reads maxBidInfo, not maxBid.
	 */
	public String getMaxBidInfoString() {
		return maxBidInfo;
	}

	/**
	 * Writes maxBidInfo, not maxBid; setMaxBid writes maxBid.
	 */
	public void setMaxBidInfoString(String maxBidInfo) {
		this.maxBidInfo = maxBidInfo;
	}

	public void setSeller(String seller) {
		this.seller = seller;
	}

	public String getSeller() {
		return seller;
	}

	public void setMarkup(String markup) {
		this.markup = markup;
	}

	public String getMarkup() {
		return markup;
	}

	public void setPosted(String posted) {
		this.posted = posted;
	}

	public String getPosted() {
		return posted;
	}

	public String getMaxBid() {
		return maxBid;
	}

	public void setMaxBid(String maxBid) {
		this.maxBid = maxBid;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}
}
