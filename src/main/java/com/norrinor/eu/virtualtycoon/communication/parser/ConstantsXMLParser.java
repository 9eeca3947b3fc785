/*
 * Reads auction limits from a reply, keeping the text of the max_offer_days, max_order_days and
 * order_fee elements as strings matched case-insensitively.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

public class ConstantsXMLParser extends XMLParser {

	/**
	 * Each field stays empty when its element is absent.
	 */
	public String maxOfferDays = "";
	public String maxOrderDays = "";
	public String orderFee = "";
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		super.endElement(namespaceURI, localName, qName);
		// max offer days
		if(localName.equalsIgnoreCase("max_offer_days")) {
			maxOfferDays = currentText;
		} else if(localName.equalsIgnoreCase("max_order_days")) {
			maxOrderDays = currentText;
		} else if(localName.equalsIgnoreCase("order_fee")) {
			orderFee = currentText;
		}
		currentText = "";
	}
}
