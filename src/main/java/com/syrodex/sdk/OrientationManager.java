/*
 * setOrientation records the Activity's requested orientation on its first successful call, then
 * applies the new one. resetOrientation puts the recorded value back and clears the record, so the
 * next set records afresh. The saved flag is the only state the two share.
 */
package com.syrodex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.syrodex.util.RFMLog;

/**
 * Locks the Activity's orientation while a full-screen ad plays and gives the Activity back the
 * orientation it had before.
 */
public class OrientationManager
{
	private static final String LOG_TAG = "OrientationManager";

	public enum Orientation
	{
		LANDSCAPE
	}

	private Context context;
	private boolean saved = false;
	private int savedOrientation;

	public OrientationManager(Context context)
	{
		this.context = context;
	}

	/**
	 * Sets the orientation when the context is an Activity and the ad is an interstitial. forced
	 * fixes the one landscape side; otherwise the sensor may flip it. Returns whether it was set.
	 */
	public boolean setOrientation(Orientation orientation, boolean forced, AdState.AdStateRO adState)
	{
		if (!(context instanceof Activity) || adState == null || !adState.isAdInterstitial())
		{
			return false;
		}
		Activity activity = (Activity) context;
		// Only the first call saves: setting landscape twice from portrait still restores
		// portrait, not the landscape of the first call.
		if (!saved)
		{
			savedOrientation = activity.getRequestedOrientation();
			saved = true;
		}
		switch (orientation)
		{
			case LANDSCAPE:
				activity.setRequestedOrientation(forced ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
		}
		if (RFMLog.canLogVerbose())
		{
			RFMLog.v(LOG_TAG, "orientation", "Orientation set to " + orientation);
		}
		return true;
	}

	/**
	 * Restores the orientation saved by the first setOrientation; nothing when none was set.
	 */
	public void resetOrientation()
	{
		// saved only becomes true for an Activity context, so with a plain Context this does
		// nothing.
		if (saved && context instanceof Activity)
		{
			((Activity) context).setRequestedOrientation(savedOrientation);
			saved = false;
		}
	}
}
