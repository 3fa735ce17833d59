/*
 * Impression trackers of an InLine or Wrapper, each an immutable URL read from the trimmed text of
 * an Impression element.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * An Impression tracker URL.
 */
public class Impression {

	private final String impressionUrl;

	Impression(String impressionUrl) {
		this.impressionUrl = impressionUrl;
	}

	/** The non-empty Impression children of an InLine or Wrapper. */
	static List<Impression> listOf(Element parent) {
		// E.g. three Impression children, one holding only whitespace, give a list of two in
		// document order; the list is new on each call and never null.
		List<Impression> impressions = new ArrayList<Impression>();
		for (Element element : VAST.children(parent, "Impression")) {
			String url = VAST.text(element);
			if (!url.isEmpty()) {
				impressions.add(new Impression(url));
			}
		}
		return impressions;
	}

	public String getImpressionUrl() {
		return impressionUrl;
	}
}
