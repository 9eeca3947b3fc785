/*
 * Reads the values returned when an auction order is prepared: vpa and mp as numbers, and
 * markup_value and markup_text as strings, each from the text of the element with that name.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

public class AuctionPrepareOrderXMLParser extends XMLParser {

	/**
	 * vpa and mp are parsed from text, so a non-numeric or empty element throws
	 * NumberFormatException. Absent elements leave the defaults 0, 0, "0" and "".
	 */
	public long vpa = 0;
	public int mp = 0;
	public String markupValue = "0";
	public String markupText = "";
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		super.endElement(namespaceURI, localName, qName);
		if(localName.equalsIgnoreCase("vpa")) {
			vpa = Long.parseLong(currentText);
		} else if(localName.equalsIgnoreCase("mp")) {
			mp = Integer.parseInt(currentText);
		} else if(localName.equalsIgnoreCase("markup_value")) {
			markupValue = currentText; 
		} else if(localName.equalsIgnoreCase("markup_text")) {
			markupText = currentText;
		}
		currentText = "";
	}
	
}
