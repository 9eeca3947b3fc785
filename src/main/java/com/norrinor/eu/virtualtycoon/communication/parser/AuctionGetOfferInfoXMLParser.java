/*
 * Turns the XML for one auction offer into an AuctionOfferDetailed through SAX callbacks.
 * startElement creates the offer, its bid list and each bid, and reads the bid limits from
 * attributes. endElement stores the text of each closed child into the open offer or bid. The
 * finished offer appears in the public offer field once its offer element closes.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.AuctionOfferDetailed;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class AuctionGetOfferInfoXMLParser extends XMLParser {

	/**
	 * Stays null until an offer element has closed; each later offer closing in the same input
	 * replaces it.
	 */
	public AuctionOfferDetailed offer = null;
	private AuctionOfferDetailed currentOffer;
	private ArrayList<AuctionOfferDetailed.Bid> bidList = null;
	private AuctionOfferDetailed.Bid currentBid = null;
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		super.startElement(namespaceURI, localName, qName, atts);
		
        if(this.localName.equalsIgnoreCase("offer")) {
        	currentOffer = new AuctionOfferDetailed();
        } else if(localName.equalsIgnoreCase("bids")) {
        	this.bidList = new ArrayList<AuctionOfferDetailed.Bid>();
       	} else if(localName.equalsIgnoreCase("bid")) {
       		// Bid is an inner class of the offer, so a bid can only be created while an offer is
       		// open.
       		currentBid = currentOffer.new Bid();
       	} else if(localName.equalsIgnoreCase("new_bid_range")) {
       		// Each limit is set only when its attribute is present; a missing min or max leaves
       		// that limit untouched.
       		if(atts.getValue("min")!=null) {
       			currentOffer.setMinBid(atts.getValue("min"));
    		    Log.d(TAG, "Setting min bid to " + currentOffer.getMinBid());
       		}
    		if(atts.getValue("max")!=null) {
    			currentOffer.setMaxBid(atts.getValue("max"));
    		    Log.d(TAG, "Setting max bid to " + currentOffer.getMaxBid());
    		}
        }
	}
	
	@Override
	public void endElement(String namespaceURI, String localName,
			String qName) {
		super.endElement(namespaceURI, localName, qName);
		// While no offer is open, every closing tag is ignored entirely, including the currentText
		// reset below.
		if(currentOffer!=null) {
			if(localName.equalsIgnoreCase("class")) {
				currentOffer.setItemClass(currentText);
			} else if(localName.equalsIgnoreCase("id")) {
				currentOffer.setItemId(currentText);
			} else if(localName.equalsIgnoreCase("seller")) {
				currentOffer.setSeller(currentText);
				
			} else if(localName.equalsIgnoreCase("quantity")) {
				currentOffer.setQuantity(currentText);
			} else if(localName.equalsIgnoreCase("posted")) {
				currentOffer.setPosted(currentText);
			} else if(localName.equalsIgnoreCase("start_price")) {
				currentOffer.setOpeningBid(currentText);
			} else if(localName.equalsIgnoreCase("max_bid")) {
				currentOffer.setCurrentBid(currentText);
			} else if(localName.equalsIgnoreCase("buyout")) {
				currentOffer.setBuyoutBid(currentText);
			} else if(localName.equalsIgnoreCase("is_owner")) {
				// These flags follow from the element being present and its text is not read, so
				// an is_owner element holding 0 still sets true.
				currentOffer.setOwner(true);
			} else if(localName.equalsIgnoreCase("is_leader")) {
				currentOffer.setLeader(true);
			} else if(localName.equalsIgnoreCase("name")) {
				// name, elapsed and price are written to the current bid, so they are expected
				// only inside a bid element.
				currentBid.setName(currentText);
			} else if(localName.equalsIgnoreCase("elapsed")) {
				currentBid.setElapsedTime(currentText);
			} else if(localName.equalsIgnoreCase("price")) {
				currentBid.setPrice(currentText);
			} else if(localName.equalsIgnoreCase("value")) {
				currentOffer.setValue(currentText);
			} else if(localName.equalsIgnoreCase("time_left")) {
				currentOffer.setTimeLeft(currentText);
			}
			
			currentText = "";
			
			if(localName.equalsIgnoreCase("offer")) {
				offer = currentOffer;
				currentOffer = null;
			} else if(localName.equalsIgnoreCase("bid") && bidList!=null) {
				bidList.add(currentBid);
				currentBid = null;
			} else if(localName.equalsIgnoreCase("bids")) {
		        currentOffer.setBidList(bidList);
		        Log.d(TAG, "Size of bids: " + bidList.size());
			}
		}
    }

}
