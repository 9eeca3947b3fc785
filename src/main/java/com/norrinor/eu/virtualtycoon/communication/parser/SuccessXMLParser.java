package com.norrinor.eu.virtualtycoon.communication.parser;

/**
 * Parser used to extract messages and status information.
 * Can be used with requests where nothing but the success status and simple user messages are important within a
 * normal request.
 * 
 */
public class SuccessXMLParser extends XMLParser
{

	/**
	 * Default message, to be set in constructor.
	 */
	private String defaultMessage = "";

	/**
	 * Constructor without a default message. If success is not contained in the response,
	 * and the message is missing, message will be set to empty string "".
	 */
	public SuccessXMLParser()
	{
	}

	/**
	 * Constructor with a default message. If success is not contained in the response,
	 * and the message is missing, message will be replaced with defaultMessage.
	 * 
	 * @param defaultMessage Message to be used if server advertises failure, but no user-readable
	 *            failure message is sent.
	 */
	public SuccessXMLParser(String defaultMessage)
	{
		// A null default keeps the empty string.
		if (defaultMessage != null) {
			this.defaultMessage = defaultMessage;
		}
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
