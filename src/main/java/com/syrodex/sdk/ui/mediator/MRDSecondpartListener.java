/*
 * Callbacks for a second part loading, failing to load, and closing.
 */
package com.syrodex.sdk.ui.mediator;

public interface MRDSecondpartListener {

	public void onSecondPartLoaded();
	
	public void onSecondPartLoadFailed(String msg);
	
	public void onSecondPartClosed();
	
}
