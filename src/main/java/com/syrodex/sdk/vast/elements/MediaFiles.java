/*
 * Collects a Linear's MediaFile children into a list in document order; a null element, when the
 * Linear has no MediaFiles, leaves the list empty rather than null.
 */
package com.syrodex.sdk.vast.elements;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The MediaFiles of a Linear creative, in document order (empty in a Wrapper).
 */
public class MediaFiles {

	private final List<MediaFile> mediaFileList = new ArrayList<MediaFile>();

	MediaFiles(Element element) {
		for (Element mediaFile : VAST.children(element, "MediaFile")) {
			mediaFileList.add(new MediaFile(mediaFile));
		}
	}

	public List<MediaFile> getMediaFileList() {
		return mediaFileList;
	}
}
