/*
 * Callback through which RFMAdForensicsTouchGesture reports a recognised gesture to the creative
 * view.
 */
package com.syrodex.sdk.ui.mediator;

/**
 * Told when RFMAdForensicsTouchGesture recognises the ad quality report gesture.
 */
public interface RFMTouchListener
{
	public void onGestureDetected();
}
