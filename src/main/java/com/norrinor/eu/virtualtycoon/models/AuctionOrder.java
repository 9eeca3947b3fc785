package com.norrinor.eu.virtualtycoon.models;

public class AuctionOrder {
	/**
	 * The class of the item.
	 */
	private long itemClass = 0;
	/**
	 * The item name.
	 */
	private String itemName = "";
	/**
	 * Time left.
	 */
	private String timeLeft = "";
	/**
	 * The number of bids.
	 */
	private long numBids = 0;
	/**
	 * The value of the item.
	 */
	private double itemValue = 0;
	/**
	 * The start price.
	 */
	private double startPrice = 0;
	/**
	 * The order id.
	 */
	private long id = 0;
	/**
	 * The quantity.
	 */
	private int quantity = 0;
	/**
	 * The markup of the auction.
	 */
	private String markup = "";
	/**
	 * Is the user the owner?
	 */
	private boolean isOwner = false;

	/**
	 * Plain holder for one auction order. Fields start empty, zero or false.
	 */
	public AuctionOrder() {

	}

	public void setIsOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	public boolean getIsOwner() {
		return isOwner;
	}

	public void setMarkup(String markup) {
		this.markup = markup;
	}

	public String getMarkup() {
		return markup;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public long getId() {
		return id;
	}

	/**
	 * A long id, where AuctionOffer uses a string.
	 */
	public void setId(long orderId) {
		this.id = orderId;
	}

	public long getItemClass() {
		return itemClass;
	}

	public void setItemClass(long itemClass) {
		this.itemClass = itemClass;
	}

	/**
	 * A double here, while AuctionOffer keeps its start price as a string.
	 */
	public double getStartPrice() {
		return startPrice;
	}

	public void setStartPrice(double startPrice) {
		this.startPrice = startPrice;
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
}
