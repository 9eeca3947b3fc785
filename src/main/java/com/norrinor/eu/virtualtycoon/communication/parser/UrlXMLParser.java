/*
 * Takes the trimmed text of the url element from an answer and tightens the base parse's test of
 * success.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

/**
 * Reads the address in url. An answer without one counts as a failure, since callers open it.
 */
public class UrlXMLParser extends XMLParser {

	public String url = "";

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		super.endElement(namespaceURI, localName, qName);
		if(localName.equalsIgnoreCase("url")) {
			url = currentText.trim();
		}
		currentText = "";
	}

	@Override
	public boolean tryParse(String xml) {
		// Fails when the base parse fails, and also when it succeeds but url is missing or held
		// only whitespace, since the text was trimmed.
		return super.tryParse(xml) && !url.equals("");
	}
}
