/*
 * Reads one MediaFile element: its delivery, type, size and bitrate attributes, and the video URL
 * from its text.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;

/**
 * A MediaFile of a Linear creative. Absent attributes read as null strings or 0.
 */
public class MediaFile {

	private final String delivery;
	private final String type;
	private final int width;
	private final int height;
	private final int bitrate;
	private final String videoUrl;

	MediaFile(Element element) {
		delivery = attribute(element, "delivery");
		type = attribute(element, "type");
		width = toInt(attribute(element, "width"));
		height = toInt(attribute(element, "height"));
		bitrate = toInt(attribute(element, "bitrate"));
		// The text is trimmed, so whitespace and newlines around a CDATA URL are dropped.
		videoUrl = VAST.text(element);
	}

	private static String attribute(Element element, String name) {
		// DOM getAttribute returns an empty string for an absent attribute, so hasAttribute is
		// checked first to tell absent (null) from present but empty ("").
		return element.hasAttribute(name) ? element.getAttribute(name).trim() : null;
	}

	/**
	 * Parses a trimmed attribute: "720" gives 720, while null (absent), "" or "720px" make
	 * parseInt throw NumberFormatException and give 0.
	 */
	private static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getDelivery() {
		return delivery;
	}

	public String getType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The bitrate in kbps, 0 when absent or not a number. */
	public int getBitrateAsInt() {
		return bitrate;
	}

	public String getVideoUrl() {
		return videoUrl;
	}
}
