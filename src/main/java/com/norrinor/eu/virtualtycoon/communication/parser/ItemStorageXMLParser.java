/*
 * Collects Items from storage XML. Each item element creates an Item with its id attribute, and
 * the flags and context attributes are folded into letter strings. The class, value, quantity,
 * condition and icon elements are parsed into typed fields as they close. The closing item tag
 * appends the item to items, and a sort element sets the public sort field.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.Item;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ItemStorageXMLParser extends XMLParser {
	public ArrayList<Item> items = new ArrayList<Item>();
	public String sort = "";
	
	private Item currentItem = null;
	
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attrs) {
		super.startElement(uri, localName, qName, attrs);
		
		// Item tags are matched case-sensitively; only sort is compared ignoring case.
		if (localName.equals("item")) {
			currentItem = new Item();
			currentItem.setId(attrs.getValue("id"));
		}
		else if (localName.equals("flags")) {
			// Only attributes equal to "1" count, and each appends its letter in the order L, C,
			// M, F; for example, L="1" F="1" extends flags by "LF".
			if (attrs.getValue("L") != null && attrs.getValue("L").equals("1"))
				currentItem.setFlags(currentItem.getFlags() + "L");
			if (attrs.getValue("C") != null && attrs.getValue("C").equals("1"))
				currentItem.setFlags(currentItem.getFlags() + "C");
			if (attrs.getValue("M") != null && attrs.getValue("M").equals("1"))
				currentItem.setFlags(currentItem.getFlags() + "M");
			if (attrs.getValue("F") != null && attrs.getValue("F").equals("1"))
				currentItem.setFlags(currentItem.getFlags() + "F");
			Log.d(TAG, currentItem.getId() + " flags are now " + currentItem.getFlags());
		}
		else if (localName.equals("context")) {
			// Context letters follow the order I, M, S, A, O, and again only "1" counts.
			if (attrs.getValue("I") != null && attrs.getValue("I").equals("1"))
				currentItem.setContext(currentItem.getContext() + "I");
			if (attrs.getValue("M") != null && attrs.getValue("M").equals("1"))
				currentItem.setContext(currentItem.getContext() + "M");
			if (attrs.getValue("S") != null && attrs.getValue("S").equals("1"))
				currentItem.setContext(currentItem.getContext() + "S");
			if (attrs.getValue("A") != null && attrs.getValue("A").equals("1"))
				currentItem.setContext(currentItem.getContext() + "A");
			if (attrs.getValue("O") != null && attrs.getValue("O").equals("1"))
				currentItem.setContext(currentItem.getContext() + "O");
			Log.d(TAG, currentItem.getId() + " context is now " + currentItem.getContext());
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		
		// Each parse call throws NumberFormatException on empty or non-numeric text; class becomes
		// a long, value and condition doubles, and quantity and icon ints.
		if (localName.equals("class")) {
			currentItem.setItemClass(Long.parseLong(this.currentText));
		}
		else if (localName.equals("value")) {
			currentItem.setValue(Double.parseDouble(this.currentText));
		}
		else if (localName.equals("quantity")) {
			currentItem.setQuantity(Integer.parseInt(this.currentText));
		}
		else if (localName.equals("condition")) {
			currentItem.setCondition(Double.parseDouble(this.currentText));
		}
		else if (localName.equals("icon")) {
			currentItem.setIcon(Integer.parseInt(this.currentText));
		}
		else if (localName.equalsIgnoreCase("sort")) {
			sort = this.currentText;
		}
		else {
			Log.d(TAG, "Ignoring content: " + this.currentText);
		}
		
		currentText = "";
		
		// The item is appended after the text is cleared; its fields were already filled by the
		// child end tags.
		if (localName.equals("item")) {
			items.add(currentItem);
			currentItem = null;
		}
	}
}
