/*
 * Pairs one request URL with the XML parser and the StringTable that its response belongs to. A
 * batch sent through sendMessages therefore keeps each reply tied to its own table.
 */
package com.norrinor.eu.virtualtycoon.communication;

import com.norrinor.eu.virtualtycoon.communication.parser.StringTableXMLParser;
import com.norrinor.eu.virtualtycoon.models.database.StringTable;

public class ParseThis
{
	private String url;
	private StringTableXMLParser parser;
	private StringTable stringTable;

	/**
	 * The constructor assigns the fields through the setters.
	 */
	public ParseThis(String url, StringTableXMLParser parser, StringTable stringTable)
	{
		setUrl(url);
		setParser(parser);
		setStringTable(stringTable);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public StringTableXMLParser getParser()
	{
		return parser;
	}

	public void setParser(StringTableXMLParser parser)
	{
		this.parser = parser;
	}

	public StringTable getStringTable()
	{
		return stringTable;
	}

	public void setStringTable(StringTable stringTable)
	{
		this.stringTable = stringTable;
	}
}
