/*
 * Reads a Wrapper element into its impressions, its optional linear creative and the URI of the
 * next VAST document. Unlike InLine, a Wrapper without a Linear is accepted, so the creative
 * accessors return null instead of throwing.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;

import java.util.List;

/**
 * The Wrapper element of a VAST Ad: the URI of the next VAST document and the trackers this
 * level adds to the ad's.
 */
public class Wrapper {

	private final List<Impression> impressions;
	private final Creative linearCreative;
	private final String vastAdTagUri;

	Wrapper(Element element) {
		impressions = Impression.listOf(element);
		linearCreative = new Creatives(VAST.child(element, "Creatives")).getLinearCreative();
		// Null when the Wrapper has no VASTAdTagURI child; an empty element gives "".
		vastAdTagUri = VAST.text(VAST.child(element, "VASTAdTagURI"));
	}

	public List<Impression> getImpressions() {
		return impressions;
	}

	/** Null when the Wrapper has no Linear creative or it has no VideoClicks. */
	public VideoClicks getLinearCreativeVideoClicks() {
		return linearCreative == null ? null : linearCreative.getLinear().getVideoClicks();
	}

	/** Null when the Wrapper has no Linear creative or it has no TrackingEvents. */
	public TrackingEvents getLinearCreativeTrackingEvents() {
		return linearCreative == null ? null : linearCreative.getLinear().getTrackingEvents();
	}

	public String getVASTAdTagUri() {
		return vastAdTagUri;
	}
}
