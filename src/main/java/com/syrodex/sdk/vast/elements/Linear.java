/*
 * Reads a Linear element into its media files, video clicks and tracking events, each parsed by
 * its own class from the matching child element.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;

/**
 * A Linear creative: its media files, click URLs and tracking events.
 */
public class Linear {

	private final MediaFiles mediaFiles;
	private final VideoClicks videoClicks;
	private final TrackingEvents trackingEvents;

	Linear(Element element) {
		// A missing MediaFiles child still yields a MediaFiles with an empty list, whereas a
		// missing VideoClicks or TrackingEvents leaves that field null.
		mediaFiles = new MediaFiles(VAST.child(element, "MediaFiles"));
		Element clicks = VAST.child(element, "VideoClicks");
		videoClicks = clicks == null ? null : new VideoClicks(clicks);
		Element events = VAST.child(element, "TrackingEvents");
		trackingEvents = events == null ? null : new TrackingEvents(events);
	}

	public MediaFiles getMediaFiles() {
		return mediaFiles;
	}

	/** Null when the Linear has no VideoClicks. */
	public VideoClicks getVideoClicks() {
		return videoClicks;
	}

	/** Null when the Linear has no TrackingEvents. */
	public TrackingEvents getTrackingEvents() {
		return trackingEvents;
	}
}
