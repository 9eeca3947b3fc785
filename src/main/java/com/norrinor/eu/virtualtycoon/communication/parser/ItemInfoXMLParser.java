/*
 * Builds a single Item from an item_info document using shared cursor fields. currentItem is
 * created when item_info starts. currentList collects Row objects for whichever of basic_info,
 * detailed_info or description is being read, and currentAttachment with currentAttachList
 * collects attachments or enhancers. Leaf elements fill the open row, attachment or item at their
 * end tags, and closing container tags hand each finished list to the item; the closing item_info
 * publishes it as item. anchorName records whether an attachment or enhancer is open, which
 * decides where a class element's text goes.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.Item;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ItemInfoXMLParser extends XMLParser {
	public Item item = null;
	
	private Item currentItem = null;
	private Item.Row currentRow = null;
	private Item.Attachment currentAttachment = null;
	
	private ArrayList<Item.Row> currentList = null;
	private ArrayList<Item.Attachment> currentAttachList = null;
	private String anchorName = "";
	
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attrs) {
		super.startElement(uri, localName, qName, attrs);
		
		if (localName.equalsIgnoreCase("item_info")) {
			currentItem = new Item();
	    }
		else if (localName.equalsIgnoreCase("basic_info") 
				|| localName.equalsIgnoreCase("detailed_info") 
				|| localName.equalsIgnoreCase("description")) {
			currentList = new ArrayList<Item.Row>();
		}
		else if (localName.equalsIgnoreCase("row")) {
			// Rows and attachments are inner-class instances bound to currentItem, so item_info
			// must have started first.
			currentRow = currentItem.new Row();
			Log.d(TAG, "Indent " + attrs.getValue("indent"));
			// indent is parsed only when present and non-empty; non-numeric text makes
			// Integer.parseInt throw.
			if (attrs.getValue("indent") != null && !attrs.getValue("indent").equalsIgnoreCase(""))
				currentRow.setIndent(Integer.parseInt(attrs.getValue("indent")));
		} 
		else if (localName.equalsIgnoreCase("value")) {
			// A value's type and mod attributes go onto the enclosing row; mod marks the row
			// modified only for the text "1", and any other non-empty text clears it.
			if (attrs.getValue("type") != null && !attrs.getValue("type").equalsIgnoreCase(""))	
				currentRow.setValueType(attrs.getValue("type"));
			if (attrs.getValue("mod") != null && !attrs.getValue("mod").equalsIgnoreCase(""))	
				currentRow.setModified(attrs.getValue("mod").equalsIgnoreCase("1"));
		}
		else if (localName.equalsIgnoreCase("attachment") || localName.equalsIgnoreCase("enhancer")) {
			// anchorName holds the element name until the matching end tag clears it.
			anchorName = localName;
			currentAttachment = currentItem.new Attachment();
			if (attrs.getValue("indent") != null && !attrs.getValue("indent").equalsIgnoreCase(""))
				currentAttachment.setIndent(Integer.parseInt(attrs.getValue("indent")));
			if (attrs.getValue("id") != null && !attrs.getValue("id").equalsIgnoreCase(""))
				currentAttachment.setId(attrs.getValue("id"));
		}
		else if (localName.equals("context")) {
			if (attrs.getValue("I") != null && !attrs.getValue("I").equals(""))
				currentAttachment.setContext(currentAttachment.getContext() + "I");
			if (attrs.getValue("M") != null && !attrs.getValue("M").equals(""))
				currentAttachment.setContext(currentAttachment.getContext() + "M");
			if (attrs.getValue("O") != null && !attrs.getValue("O").equals(""))
				currentAttachment.setContext(currentAttachment.getContext() + "O");
			if (attrs.getValue("D") != null && !attrs.getValue("D").equals(""))
				currentAttachment.setContext(currentAttachment.getContext() + "D");
		}
		else if (localName.equalsIgnoreCase("attachments") || localName.equalsIgnoreCase("enhancers")) {
			// Enhancers are pre-filled with ten nulls so that they can be placed by socket with
			// set(). Attachments are appended to an empty list.
			currentAttachList = new ArrayList<Item.Attachment>(10);
			for (int i = 0; localName.equalsIgnoreCase("enhancers") && i < 10; ++i)
				currentAttachList.add(null);
			
			// unlock_count is read on either container tag and stored on the item as its enhancer
			// unlock count.
			if (attrs.getValue("unlock_count") != null && !attrs.getValue("unlock_count").equalsIgnoreCase("")) {
				currentItem.setEnhancersUnlockCount(Integer.valueOf(attrs.getValue("unlock_count")));
				Log.d(TAG, currentItem.getEnhancersUnlockCount() + " unlocked enhancer slots.");
			}
		}
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);

		Log.d(TAG, "Ending element with anchor " + anchorName);
		
		if (localName.equalsIgnoreCase("name")) {
			// name, value, title and text all write to currentRow, so they are expected only
			// inside a row.
			currentRow.setName(this.currentText);
		}
		else if (localName.equalsIgnoreCase("market")) {
			currentItem.setMarketValue(this.currentText.equalsIgnoreCase("1"));
		}
		else if (localName.equalsIgnoreCase("value")) {
			currentRow.setValue(this.currentText);
		}
		else if (localName.equalsIgnoreCase("title")) {
			currentRow.setTooltipTitle(this.currentText);
		}
		else if (localName.equalsIgnoreCase("text")) {
			currentRow.setTooltipDescription(this.currentText);
		}
		else if (localName.equalsIgnoreCase("class") 
				&& (anchorName.equalsIgnoreCase("enhancer") 
					|| anchorName.equalsIgnoreCase("attachment"))) {
			Log.d(TAG, "Setting current enhancer/attachment to " + this.currentText);
			currentAttachment.setItemClass(this.currentText);
		}
		else if (localName.equalsIgnoreCase("socket")) {
			currentAttachment.setSocket(this.currentText);
		}
		else if (localName.equalsIgnoreCase("class")) {
			currentItem.setItemClass(Long.valueOf(this.currentText));
		}
		else if (localName.equalsIgnoreCase("id")) {
			currentItem.setId(this.currentText);
		}
		else if (localName.equalsIgnoreCase("enhanceable")) {
			currentItem.setEnhanceable(this.currentText.equals("1"));
		}
		else if (localName.equalsIgnoreCase("image")) {
			currentItem.setLargeImage(this.currentText);
		}
		else if (localName.equalsIgnoreCase("icon")) {
			currentAttachment.setIcon(this.currentText);
		}
		else {
			Log.d(TAG, "Ignoring content: " + this.currentText);
		}
		// The text is cleared before the container handling below, which reads none.
		this.currentText = "";
		
		if (localName.equalsIgnoreCase("item_info")) {
			item = currentItem;
			currentItem = null;
		}
		else if (localName.equalsIgnoreCase("row")) {
			// Rows must sit inside one of the three section elements, whose start tag created
			// currentList.
			currentList.add(currentRow);
			currentRow = null;
		}
		else if (localName.equalsIgnoreCase("basic_info")) {
			currentItem.setBasicInfo(currentList);
			currentList = null;
		}
		else if (localName.equalsIgnoreCase("detailed_info")) {
			currentItem.setDetailedInfo(currentList);
			currentList = null;
		}
		else if (localName.equalsIgnoreCase("description")) {
			currentItem.setDescription(currentList);
			currentList = null;
		}
		else if (localName.equalsIgnoreCase("enhancers")) {
			Log.d(TAG, "Adding current enhancer list to item, size " + currentAttachList.size());
			currentItem.setEnhancers(currentAttachList);
			currentAttachList = null;
		}
		else if (localName.equalsIgnoreCase("attachments")) {
			Log.d(TAG, "Adding current attachments list to item, size " + currentAttachList.size());
			// Only an attachments element marks the item as having attachment sockets; enhancers
			// do not.
			currentItem.setHasAttachmentSockets(true);
			currentItem.setAttachments(currentAttachList);
			currentAttachList = null;
		}
		else if (localName.equalsIgnoreCase("enhancer")) {
			Log.d(TAG, "Adding enhancer to internal list.");
			// socket is a 1-based position: socket "3" goes to index 2 of the ten pre-filled
			// slots. Values outside 1 to 10 throw IndexOutOfBoundsException, and non-numeric text
			// throws NumberFormatException.
			int socket = Integer.valueOf(currentAttachment.getSocket());
			currentAttachList.set(socket-1, currentAttachment);
			// Clearing anchorName sends any later class element back to the item.
			anchorName = "";
		}
		else if (localName.equalsIgnoreCase("attachment")) {
			Log.d(TAG, "Adding attachment to internal list.");
			// add() appends, so the first attachment lands at index 0.
			currentAttachList.add(currentAttachment);
			anchorName = "";
		}
	}
}
