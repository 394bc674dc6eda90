// Stand-in for minimizeutils' MinimizeXMLParser: a namespace-aware SAX parser that drives a tree
// of TagHandlers from its root handler.
package com.mimminito.minimizeutils.xml;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Every SAX event goes straight to the one root handler, so setElementHandler must come before
 * parse.
 */
public class MinimizeXMLParser extends DefaultHandler {

	private final XMLReader mReader;
	private TagHandler mRootHandler;

	public MinimizeXMLParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		mReader = factory.newSAXParser().getXMLReader();
		mReader.setContentHandler(this);
	}

	public void setElementHandler(TagHandler handler) {
		mRootHandler = handler;
	}

	public void parse(InputSource source) throws IOException, SAXException {
		mReader.parse(source);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		mRootHandler.startElement(localName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mRootHandler.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		mRootHandler.endElement();
	}

	@Override
	public void endDocument() throws SAXException {
		mRootHandler.handleEndDocument();
	}
}
