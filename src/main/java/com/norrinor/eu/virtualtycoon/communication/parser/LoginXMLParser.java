/*
 * Reads a login response into public string fields. It copies the text of the skey, aid,
 * avatar_name, balance, planet, host and help elements as they close, and puts the state element's
 * text into the inherited message field. A later element with the same name overwrites an earlier
 * one.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.utils.Log;

import org.xml.sax.Attributes;

public class LoginXMLParser extends XMLParser {
	public String sKey = "";
	public String aid = "";
	public String avatarName = "";
	public String balance = "";
	/**
	 * planet starts as null, unlike the other fields, so it stays null if no planet element
	 * arrives.
	 */
	public String planet;
	public String host = "";
	public String help = "";
	
	private String anchorNode = "";
	
	@Override	
	public void startElement(String uri, String localName,
			String qName, Attributes attrs) {
		super.startElement(uri, localName, qName, attrs);
		
		// anchorNode is set once, from the inherited localName field at the first start tag, and
		// kept for the rest of the parse.
		if (anchorNode.equalsIgnoreCase("")) {
			anchorNode = this.localName;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
				
		if (localName.equalsIgnoreCase("skey")) {
			sKey = this.currentText;
		} 
		else if (localName.equalsIgnoreCase("aid")) {
			aid = this.currentText;
		} 
		else if (localName.equalsIgnoreCase("avatar_name")) {
			avatarName = this.currentText;
		}
		else if (localName.equalsIgnoreCase("balance")) {
			balance = this.currentText;
		} 
		else if (localName.equalsIgnoreCase("planet")) {
			planet = this.currentText;
		} 
		else if (localName.equalsIgnoreCase("host")) {
			host = this.currentText;
			Log.d(TAG, "Got host " + host);
		} 
		else if (localName.equalsIgnoreCase("state")) {
			message = this.currentText;
		} 
		else if (localName.equalsIgnoreCase("help")) {
			help = this.currentText;
		}
		// Cleared after each end tag so the next element's text starts empty.
		currentText = "";
	}
}
