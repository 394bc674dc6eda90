// Stand-in for minimizeutils' TagHandler: handles one element, matched on its local name, and
// hands the elements nested in it (at any depth) to the first child handler registered for their
// name. Its element's whole text, including the text of nested elements no child handles, reaches
// handleCharacterData once, at the element's end, when there is any.
package com.mimminito.minimizeutils.xml;

import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.List;

public class TagHandler {

	private final String mTagName;
	private final List<TagHandler> mChildren = new ArrayList<TagHandler>();
	private final StringBuilder mText = new StringBuilder();
	private TagHandler mCurrentChild;
	private boolean mActive;
	// Depth of the nested elements inside this one that no child handles.
	private int mUnhandledDepth;

	public TagHandler(String tagName) {
		mTagName = tagName;
	}

	public void addChildTagHandler(TagHandler handler) {
		mChildren.add(handler);
	}

	public void handleStartTag() throws SAXException {
	}

	public void handleEndTag() throws SAXException {
	}

	public void handleCharacterData(String characterData) throws SAXException {
	}

	public void handleEndDocument() throws SAXException {
	}

	/**
	 * @return whether this handler took the element
	 */
	boolean startElement(String localName) throws SAXException {
		if (!mActive) {
			if (!mTagName.equals(localName)) {
				return false;
			}
			mActive = true;
			mUnhandledDepth = 0;
			mCurrentChild = null;
			mText.setLength(0);
			handleStartTag();
			return true;
		}
		if (mCurrentChild != null) {
			mCurrentChild.startElement(localName);
			return true;
		}
		for (TagHandler child : mChildren) {
			if (child.startElement(localName)) {
				mCurrentChild = child;
				return true;
			}
		}
		mUnhandledDepth++;
		return true;
	}

	void characters(char[] ch, int start, int length) {
		if (!mActive) {
			return;
		}
		if (mCurrentChild != null) {
			mCurrentChild.characters(ch, start, length);
		} else {
			mText.append(ch, start, length);
		}
	}

	/**
	 * @return whether this handler's own element ended
	 */
	boolean endElement() throws SAXException {
		if (!mActive) {
			return false;
		}
		if (mCurrentChild != null) {
			if (mCurrentChild.endElement()) {
				mCurrentChild = null;
			}
			return false;
		}
		if (mUnhandledDepth > 0) {
			mUnhandledDepth--;
			return false;
		}
		mActive = false;
		if (mText.length() > 0) {
			handleCharacterData(mText.toString());
		}
		handleEndTag();
		return true;
	}
}
