package com.syrodex.sdk.ui.mediator;

import android.view.View;

/**
 * Callback Listener to deliver messages from adapter class
 */
public interface RFMCustomBannerListener {

	/**
	 * Called when SDK fails to load an Ad.
	 */
	void onAdFailed(String msg);

	/**
	 * Called when an Ad is clicked.
	 */
	void onAdClicked();

	/**
	 * Called when an Ad has been expanded. This is valid only in case of
	 * Banners.
	 */
	void onAdExpanded();

	/**
	 * Called when an Ad has been collapsed. This is valid only in case of
	 * Banners.
	 */
	void onAdCollapsed();

	/**
	 * Tells the mediator that ad has been loaded.<br><i>Required: <br>Mediator will expect the loaded view in this method.</i>
	 * @param v the ad view being loaded.
	 */
	void onAdLoaded(View v);

}
