/*
 * Immutable holder for one click-tracking URL, which VideoClicks builds from the trimmed,
 * non-empty text of a ClickTracking element.
 */
package com.syrodex.sdk.vast.elements;

/**
 * A ClickTracking URL of VideoClicks.
 */
public class ClickTracking {

	private final String clickTrackingUrl;

	ClickTracking(String clickTrackingUrl) {
		this.clickTrackingUrl = clickTrackingUrl;
	}

	public String getClickTrackingUrl() {
		return clickTrackingUrl;
	}
}
