/*
 * Reads the response to a construction action. It copies the description, hof and
 * construction_delay texts and the result element's success attribute into public fields. For the
 * bp and result elements it cuts the matching substring out of the raw xml and hands it to
 * BlueprintInfoXMLParser or ConstructionAttemptsXMLParser, keeping their blueprint and first
 * attempt.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.Blueprint;
import com.norrinor.eu.virtualtycoon.models.ConstructionAttempt;

import org.xml.sax.Attributes;

public class ConstructionConstructXMLParser extends XMLParser {
	public String result = "";
	public String description = "";
	public String hof = "";
	
	public ConstructionAttempt attempt;
	public Blueprint blueprint = null;
	public String delay = "";
	public int resultSuccess = 0;
	
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attrs) {
		super.startElement(uri, localName, qName, attrs);
		
		if (localName.equalsIgnoreCase("result")) {
			// An empty or absent success attribute leaves resultSuccess at 0; every result start
			// tag overwrites it, so the last one seen counts.
			if (attrs.getValue("success") != null && !attrs.getValue("success").equals(""))
					resultSuccess = Integer.valueOf(attrs.getValue("success"));
	    }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("bp")) {
			// cut out the sub-node and parse it with its own parser
			String bpXML = xml.substring(xml.indexOf("<bp"), xml.indexOf("</bp>") + 5);
			// indexOf finds the first <bp and the first </bp>, and the +5 keeps the five-character
			// closing tag inside the substring.
			BlueprintInfoXMLParser p = new BlueprintInfoXMLParser();
			if (p.tryParse(bpXML)) {
				blueprint = p.blueprint;
			}
		}
		else if (localName.equalsIgnoreCase("result")) {
			if (attempt == null) { // only the first 'result' node is taken
				// cut out the sub-node and parse it with its own parser
				String attemptXML = xml.substring(xml.indexOf("<result"), xml.indexOf("</result>") + 9);
				// Same cut as for bp: the +9 covers the nine characters of the closing result tag.
				ConstructionAttemptsXMLParser p 
						= new ConstructionAttemptsXMLParser();
				// The sub-parser's attempt is kept only if parsing succeeded and produced at least
				// one attempt; otherwise attempt stays null.
				if (p.tryParse(attemptXML) && p.attempts != null && p.attempts.size() > 0) {	
					attempt = p.attempts.get(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("description")) {
			description = this.currentText;
		}
		else if (localName.equalsIgnoreCase("hof")) {
			hof = this.currentText;
		}
		else if (localName.equalsIgnoreCase("construction_delay")) {
			delay = this.currentText;
		}
		this.currentText = "";
	}
}
