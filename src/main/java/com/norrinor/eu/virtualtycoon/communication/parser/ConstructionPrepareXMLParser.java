/*
 * Keeps the text of the last duration element in a construction prepare answer.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

/**
 * duration is the delay before construct may be sent, in seconds as text. It stays "0" when the
 * element is absent.
 */
public class ConstructionPrepareXMLParser extends XMLParser {

	public String duration = "0";

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		super.endElement(namespaceURI, localName, qName);
		if(localName.equalsIgnoreCase("duration")) {
			// Trimmed, so whitespace around the number is dropped; a second duration element
			// overwrites the first.
			duration = currentText.trim();
		}
		currentText = "";
	}
}
