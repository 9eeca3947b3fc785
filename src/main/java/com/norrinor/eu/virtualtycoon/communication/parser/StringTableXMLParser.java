package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.database.StringTableEntry;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Parser used to extract data from string_table requests.
 * Nested entries record the class id of their enclosing entry as parent.
 * 
 */
public class StringTableXMLParser extends XMLParser
{

	/**
	 * String table parsed from server response, full of StringTableEntry objects.
	 */
	public Hashtable<String, StringTableEntry> stringTable = new Hashtable<String, StringTableEntry>();

	/**
	 * Server checksum for the parsed string table.
	 */
	public String checksum = "";

	/**
	 * Id of the currently parsed entry.
	 */
	private String id = "";

	/**
	 * Entries that are currently open. The top entry receives character data and is the parent
	 * of any entry nested inside it.
	 */
	private Stack<StringTableEntry> entries = new Stack<StringTableEntry>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		super.startElement(uri, localName, qName, attributes);

		if (localName.equals("string_table")) {
			// this is the opening tag, store string table checksum
			checksum = attributes.getValue("chksum");
		}
		else if (localName.equals("string")) {
			// this is an entry, store class id
			id = attributes.getValue("id");

			// A top-level entry gets "" as its parent id.
			String parentId = "";
			if (!entries.empty()) {
				// A nested entry takes the class id of the entry directly enclosing it.
				parentId = entries.peek().getClassId();
			}

			// The text starts empty and is filled by characters() while this entry is on top of
			// the stack.
			entries.push(new StringTableEntry(id, parentId, ""));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// super also appends to currentText, which the has_latest and user_message handling relies
		// on.
		super.characters(ch, start, length);

		String chars = "";
		for (int i = start; i < start + length; i++) {
			chars += ch[i];
		}

		// Text goes only to the innermost open entry. For example, <string id="a">x<string
		// id="b">y</string>z</string> gives a="xz" and b="y". Text outside any string element is
		// not stored in the table.
		if (!entries.empty()) {
			entries.peek().setString(entries.peek().getString() + chars);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		super.endElement(uri, localName, qName);

		if (localName.equals("has_latest")) {
			// store whether or not stringtable file is up to date
			this.message = "has_latest";
			// The message is "has_latest" either way. Any value other than "1" also marks failure.
			if (!currentText.equals("1")) {
				success = false;
			}
		}
		else if (localName.equals("string")) {
			// <string> are data bearing tags, the entry has been parsed.
			StringTableEntry entry = entries.pop();
			// The pop matches the push in startElement. A later entry with the same id replaces
			// the earlier one.
			stringTable.put(entry.getClassId(), entry);
		}
		else if (localName.equals("error")) {
			// error tag, failed.
			success = false;
		}
		else if (localName.equals("user_message") && !success) {
			// use the user message as failure message
			this.message = currentText;
		}
		else {
			Log.d(TAG, "Ignoring content: " + currentText);
		}

		currentText = "";
	}
}
