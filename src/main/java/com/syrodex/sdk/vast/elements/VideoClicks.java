/*
 * Reads a VideoClicks element into one click-through URL and the list of click-tracker URLs.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The VideoClicks of a Linear creative: the click-through URL and the click trackers.
 */
public class VideoClicks {

	private final String clickThroughUrl;
	private final List<ClickTracking> clickTrackingList = new ArrayList<ClickTracking>();

	VideoClicks(Element element) {
		// With no ClickThrough child, child returns null and text passes it on, so the URL is null
		// rather than empty.
		clickThroughUrl = VAST.text(VAST.child(element, "ClickThrough"));
		for (Element tracking : VAST.children(element, "ClickTracking")) {
			String url = VAST.text(tracking);
			// Blank trackers are dropped; the rest keep document order.
			if (!url.isEmpty()) {
				clickTrackingList.add(new ClickTracking(url));
			}
		}
	}

	/** Null when there is no ClickThrough (always so in a Wrapper). */
	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public List<ClickTracking> getClickTrackingList() {
		return clickTrackingList;
	}
}
