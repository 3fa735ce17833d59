/*
 * Reads an InLine element into its Impression list and Creatives, and gives direct access to the
 * linear creative's clicks and tracking events. Construction fails with an
 * IllegalArgumentException when no Creative has a Linear, so every InLine that exists has one.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;

import java.util.List;

/**
 * The InLine element of a VAST Ad: its impressions and the creatives with the media to play.
 */
public class InLine {

	private final List<Impression> impressions;
	private final Creatives creatives;

	InLine(Element element) {
		impressions = Impression.listOf(element);
		// A missing Creatives child becomes an empty Creatives, which then fails the check below.
		creatives = new Creatives(VAST.child(element, "Creatives"));
		// Only linear video is played, so an InLine without one can't be shown.
		if (creatives.getLinearCreative() == null) {
			throw new IllegalArgumentException("VAST InLine holds no Linear creative");
		}
	}

	public List<Impression> getImpressions() {
		return impressions;
	}

	public Creatives getCreatives() {
		return creatives;
	}

	/**
	 * Never throws, since the constructor ensured a linear creative, but returns null when the
	 * Linear has no VideoClicks; the same holds for the tracking events below.
	 */
	public VideoClicks getLinearCreativeVideoClicks() {
		return creatives.getLinearCreative().getLinear().getVideoClicks();
	}

	public TrackingEvents getLinearCreativeTrackingEvents() {
		return creatives.getLinearCreative().getLinear().getTrackingEvents();
	}
}
