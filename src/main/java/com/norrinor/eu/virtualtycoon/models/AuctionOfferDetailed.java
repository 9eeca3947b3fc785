/*
 * Carries the details of one auction offer, together with its bids as a list of the inner Bid
 * rows. Each field is set and read on its own, and no field depends on another. Only setValue
 * converts its input, parsing text into a double; the prices stay as the text they were given.
 */
package com.norrinor.eu.virtualtycoon.models;

import java.util.ArrayList;

/**
 * Plain holder for one auction offer with its bids, as auction.getOfferInfo gives it. Prices are
 * kept as strings ("" when there is none), the item value as a double. Fields start empty, zero or
 * false.
 */
public class AuctionOfferDetailed {
	private String itemClass = "";
	private String itemId = "";
	private String name = "";
	private String seller = "";
	private String quantity = "";
	private String posted = "";
	private String openingBid = "";
	private String currentBid = "";
	private String buyoutBid = "";
	private double value = 0;
	private String timeLeft = "";
	private boolean owner = false;
	private boolean leader = false;
	private String minBid = "";
	private String maxBid = "";
	/**
	 * Starts as an empty list, so getBidList never returns null unless setBidList has been given
	 * null.
	 */
	private ArrayList<Bid> bidList = new ArrayList<Bid>();

	/**
	 * One row of the bidder table.
	 */
	public class Bid {
		/**
		 * Bid is an inner class, so creating one needs an enclosing offer instance; its fields
		 * start empty, so a Bid that is never filled returns "" rather than null.
		 */
		private String name = "";
		private String price = "";
		private String elapsedTime = "";

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public String getElapsedTime() {
			return elapsedTime;
		}

		public void setElapsedTime(String elapsedTime) {
			this.elapsedTime = elapsedTime;
		}
	}

	public String getItemClass() {
		return itemClass;
	}

	public void setItemClass(String itemClass) {
		this.itemClass = itemClass;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSeller() {
		return seller;
	}

	public void setSeller(String seller) {
		this.seller = seller;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getPosted() {
		return posted;
	}

	public void setPosted(String posted) {
		this.posted = posted;
	}

	public String getOpeningBid() {
		return openingBid;
	}

	public void setOpeningBid(String openingBid) {
		this.openingBid = openingBid;
	}

	public String getCurrentBid() {
		return currentBid;
	}

	public void setCurrentBid(String currentBid) {
		this.currentBid = currentBid;
	}

	public String getBuyoutBid() {
		return buyoutBid;
	}

	public void setBuyoutBid(String buyoutBid) {
		this.buyoutBid = buyoutBid;
	}

	public double getValue() {
		return value;
	}
	/**
	 * Parses the value's text; an unparsable text counts as 0.
	 */
	public void setValue(String value) {
		// The text is trimmed first, so " 10.94 " stores 10.94, while "abc" or "" stores 0; the
		// argument must not be null, since trim would throw outside the catch.
		try {
			this.value = Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			this.value = 0;
		}
	}
	public String getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(String timeLeft) {
		this.timeLeft = timeLeft;
	}

	public boolean isOwner() {
		return owner;
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}

	public boolean isLeader() {
		return leader;
	}

	public void setLeader(boolean leader) {
		this.leader = leader;
	}

	public String getMinBid() {
		return minBid;
	}

	public void setMinBid(String minBid) {
		this.minBid = minBid;
	}

	public String getMaxBid() {
		return maxBid;
	}

	public void setMaxBid(String maxBid) {
		this.maxBid = maxBid;
	}

	/**
	 * Returns the held list itself, so adding to it changes this offer's bids.
	 */
	public ArrayList<Bid> getBidList() {
		return bidList;
	}

	/**
	 * Keeps the caller's list, not a copy, so later changes to that list show up here.
	 */
	public void setBidList(ArrayList<Bid> bidList) {
		this.bidList = bidList;
	}
}
