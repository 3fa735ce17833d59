/*
 * A single callback; SmartTagHandler always passes null for apiType and contentType.
 */
package com.syrodex.sdk;

/**
 * Receives the creative fetched for a smart tag. A null adContent means the tag failed to load.
 */
public interface SmartTagResponseHandler {

	public void processSmartTag(String adContent, String apiType, String contentType);
}
