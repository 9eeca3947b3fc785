package com.norrinor.eu.virtualtycoon.communication.parser;

/**
 * Parser used to extract messages and status information from ping responses.
 * 
 */
public class PingXMLParser extends XMLParser
{

	/**
	 * Default message, to be set in constructor.
	 */
	private String defaultMessage = "";

	/**
	 * Constructor without a default message. If success is not contained in the ping response,
	 * and the message is missing, message will be set to empty string "".
	 */
	public PingXMLParser()
	{
	}

	/**
	 * Constructor with a default message. If success is not contained in the ping response,
	 * and the message is missing, message will be replaced with defaultMessage.
	 * 
	 * @param defaultMessage Message to be used if server advertises failure, but no user-readable
	 *            failure message is sent.
	 */
	public PingXMLParser(String defaultMessage)
	{
		// A null default keeps the empty string.
		if (defaultMessage != null) {
			this.defaultMessage = defaultMessage;
		}
	}

	@Override
	public boolean tryParse(String xml)
	{
		// An empty response or a SAX failure still reports true, unless an error tag set success
		// to false before parsing stopped.
		boolean result = super.tryParse(xml) || success;
		return result;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		// This only writes the message after failure. A non-empty user_message wins; otherwise any
		// closing tag fills an empty message with the default.
		if (!success && localName.equals("user_message") && !currentText.equals("")) {
			// if we have a user message in the response, use it instead of error message; the
			// text is collected since the last closing tag, so indentation before it is trimmed
			message = currentText.trim();
		}
		else if (!success && message.equals("")) {
			message = defaultMessage;
		}
		currentText = "";
	}
}
