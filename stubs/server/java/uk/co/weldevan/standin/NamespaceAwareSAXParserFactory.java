/*
 * Part of the host set-up, not a stand-in: on Android SAXParserFactory.newInstance() gives a
 * namespace-aware parser, while the JDK's default is not, so the app's SAX handlers would see an
 * empty localName. The host names this factory with -Djavax.xml.parsers.SAXParserFactory; it hands
 * every call to the JDK's own factory with namespace awareness on.
 */
package uk.co.weldevan.standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		mFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return mFactory.newSAXParser();
	}

	@Override
	public void setNamespaceAware(boolean awareness) {
		mFactory.setNamespaceAware(awareness);
	}

	@Override
	public boolean isNamespaceAware() {
		return mFactory.isNamespaceAware();
	}

	@Override
	public void setValidating(boolean validating) {
		mFactory.setValidating(validating);
	}

	@Override
	public boolean isValidating() {
		return mFactory.isValidating();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(name);
	}
}
