/*
 * Immutable holder for one tracking URL, stored by TrackingEvents under its event name.
 */
package com.syrodex.sdk.vast.elements;

/**
 * A Tracking URL of TrackingEvents.
 */
public class Tracking {

	private final String trackingUrl;

	Tracking(String trackingUrl) {
		this.trackingUrl = trackingUrl;
	}

	public String getTrackingUrl() {
		return trackingUrl;
	}
}
