/*
 * Builds Skill objects from a skills response as SAX events arrive. Each skill opening tag starts
 * a new Skill with its numeric id, child closing tags route the collected text to the matching
 * setter, and the skill closing tag appends the finished object to skills. A sort element is read
 * wherever it appears.
 */
package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.Skill;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Parser to extract skill information from generic skills responses.
 * 
 */
public class SkillsXMLParser extends XMLParser
{

	/**
	 * Skills array, results are stored here.
	 */
	public ArrayList<Skill> skills = new ArrayList<Skill>();
	/**
	 * The sort the entities were sorted with (only parses strings!).
	 */
	public String sort = "";
	/**
	 * Skill that is currently being created.
	 */
	private Skill currentSkill = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		super.startElement(uri, localName, qName, attributes);

		// The id attribute must hold a long; a missing or non-numeric id makes parseLong throw.
		if (localName.equals("skill")) {
			currentSkill = new Skill();
			currentSkill.setId(Long.parseLong(attributes.getValue("id")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		super.endElement(uri, localName, qName);

		if (localName.equals("name")) {
			currentSkill.setName(currentText);
		}
		else if (localName.equals("category")) {
			currentSkill.setCategory(Long.parseLong(currentText));
		}
		else if (localName.equals("points")) {
			currentSkill.setPoints(Long.parseLong(currentText));
		}
		else if (localName.equals("points_progress")) {
			currentSkill.setPointsProgress(Double.parseDouble(currentText));
		}
		else if (localName.equals("rank")) {
			currentSkill.setRank(currentText);
		}
		else if (localName.equals("rank_progress")) {
			currentSkill.setRankProgress(Double.parseDouble(currentText));
		}
		else if (localName.equals("locked")) {
			// Only "true", ignoring case, gives true; "1" gives false.
			currentSkill.setLocked(Boolean.parseBoolean(currentText));
		}
		else if (localName.equals("description")) {
			currentSkill.setDescription(currentText);
		}
		else if (localName.equalsIgnoreCase("sort")) {
			// Matched ignoring case, so Sort also counts.
			sort = currentText;
		}
		else {
			Log.d(TAG, "Ignoring content: " + currentText);
		}

		currentText = "";

		// Checked after the text reset; the skill tag itself reaches the logging branch above
		// first.
		if (localName.equals("skill")) {
			skills.add(currentSkill);
			currentSkill = null;
		}
	}

}
