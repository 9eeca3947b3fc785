/*
 * Collects a list of Blueprint summaries from a blueprint set reply. A bp_set element creates the
 * list, and each bp element opens a blueprint with its id attribute. endElement copies child text
 * into that blueprint, and the closing bp appends it.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.Blueprint;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class BlueprintsXMLParser extends XMLParser {

	public ArrayList<Blueprint> blueprintList;
	private Blueprint currentBlueprint;
	public String sort = "";
	
	public BlueprintsXMLParser() {
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
        
        if(localName.equalsIgnoreCase("bp")) {
    		currentBlueprint = new Blueprint();
    		currentBlueprint.setId(atts.getValue("id"));
    	} else if(localName.equalsIgnoreCase("bp_set")) {
    		// Each bp_set start replaces the list, so only the last set's blueprints remain.
    		blueprintList = new ArrayList<Blueprint>();
    	}
        
	}
	
	public void endElement(String namespaceURI, String localName, String qName) {
        super.endElement(namespaceURI, localName, qName);
        
        // The bp close is matched case-sensitively and skips the currentText reset done for every
        // other element.
        if(localName.equals("bp")) {
        	blueprintList.add(currentBlueprint);
        	currentBlueprint = null;
        } else {
	       	if(localName.equalsIgnoreCase("class")) {
	        	currentBlueprint.setBlueprintClass(currentText);
	        } else if(localName.equalsIgnoreCase("value")) {
	        	currentBlueprint.setValue(currentText);
	        } else if(localName.equalsIgnoreCase("category")) {
	        	currentBlueprint.setCategory(currentText);
	        } else if(localName.equalsIgnoreCase("level")) {
	        	currentBlueprint.setLevel(currentText);
	        } else if(localName.equalsIgnoreCase("qr")) {
	        	currentBlueprint.setQr(currentText);
	        } else if(localName.equalsIgnoreCase("success")) {
	        	currentBlueprint.setSuccess(currentText);
	        } else if(localName.equalsIgnoreCase("attempts")) {
	        	currentBlueprint.setAttempts(currentText);
	        } else if(localName.equalsIgnoreCase("sort")) {
	        	sort = currentText;	
	        }
	        currentText = "";
        }
	}
}
