/*
 * Builds a lookup from event name to a single Tracking URL out of the Tracking children of a
 * TrackingEvents element.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

/**
 * The TrackingEvents of a Linear creative, by event name (creativeView, start, firstQuartile,
 * midpoint, thirdQuartile, complete, pause, resume, expand, collapse, ...).
 */
public class TrackingEvents {

	private final Map<String, Tracking> trackingMap = new HashMap<String, Tracking>();

	TrackingEvents(Element element) {
		for (Element tracking : VAST.children(element, "Tracking")) {
			String url = VAST.text(tracking);
			// The first tracker of an event is the one kept.
			if (!url.isEmpty() && !trackingMap.containsKey(tracking.getAttribute("event"))) {
				trackingMap.put(tracking.getAttribute("event"), new Tracking(url));
			}
		}
	}

	/** The tracker of this event, or null when the creative has none. */
	public Tracking getTrackingMapByType(String eventType) {
		// The lookup is exact and case-sensitive, so "Start" does not find "start".
		return trackingMap.get(eventType);
	}
}
