package com.norrinor.eu.virtualtycoon.communication.parser;

import com.norrinor.eu.virtualtycoon.models.NorrinorNotification;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Parser to extract Notification objects from the API notifications service.
 * 
 * 
 */
public class NotificationsXMLParser extends XMLParser
{

	/**
	 * Notifications array, results are stored here.
	 */
	public ArrayList<NorrinorNotification> notifications = new ArrayList<NorrinorNotification>();
	/**
	 * Notification that is currently being created.
	 */
	private NorrinorNotification currentNotification = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		super.startElement(uri, localName, qName, attributes);

		// An action, id, created, title or body element outside a notification finds
		// currentNotification null.
		if (localName.equalsIgnoreCase("notification")) {
			currentNotification = new NorrinorNotification();

			// the notification is read only if the unread attribute is "0"
			if (attributes.getValue("unread") != null) {
				// Only unread="0" marks the notification as read. Any other value counts as
				// unread.
				currentNotification.setRead(attributes.getValue("unread").equals("0"));
			}
			else {
				// A missing unread attribute also counts as unread.
				currentNotification.setRead(false);
			}
		}
		else if (localName.equalsIgnoreCase("action")) {
			// in case there is an action with this notification, we need to store the name and parameters
			if (attributes.getValue("name") != null) {
				currentNotification.setActionName(attributes.getValue("name"));
			}

			// Attribute index 0 is always skipped, and the rest become args in the order the
			// parser reports them. For example, name="open" id="5" tab="2" gives {"5", "2"}.
			if (attributes.getLength() > 1) {
				String[] actionArgs = new String[attributes.getLength() - 1];

				for (int i = 1; i < attributes.getLength(); i++) {
					actionArgs[i - 1] = attributes.getValue(i);

					Log.d(TAG, "Read attr " + attributes.getLocalName(i) + "=" + attributes.getValue(i));
				}

				currentNotification.setActionArgs(actionArgs);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("id")) {
			currentNotification.setId(currentText);
		}
		else if (localName.equalsIgnoreCase("created")) {
			currentNotification.setCreated(currentText);
		}
		else if (localName.equalsIgnoreCase("title")) {
			currentNotification.setTitle(currentText);
		}
		else if (localName.equalsIgnoreCase("body")) {
			currentNotification.setBody(currentText);
		}

		// This is reset before the notification check, so text left from the last child never
		// leaks into the next notification.
		currentText = "";

		if (localName.equals("notification")) {
			// The notification is stored only when its closing tag is seen. It is then cleared so
			// the next one starts as a new object.
			notifications.add(currentNotification);
			currentNotification = null;
		}
	}

}
