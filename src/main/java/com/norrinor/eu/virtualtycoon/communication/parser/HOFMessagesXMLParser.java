/*
 * Gathers hall-of-fame messages and the server time from a poll answer, acting once per closing
 * tag.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import java.util.LinkedList;

/**
 * One entry in messages per message element, and the server's time from time, which the next
 * poll sends back. messages is never null, also after a failed parse.
 */
public class HOFMessagesXMLParser extends XMLParser {

	public LinkedList<String> messages = new LinkedList<String>();
	public String time = "";

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		super.endElement(namespaceURI, localName, qName);
		if(localName.equalsIgnoreCase("message")) {
			// Added untrimmed and in document order; two equal messages give two entries.
			messages.add(currentText);
		} else if(localName.equalsIgnoreCase("time")) {
			// Trimmed; a second time element overwrites the first.
			time = currentText.trim();
		}
		currentText = "";
	}
}
