package com.norrinor.eu.virtualtycoon.communication.parser;

import android.util.Xml;

import com.norrinor.eu.virtualtycoon.utils.Log;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Base class for XMLParser implementations.
 * Provides functions to try and parse after the inherited state have been set.
 * To create new XMLParser subclasses, do the following:
 * <ul>
 * <li> Use the startElement() event handler (Override startElement() and call super.startElement() first!) to
 * trigger init events and make sure any data in tag attributes is read properly.
 * </li>
 * <li> Use the endElement() event handler (Override endElement() and call super.endElement() first!) to store
 * data from the currentText. Take special care to reset currentText to an empty string afterwards.
 * </li>
 * <li> Optionally use the endDocument() override to save final state.
 * </li>
 * </ul>
 * 
 * <p>
 * XMLParser subclasses are used to parse responses from the server.
 * As a rule of thumb, data needed to create fully working local model objects should be read out
 * in these event handlers.
 * </p>
 * 
 * 
 */
public class XMLParser implements ContentHandler
{

	/**
	 * This is the runtime class name, so log lines name the concrete subclass.
	 */
	public final String TAG = this.getClass().getSimpleName();

	/**
	 * User-readable, sentence-structured message extracted from the response.
	 * Stores failure message when failing.
	 * (Potentially) empty depending on parser implementation.
	 */
	public String message = "";

	/**
	 * Whether or not parser evaluated the xml successfully.
	 * Set to false when an error tag is found.
	 */
	public boolean success = true;

	/**
	 * The current local name in the document. Updated for every startElement call.
	 */
	protected String localName = "";

	/**
	 * Text collected since it was last reset.
	 */
	protected String currentText = "";

	/**
	 * Full xml that is being parsed, set in tryParse.
	 */
	protected String xml = "";

	/**
	 * Attemps to parse the xml and update internal state (tags, data).
	 * 
	 * @param xml The string that is to be parsed as server response.
	 * @return Success flag of the response, false if the xml is empty or could not be parsed.
	 */
	public boolean tryParse(String xml)
	{
		// Null or empty input returns false before any state is touched.
		if (xml == null || xml.equals("")) {
			// empty xml, cannot parse
			return false;
		}

		// Fields are never reset here, so a second call on the same instance starts from the state
		// the previous parse left.
		this.xml = xml;
		try {
			Log.d(TAG, "Parsing " + xml);

			// Handler callbacks run synchronously inside this call. Only SAXException is caught;
			// runtime exceptions from handlers propagate to the caller.
			Xml.parse(xml, this);
		}
		catch (SAXException e) {
			// parse failed, log and report failure
			Log.e(TAG, e.getMessage());
			// This returns false explicitly, because success may still be true when malformed XML
			// stops the parse.
			return false;
		}

		// success starts true and only handlers set it to false, so a document without an error
		// element reports true.
		return this.success;
	}

	/**
	 * onStartElement.
	 * Stores the current local name and marks the parse as failed on an error tag.
	 * IMPORTANT: Subclasses override this to read out params from the tag.
	 * 
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// This holds the most recently opened element, not the one being closed.
		this.localName = localName;
		// An error element at any depth marks the whole parse as failed.
		if (localName.equals("error")) {
			success = false;
		}
	}

	/**
	 * onCharacters.
	 * Stores content string in the instance, necessary since the content of an element
	 * may be delivered in several calls, so data needs to be aggregated into currentText.
	 * 
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Only the slice from start to start+length belongs to this call. The rest of the array
		// may hold unrelated data.
		String chars = "";
		for (int i = start; i < start + length; i++) {
			chars += ch[i];
		}

		// Text keeps accumulating across elements until a subclass resets it. Without a reset, a
		// parent's leading text joins its first child's text.
		currentText += chars;
	}

	/**
	 * onCloseElement.
	 * Override in subclasses to perform operations on data.
	 * 
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
	{

	}

	/**
	 * OnStartDocument.
	 * Called at the very beginning of every document.
	 * 
	 */
	@Override
	public void startDocument()
	{
	}

	/**
	 * OnEndDocument.
	 * Called at the very end of a document.
	 */
	@Override
	public void endDocument()
	{
	}

	/**
	 * OnStartPrefixMapping.
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri)
	{
	}

	/**
	 * onEndPrefixMapping.
	 */
	@Override
	public void endPrefixMapping(String prefix)
	{
	}

	/**
	 * onIgnorableWhitespace.
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
	{
	}

	/**
	 * onProcessingInstruction.
	 */
	@Override
	public void processingInstruction(String target, String data)
	{
	}

	/**
	 * onSetDocumentLocator.
	 */
	@Override
	public void setDocumentLocator(Locator locator)
	{
	}

	/**
	 * onSkippedEntity.
	 */
	@Override
	public void skippedEntity(String name)
	{
	}

}
