package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.Profession;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Use to extract information from the professions response.
 * 
 */
public class ProfessionsXMLParser extends XMLParser
{

	/**
	 * Professions parsed, will contain data once the parser is done.
	 */
	public ArrayList<Profession> professions = new ArrayList<Profession>();

	/**
	 * Count of unachieved professions.
	 */
	public int unachieved_count = 0;
	/**
	 * Count of achieved professions.
	 */
	public int achieved_count = 0;
	/**
	 * Total count of professions.
	 */
	public int total_count = 0;
	/**
	 * The sort string used in this request (only parses strings!).
	 */
	public String sort = "";

	/**
	 * The profession currently being formed.
	 */
	private Profession currentProfession = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		super.startElement(uri, localName, qName, attributes);

		if (localName.equals("profession")) {
			currentProfession = new Profession();
			// The id attribute is required, and Long.parseLong throws NumberFormatException on
			// null or non-numeric input.
			currentProfession.setId(Long.parseLong(attributes.getValue("id")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		super.endElement(uri, localName, qName);

		// Per-profession fields go to currentProfession, so they must sit inside a profession
		// element. The counts and sort belong to the parser itself.
		if (localName.equals("category")) {
			currentProfession.setCategory(Long.parseLong(currentText));
		}
		else if (localName.equals("rank")) {
			Log.d(TAG, "Got rank " + currentText);
			currentProfession.setRank(currentText);
		}
		else if (localName.equals("rank_progress")) {
			currentProfession.setRankProgress(Long.parseLong(currentText));
		}
		else if (localName.equals("level")) {
			currentProfession.setLevel(Long.parseLong(currentText));
		}
		else if (localName.equals("total_count")) {
			// Integer.valueOf is unboxed into the int field and throws on non-numeric text.
			total_count = Integer.valueOf(currentText);
		}
		else if (localName.equals("achieved")) {
			achieved_count = Integer.valueOf(currentText);
		}
		else if (localName.equals("unachieved")) {
			unachieved_count = Integer.valueOf(currentText);
		}
		else if (localName.equalsIgnoreCase("sort")) {
			sort = currentText;
		}
		else {
			Log.d(TAG, "Ignoring content: " + currentText + " in tag " + localName);
		}
		// This reset comes before the profession is stored, so each field sees only its own text.
		currentText = "";

		if (localName.equals("profession")) {
			// The profession is added at its closing tag, and null then marks that none is open.
			professions.add(currentProfession);
			currentProfession = null;
		}
	}
}
