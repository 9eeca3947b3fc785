/*
 * Describes an item: scalar fields for identity, amount, condition and images, plus Row lists for
 * basic, detailed and descriptive info and Attachment lists for enhancers and attachments. The
 * constructor gives every field a non-null default, and merge copies the detail fields of another
 * item onto this one. Item and its inner classes implement Serializable. Row and Attachment are
 * non-static inner classes, so each holds a hidden reference to its enclosing Item, which gets
 * serialized along with it.
 */
package com.norrinor.eu.virtualtycoon.models;

import com.norrinor.eu.virtualtycoon.utils.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class Item implements Serializable{

	
	/**
	 * Fixed stream version. Changing it makes items serialized with the old value fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Instance field taken from the runtime class, so a subclass logs under its own simple name.
	 * It is not transient, so it is written out with each serialized item.
	 */
	private final String TAG = getClass().getSimpleName();
	
	private String id;
	private String name;
	private double value;
	private long quantity;
	private double condition;
	private String flags;
	private long itemClass;
	private String context;

	private int icon;
	private String smallImage;
	private String largeImage;
	private boolean marketValue;


	private boolean enhanceable;
	private boolean hasAttachmentSockets;
	
	private int enhancersUnlockCount;

	private ArrayList<Row> basicInfo;
	private ArrayList<Row> detailedInfo;
	private ArrayList<Row> description;

	private ArrayList<Attachment> enhancers;

	private ArrayList<Attachment> attachments;


	public Item()
	{
		// Every list starts empty and every string starts as "", so a fresh item can be read
		// without null checks until a setter stores null.
		basicInfo = new ArrayList<Row>();
		detailedInfo = new ArrayList<Row>();
		description = new ArrayList<Row>();
		enhancers = new ArrayList<Attachment>();
		attachments = new ArrayList<Attachment>();
		id = "";
		name = "";
		value = 0.0;
		quantity = 0L;
		condition = 0.0;
		flags = "";
		itemClass = 0L;
		context = "";
		icon = 0;

		smallImage = "";
		largeImage = "";
		marketValue = false;
		enhanceable = false;
		hasAttachmentSockets = false;
		
		enhancersUnlockCount = 0;

	}
	
	/**
	 * Fills values of the received item
	 * into the current item. Does not replace icon, id etc.
	 */
	public void merge(final Item i) {
		// A null argument is logged as a warning and leaves this item unchanged.
		if (i == null){
			Log.w(TAG, "Cannot merge with null item.");
			return;
		}
		
		// The lists are assigned by reference, so after merging both items share the same Row and
		// Attachment lists, and an edit through either shows in both.
		this.basicInfo = i.basicInfo;
		this.detailedInfo = i.detailedInfo;
		this.description = i.description;
		this.enhancers = i.enhancers;
		this.attachments = i.attachments;
		this.smallImage = i.smallImage;
		this.largeImage = i.largeImage;
		this.marketValue = i.marketValue;
		this.enhanceable = i.enhanceable;
		this.hasAttachmentSockets = i.hasAttachmentSockets;
		this.enhancersUnlockCount = i.enhancersUnlockCount;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public double getCondition() {
		return condition;
	}

	public void setCondition(double condition) {
		this.condition = condition;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public long getItemClass() {
		return itemClass;
	}

	public void setItemClass(long itemClass) {
		this.itemClass = itemClass;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}



	public ArrayList<Row> getBasicInfo() {
		return basicInfo;
	}

	public void setBasicInfo(ArrayList<Row> basicInfo) {
		this.basicInfo = basicInfo;
	}

	public ArrayList<Row> getDetailedInfo() {
		return detailedInfo;
	}

	public void setDetailedInfo(ArrayList<Row> detailedInfo) {
		this.detailedInfo = detailedInfo;
	}


	public ArrayList<Row> getDescription() {
		return description;
	}

	public void setDescription(ArrayList<Row> description) {
		this.description = description;
	}


	public ArrayList<Attachment> getEnhancers() {
		return enhancers;
	}

	public void setEnhancers(ArrayList<Attachment> enhancers) {
		this.enhancers = enhancers;
	}

	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(ArrayList<Attachment> attachments) {
		this.attachments = attachments;
	}


	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
	
	public String getSmallImage() {
		return smallImage;
	}

	public void setSmallImage(String image) {
		this.smallImage = image;
	}
	public String getLargeImage() {
		return largeImage;
	}

	public void setLargeImage(String largeImage) {
		this.largeImage = largeImage;
	}

	/**
	 * Reports the marketValue flag only. The numeric amount lives in value, which merge does not
	 * copy.
	 */
	public boolean hasMarketValue() {
		return marketValue;
	}

	public void setMarketValue(boolean marketValue) {
		this.marketValue = marketValue;
	}

	public boolean isEnhanceable() {
		return enhanceable;
	}

	public void setEnhanceable(boolean enhanceable) {
		this.enhanceable = enhanceable;
	}

	public boolean hasAttachmentSockets() {
		return hasAttachmentSockets;
	}

	public void setHasAttachmentSockets(boolean hasSockets) {
		this.hasAttachmentSockets = hasSockets;
	}
	
	public int getEnhancersUnlockCount() {
		return enhancersUnlockCount;
	}

	public void setEnhancersUnlockCount(int enhancersUnlockCount) {
		this.enhancersUnlockCount = enhancersUnlockCount;
	}

	/**
	 * Non-static inner class, created as item.new Row(). Serializing a Row also serializes its
	 * enclosing Item, so that Item must itself be serializable.
	 */
	public class Row implements Serializable
	{
		private String name;
		private String valueType;
		private String value;
		private String tooltipDescription;
		private String tooltipTitle;
		private int indent;
		private boolean modified;

		public Row()
		{
			name = "";
			// valueType defaults to "text", while the other strings default to "".
			valueType = "text";
			value = "";
			tooltipDescription = "";
			tooltipTitle = "";
			indent = 0;
			modified = false;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValueType() {
			return valueType;
		}

		public void setValueType(String valueType) {
			this.valueType = valueType;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public int getIndent() {
			return indent;
		}

		public void setIndent(int indent) {
			this.indent = indent;
		}

		public boolean isModified() {
			return modified;
		}

		public void setModified(boolean modified) {
			this.modified = modified;
		}

		public String getTooltipDescription() {
			return tooltipDescription;
		}

		public void setTooltipDescription(String tooltipDescription) {
			this.tooltipDescription = tooltipDescription;
		}


		public String getTooltipTitle() {
			return tooltipTitle;
		}

		public void setTooltipTitle(String tooltipTitle) {
			this.tooltipTitle = tooltipTitle;
		}

	}

	/**
	 * Unlike Item, this stores its item class and icon as strings. Like Row, it is bound to an
	 * enclosing Item instance, which is serialized with it.
	 */
	public class Attachment implements Serializable
	{
		private String id;
		private String itemClass;
		private int indent;
		private String context;
		private String icon;
		private String socket;

		public Attachment()
		{
			id = "";
			itemClass = "";
			indent = 0;
			context = "";
			icon = "";
			socket = "";
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getItemClass() {
			return itemClass;
		}

		public void setItemClass(String itemClass) {
			this.itemClass = itemClass;
		}

		public int getIndent() {
			return indent;
		}

		public void setIndent(int indent) {
			this.indent = indent;
		}

		public String getContext() {
			return context;
		}

		public void setContext(String context) {
			this.context = context;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public String getSocket() {
			return socket;
		}

		public void setSocket(String socket) {
			this.socket = socket;
		}

	}
}
