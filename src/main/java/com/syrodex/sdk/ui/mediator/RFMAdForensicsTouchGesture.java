/*
 * Subclasses receive touches through onTouchEvent and call sendData once they detect a gesture;
 * sendData forwards the event to the RFMTouchListener attached from within this package.
 */
package com.syrodex.sdk.ui.mediator;

import android.util.Log;
import android.view.MotionEvent;

/**
 * Abstract touch gesture handler that reports detected gestures to a touch listener.
 *
 */

public abstract class RFMAdForensicsTouchGesture {

	private final String tag = "RFMAdForensicsTouchGesture";

	private RFMTouchListener touchListener;


	/**
	 * Package-private and final, so only code in this package can attach the listener, and
	 * subclasses cannot change how it is stored.
	 */
	final void setTouchListener(RFMTouchListener touchListener){

		this.touchListener = touchListener;
	}

	/**
	 * Method triggered to pass on the touch data for further processing
	 *
	 * @param motionEvent

	 */
	public abstract boolean onTouchEvent(final MotionEvent motionEvent);

	/**
	 * Notifies the touch listener that a gesture was detected.
	 *
	 * 
	 */
	public final void sendData() {
		// Without a listener the gesture is dropped after an error log.
		if (null != touchListener) {
			touchListener.onGestureDetected();
		} else {
			Log.e(tag, "RFMGestureListener is null!");
		}
	}



}
