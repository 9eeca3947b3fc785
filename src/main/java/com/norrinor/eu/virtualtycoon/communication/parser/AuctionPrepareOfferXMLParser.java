/*
 * Reads the values returned when an auction offer is prepared. The text of the start_price, fee,
 * markup_buyout and markup elements is stored in public string fields, matched case-insensitively.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

public class AuctionPrepareOfferXMLParser extends XMLParser {

	/**
	 * Each field stays empty when its element is absent.
	 */
	public String startPrice = "";
	public String fee = "";
	public String markupBuyout = "";
	public String markup = ""; 
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		super.endElement(namespaceURI, localName, qName);
		if(localName.equalsIgnoreCase("start_price")) {
			startPrice = currentText; 
		} else if(localName.equalsIgnoreCase("fee")) {
			fee = currentText;
		} else if(localName.equalsIgnoreCase("markup_buyout")) {
			markupBuyout = currentText;
		} else if(localName.equalsIgnoreCase("markup")) {
			markup = currentText;
		}
		currentText = "";
	}
	
}
