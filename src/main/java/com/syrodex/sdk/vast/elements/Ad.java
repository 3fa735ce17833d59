/*
 * Builds one VAST Ad from its element: a Wrapper child is used when present, otherwise the InLine
 * child, and an element with neither is rejected, so exactly one of the two getters returns
 * non-null.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;

/**
 * A VAST Ad, holding either an InLine or a Wrapper.
 */
public class Ad {

	private InLine inLine;
	private Wrapper wrapper;

	Ad(Element element) {
		Element wrapperElement = VAST.child(element, "Wrapper");
		// When both children are present, the Wrapper wins and the InLine is not parsed.
		if (wrapperElement != null) {
			wrapper = new Wrapper(wrapperElement);
		} else {
			Element inLineElement = VAST.child(element, "InLine");
			if (inLineElement == null) {
				throw new IllegalArgumentException("VAST Ad holds neither InLine nor Wrapper");
			}
			inLine = new InLine(inLineElement);
		}
	}

	public boolean isWrapper() {
		return wrapper != null;
	}

	public Wrapper getWrapper() {
		return wrapper;
	}

	public InLine getInLine() {
		return inLine;
	}
}
