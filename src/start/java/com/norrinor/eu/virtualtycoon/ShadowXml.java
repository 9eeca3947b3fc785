/*
 * Replaces android.util.Xml.parse under Robolectric, so the app's SAX handlers run on the JDK
 * parser. Malformed XML reaches the caller as a SAXException, as it would on a device, and a
 * failure to set up the parser is wrapped into one as well.
 */
package com.norrinor.eu.virtualtycoon;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The host's part for Xml.parse: a device parses with its native Expat library, which Robolectric
 * lacks, so here the JDK's namespace-aware SAX parser reads the text and drives the same handler.
 * robolectric.properties names this shadow, for the tests and the start command alike.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            // newDefaultInstance takes the JDK's built-in factory and ignores any other SAX
            // implementation on the class path.
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            // Without namespace awareness the reader may pass an empty localName, and the parsers
            // compare localName with the tag names.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
