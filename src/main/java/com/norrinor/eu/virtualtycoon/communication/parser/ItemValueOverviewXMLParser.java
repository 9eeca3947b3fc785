/*
 * Reads an item value overview into fixed fields: class sets itemClass, can_upgrade sets
 * canUpgrade, and each time_period gathers a markup and a sale string into a fresh two-slot array.
 * When the period closes, its id picks which public array receives the pair, with ids 6 to 10
 * mapping to day, week, month, year and decade.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.utils.Log;

import org.xml.sax.Attributes;

/**
 * Parser for the item value overview, holding markup and sale values per time period.
 */
public class ItemValueOverviewXMLParser extends XMLParser {
	public long itemClass = 0;
	public boolean canUpgrade;
	public String[] dayValue = {"", ""};
	public String[] weekValue = {"", ""};
	public String[] monthValue = {"", ""};
	public String[] yearValue = {"", ""};
	public String[] decadeValue = {"", ""};
	
	private String[] valuesHolder = null;	
	private int timePeriodId = 0;

	/**
	 * Starts collecting values when a time_period node begins.
	 */
	@Override	
	public void startElement(String uri, String localName,
			String qName, Attributes attrs) {
		super.startElement(uri, localName, qName, attrs);
		
		if (localName.equals("time_period")) {
			// The id attribute must be present and numeric, or parseInt throws.
			timePeriodId = Integer.parseInt(attrs.getValue("id"));
			// Each period gets a new array, so the stored period arrays never share one; markup
			// goes to slot 0, sale to slot 1, and a missing child leaves its slot null.
			valuesHolder = new String[2];
		}
	}

	/**
	 * Stores the collected values of a time_period node in the matching period field.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
				
		if (localName.equalsIgnoreCase("class")) {
			itemClass = Long.parseLong(currentText);
		} 
		else if (localName.equalsIgnoreCase("markup")) {
			// markup and sale write into valuesHolder, which exists only between a time_period's
			// start and end tags.
			valuesHolder[0] = currentText;
		} 
		else if (localName.equalsIgnoreCase("sale")) {
			valuesHolder[1] = currentText;
		} 
		else if (localName.equalsIgnoreCase("can_upgrade")) {
			// Only the text "1" means true.
			canUpgrade = currentText.equals("1");
		}		
		
		currentText = "";
		
		if (localName.equals("time_period")) {
			Log.d(TAG, "ending element");
			// For example, id 8 stores the pair in monthValue; an id outside 6 to 10 is only
			// logged and the pair is dropped, leaving that period's default empty strings.
			if (timePeriodId == 6) {
				dayValue = valuesHolder;
				Log.d(TAG, "dayvalue= " + dayValue[0] + " " + dayValue[1]);
			} else if (timePeriodId == 7) {
				weekValue = valuesHolder;
			} else if (timePeriodId == 8) {
				monthValue = valuesHolder;
			} else if (timePeriodId == 9) {
				yearValue = valuesHolder;
			} else if (timePeriodId == 10) {
				decadeValue = valuesHolder;
			} else {
				Log.d(TAG, "something went wrong with the parsing");
			}
			valuesHolder = null;
		}
	}
}
