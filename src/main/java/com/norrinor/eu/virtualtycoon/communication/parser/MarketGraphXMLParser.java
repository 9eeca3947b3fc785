/*
 * Handles SAX events for a market graph response. Opening tags carry the data: period gives start
 * and end strings, and each v element adds a markup point and a sales point under a shared running
 * index, plus optional averages. The tier is parsed from element text at its closing tag, and the
 * root element is skipped early.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Parser used to extract information from market graph XML requests.
 * Does not set the item class.
 * 
 */
public class MarketGraphXMLParser extends XMLParser
{

	public String periodStart = "";
	public String periodEnd = "";
	public int tier = 0;
	public long itemClass = 0;

	public double avg_markup = 0;
	public double avg_sales = 0;
	public ArrayList<float[]> salesValues = new ArrayList<float[]>();
	public ArrayList<float[]> markupValues = new ArrayList<float[]>();
	private int vertexCounter = 0;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		super.startElement(uri, localName, qName, attributes);

		// Works only because super.startElement has just copied the tag name into this.localName.
		if (this.localName.equals("market_graph")) {
			return;
		}

		if (localName.equals("period")) {
			// time period for which data applies
			this.periodStart = attributes.getValue("start");
			this.periodEnd = attributes.getValue("end");
		}
		else if (localName.equals("v")) {
			// vertex coordinate, store
			markupValues.add(new float[] { vertexCounter, Float.parseFloat(attributes.getValue("m")) });
			// The third v with m="1.5" s="20" yields markup [2, 1.5] and sales [2, 20].
			salesValues.add(new float[] { vertexCounter, Float.parseFloat(attributes.getValue("s")) });
			vertexCounter++;

			// Averages are optional per vertex; a later vertex carrying them overwrites earlier
			// values.
			if (attributes.getValue("avg_m") != null)
				avg_markup = Double.parseDouble(attributes.getValue("avg_m"));

			if (attributes.getValue("avg_s") != null)
				avg_sales = Double.parseDouble(attributes.getValue("avg_s"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		super.endElement(uri, localName, qName);
		if (localName.equals("class")) {
			// class element, ignore
		}
		else if (localName.equals("tier")) {
			tier = Integer.parseInt(currentText);
		}

		currentText = "";
	}

}
