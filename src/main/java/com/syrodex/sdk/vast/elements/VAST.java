/*
 * Parses a VAST XML string with the platform DOM parser and builds the Ad from the root's first Ad
 * child, while the static helpers children, child and text are what every element class here uses
 * to walk the DOM. All parsing happens in the constructor, so a VAST that was built holds a
 * complete Ad.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Root of a VAST 2.0 document. The XML is parsed once, in the constructor; malformed XML or a
 * document without an Ad throws an IllegalArgumentException.
 */
public class VAST {

	private final Ad ad;

	public VAST(String xml) {
		Element root;
		try {
			// The input is trimmed because whitespace before an XML declaration makes the parser
			// reject the document.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
		} catch (Exception e) {
			// Every failure lands here, including a null xml, whose trim throws inside the try.
			throw new IllegalArgumentException("Invalid VAST xml: " + e.getMessage(), e);
		}
		// Only the first Ad is played.
		Element adElement = child(root, "Ad");
		if (adElement == null) {
			throw new IllegalArgumentException("VAST xml holds no Ad");
		}
		ad = new Ad(adElement);
	}

	public Ad getAd() {
		return ad;
	}

	/** The direct children of parent with this tag name, in document order. */
	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent != null) {
			// Only direct children are scanned; text, comment and deeper nodes are skipped, and
			// tag names must match exactly.
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && name.equals(((Element) node).getTagName())) {
					list.add((Element) node);
				}
			}
		}
		return list;
	}

	/** The first direct child of parent with this tag name, or null. */
	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The trimmed text of an element, CDATA included; null for a missing element. */
	static String text(Element element) {
		// getTextContent joins the text of all descendants, so any nested markup is flattened into
		// the result.
		return element == null ? null : element.getTextContent().trim();
	}
}
