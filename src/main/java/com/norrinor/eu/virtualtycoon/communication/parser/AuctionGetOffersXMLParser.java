/*
 * Collects a list of AuctionOffer summaries from an offer listing, plus the listing's sort value.
 * startElement opens a new offer from each offer element and its id attribute, then sets flags
 * from a flags element. endElement copies each closed child's text into the open offer, converting
 * the numeric ones, and appends the offer to list when it closes.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.AuctionOffer;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class AuctionGetOffersXMLParser extends XMLParser {

	/**
	 * Created once in the constructor and never cleared here, so offers from every parse with this
	 * instance accumulate in document order.
	 */
	public ArrayList<AuctionOffer> list;
	private AuctionOffer currentOffer;
	/**
	 * Taken from a sort element anywhere in the input; stays empty if none appears.
	 */
	public String sort = "";
	
	public AuctionGetOffersXMLParser() {
		list = new ArrayList<AuctionOffer>();
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
        
        if(this.localName.equalsIgnoreCase("offer")) {
        	currentOffer = new AuctionOffer();
        	currentOffer.setId(atts.getValue("id"));
        } else if(this.localName.equalsIgnoreCase("flags")) {
        	if(atts.getValue("col")!=null) {
        		currentOffer.setIsCustomColor(true);
        	}
        	if(atts.getValue("mat")!=null) {
        		currentOffer.setIsCustomMaterial(true);
        	}
        	if(atts.getValue("enh")!=null) {
        		currentOffer.setIsEnhanced(true);
        	}
        }
        
	}
	
	public void endElement(String namespaceURI, String localName, String qName) {
		super.endElement(namespaceURI, localName, qName);
	    // class, owner, quantity and num_bids go through Long.parseLong, and value and tier
	    // through Double.parseDouble. Text that is not a number, such as an empty element, throws
	    // NumberFormatException out of this callback.
	    if(localName.equalsIgnoreCase("class")) {
        	currentOffer.setItemClass(Long.parseLong(currentText));
        } else if(localName.equalsIgnoreCase("owner")) {
        	currentOffer.setOwner(Long.parseLong(currentText));
        } else if(localName.equalsIgnoreCase("quantity")) {
        	currentOffer.setQuantity(Long.parseLong(currentText));
        } else if(localName.equalsIgnoreCase("item_name")) {
        	currentOffer.setItemName(currentText);
        } else if(localName.equalsIgnoreCase("time_left")) {
        	currentOffer.setTimeLeft(currentText);
        } else if(localName.equalsIgnoreCase("time_since_created")) {
        	currentOffer.setTimeSinceCreated(currentText);
        } else if(localName.equalsIgnoreCase("num_bids")) {
        	currentOffer.setNumBids(Long.parseLong(currentText));
        } else if(localName.equalsIgnoreCase("value")) {
        	currentOffer.setItemValue(Double.parseDouble(currentText));
        } else if(localName.equalsIgnoreCase("start_price")) {
        	currentOffer.setStartPrice(currentText);
        } else if(localName.equalsIgnoreCase("max_bid")) {
        	currentOffer.setMaxBid(currentText);
        } else if(localName.equalsIgnoreCase("bid")) {
        	currentOffer.setBid(currentText);
        } else if(localName.equalsIgnoreCase("buyout")) {
        	currentOffer.setBuyOutPrice(currentText);
        } else if(localName.equalsIgnoreCase("markup")) {
        	currentOffer.setMarkup(currentText);
        } else if(localName.equalsIgnoreCase("tier")) {
        	currentOffer.setTier(Double.parseDouble(currentText));
        } else if(localName.equalsIgnoreCase("is_owner")) {
        	currentOffer.setIsOwner(true);
        } else if(localName.equalsIgnoreCase("is_leader")) {
        	currentOffer.setIsLeader(true);
        } else if(localName.equalsIgnoreCase("sort")) {
        	sort = currentText;
        }
	    currentText = "";
	    
	    // The offer's children close before it does, so the offer is complete when it is appended
	    // here.
	    if(localName.equalsIgnoreCase("offer")) {
			Log.d(TAG, "added offer");
	    	list.add(currentOffer);
	    	currentOffer = null;
	    }
	}

}
