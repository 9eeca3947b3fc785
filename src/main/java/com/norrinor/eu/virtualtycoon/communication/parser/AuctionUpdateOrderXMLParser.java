/*
 * Collects two text fields of an order answer as the SAX parse closes each element, matching
 * element names case-insensitively and storing the text untrimmed.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

/**
 * fee and reserved_funds of an order being placed. The defaults "0" remain when the elements are
 * absent, since the caller parses both.
 */
public class AuctionUpdateOrderXMLParser extends XMLParser {

	public String fee = "0";
	public String reservedFunds = "0";

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		super.endElement(namespaceURI, localName, qName);
		if(localName.equalsIgnoreCase("fee")) {
			fee = currentText;
		} else if(localName.equalsIgnoreCase("reserved_funds")) {
			reservedFunds = currentText;
		}
		// Cleared after every closing tag, matched or not, so a later field never starts with text
		// left from an earlier element.
		currentText = "";
	}
}
