package com.syrodex.sdk;

import android.content.Context;
import android.graphics.Rect;

import java.util.List;

/**
 * UIManager interface to be implemented in the UIManager
 */
public interface AdUIManager {

	/**
	 * Displays the ad.
	 */
	boolean displayAd();

	/**
	 * Resets the ad views.
	 */
	void resetAdViews();

	/**
	 * Returns the ad view this manager drives.
	 */
	RFMAdView getAdView();

	/**
	 * Handles the parsed ad list for the request named by requestTag.
	 */
	void processResponse(String requestTag, List<AdResponse> list);

	/**
	 * Notifies the AdView about the positional change of the AdView.
	 *
	 * @param activityAdViewRect - The rect containing the bounds of the AdView, relative to the Activity.
	 */
	void activityAdPositionChanged(Rect activityAdViewRect);
	
	/**
	 * Sets the context to the UIManager
	 */
	void setContext(Context rActivity);
}
