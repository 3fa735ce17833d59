package com.syrodex.sdk.ui.mediator;

/**
 * Callback Listener to deliver messages from adapter class.
 *
 */
public interface RFMCustomInterstitialListener {

	/**
	 * Called when SDK fails to load an Ad.
	 */
	void onAdFailed(String msg);

	/**
	 * Called when the Ad view is displayed. This is valid only in case of
	 * Interstitials. (Also refer onAdLoaded)
	 */
	void onAdDisplayed();

	/**
	 * Called when an Ad is clicked.
	 */
	void onAdClicked();

	/**
	 * Called when an Ad view is being closed. This is valid only in case of
	 * Interstitials.
	 */
	void onAdClosed();

	/**
	 * Called when an Ad has been loaded. This is valid only in case of
	 * Interstitials.
	 */
	void onAdLoaded();

}
