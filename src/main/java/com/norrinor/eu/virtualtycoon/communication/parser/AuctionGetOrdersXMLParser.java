/*
 * Builds AuctionOrder objects from two element shapes: item, which carries a class attribute, and
 * order, which carries an id attribute. Both kinds are collected in list in document order.
 * endElement fills the open order from child text and appends it when its item or order element
 * closes. A sort value and an order count are kept beside the list.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.AuctionOrder;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class AuctionGetOrdersXMLParser extends XMLParser {

	public ArrayList<AuctionOrder> list;
	private AuctionOrder currentOrder;
	public String sort = "";
	/**
	 * Counts only order elements, not item elements, so it can be smaller than list.size().
	 */
	public int numOrders = 0;
	
	public AuctionGetOrdersXMLParser() {
		list = new ArrayList<AuctionOrder>();
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
        
        if(this.localName.equalsIgnoreCase("item")) {
    		Log.d(TAG, "new order");
    		currentOrder = new AuctionOrder();
    		// The class attribute is parsed with Long.parseLong, so a missing or non-numeric value
    		// throws NumberFormatException.
    		currentOrder.setItemClass(Long.parseLong(atts.getValue("class")));
        }
        else if(this.localName.equalsIgnoreCase("order")) {
        	numOrders++;
        	currentOrder = new AuctionOrder();
        	currentOrder.setId(Long.parseLong(atts.getValue("id")));
        	
        }
        
	}
	
	/**
	 * Unlike startElement, this override does not call super.endElement.
	 */
	public void endElement(String namespaceURI, String localName, String qName) {
	    // An id child element overwrites the id taken from the order's attribute.
	    if(localName.equalsIgnoreCase("id")) {
	    	currentOrder.setId(Long.parseLong(currentText));
	    } else if(localName.equalsIgnoreCase("class")) {
	    	currentOrder.setItemClass(Long.parseLong(currentText));
	    } else if(localName.equalsIgnoreCase("quantity")) {
	    	currentOrder.setQuantity(Integer.parseInt(currentText));
	    } else if(localName.equalsIgnoreCase("markup")) {
	    	currentOrder.setMarkup(currentText);
	    } else if(localName.equalsIgnoreCase("time_left")) {
	    	currentOrder.setTimeLeft(currentText);
	    } else if(localName.equalsIgnoreCase("is_owner")) {
	    	// Owner status is true only when the text is exactly 1.
	    	currentOrder.setIsOwner(currentText.equals("1"));
	    } else if(localName.equalsIgnoreCase("sort")) {
	    	sort = currentText;
	    }
	    currentText = "";
	    if(localName.equalsIgnoreCase("item")) {
			list.add(currentOrder);
	    	currentOrder = null;
	    }
	    else if(localName.equalsIgnoreCase("order")) {
			list.add(currentOrder);
	    	currentOrder = null;
	    	Log.d(TAG, "Parsed " + numOrders + " orders.");
	    }
        
	}

}
