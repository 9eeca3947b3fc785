/*
 * Reads named settings from property elements. startElement remembers a property's name attribute,
 * and the next closing tag stores the collected text in the field for that name. The remembered
 * name is cleared after every closing tag.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.utils.Log;

import org.xml.sax.Attributes;

public class ConfigurationXMLParser extends XMLParser {

    public String pushNotification = "";
    public String pushNotificationAuction = "";
    public String hofMessageMinPedValue = "";

    private String name = "";

	public ConfigurationXMLParser() {
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		super.startElement(namespaceURI, localName, qName, atts);
		
		if(localName.equalsIgnoreCase("property")) {
			if(atts.getValue("name")!=null) {
				name = atts.getValue("name");
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		super.endElement(namespaceURI, localName, qName);
		
		// Names are compared case-insensitively. A property without a name attribute, or any
		// closing tag after the first one, sees an empty name, so its text is only logged.
		if(name.equalsIgnoreCase("push_notification")) {
			pushNotification = currentText;
		    Log.d(TAG, "Setting pushNotification to " + currentText);
		} else if(name.equalsIgnoreCase("push_notification_auction")) {
			pushNotificationAuction = currentText;
		    Log.d(TAG, "Setting pushNotificationAuction to " + currentText);
		} else if(name.equalsIgnoreCase("hof_message_min_ped_value")) {
			hofMessageMinPedValue = currentText;
		    Log.d(TAG, "Setting hofMessageMinPedValue to " + currentText);
		} else {
			Log.d(TAG, "Ignoring " + currentText + " in " + localName);
		}
		
		name = "";
		currentText = "";
	}
}
