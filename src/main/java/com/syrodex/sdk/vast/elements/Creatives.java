/*
 * Picks, from the Creative children of a Creatives element, the one linear creative from which
 * InLine and Wrapper read their media, clicks and tracking.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;

/**
 * The Creatives element of an InLine or Wrapper.
 */
public class Creatives {

	private Creative linearCreative;

	/**
	 * A null element, as when the parent has no Creatives child, yields no children, so
	 * linearCreative stays null.
	 */
	Creatives(Element element) {
		// The first Creative holding a Linear is the one played; companions are not shown.
		for (Element creative : VAST.children(element, "Creative")) {
			Element linear = VAST.child(creative, "Linear");
			if (linear != null) {
				linearCreative = new Creative(new Linear(linear));
				break;
			}
		}
	}

	/** The first Creative holding a Linear, or null. */
	public Creative getLinearCreative() {
		return linearCreative;
	}
}
