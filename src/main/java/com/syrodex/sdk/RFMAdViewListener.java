package com.syrodex.sdk;

/**
 * Interface definition for a callback to be invoked by an RFMAdView.
 *
 */
public interface RFMAdViewListener {

    /* Ad View Event */
    public enum RFMAdViewEvent {
        /**
         * Passed to onAdStateChangeEvent. The full screen events come in pairs: WILL_DISPLAY
         * before DISPLAYED, and WILL_DISMISS before DISMISSED. AD_DISMISSED covers both the full
         * screen and the resized case.
         */
        FULL_SCREEN_AD_WILL_DISPLAY, /* Lifecycle event fired before start of full screen ad */
        FULL_SCREEN_AD_DISPLAYED, /* Lifecycle event fired when full screen ad is displayed */
        FULL_SCREEN_AD_WILL_DISMISS, /* Lifecycle event fired before full screen ad is dismissed */
        FULL_SCREEN_AD_DISMISSED, /* Lifecycle event fired when full screen ad is dismissed */
        RESIZED_AD_DISPLAYED, /* Lifecycle event fired when resized ad starts */
        RESIZED_AD_DISMISSED, /* Lifecycle event fired when resized ad ends */
        RESIZED_AD_FAILED, /* Lifecycle event fired when resized ad fails */
        AD_DISMISSED, /* Lifecycle event fired when full screen or resized ad is dismissed */
        AD_AVAILABLE_FROMCACHE,
        AD_NOTAVAILABLE
    }

    /**
     * Callback after RFMAdView is requested for new ad.
     *
     * @param adSpotId Identifier of RFMAdView which is requested
     */
    public void onAdRequested(RFMAdView RFMAdView, String adSpotId, boolean inCache);

    /**
     * Callback when new ad is successfully downloaded and it is ready to be displayed or is displayed.
     * It includes both banner ad and interstitial dialog response.
     *
     * @param RFMAdView
     */
    public void onAdReceived(RFMAdView RFMAdView);

    /**
     * Callback when error was encountered during ad request or ad
     * download.
     *
     * @param RFMAdView
     */
    public void onAdFailed(RFMAdView RFMAdView);

    /**
     * Callback when the lifecycle state of the ad view changes.
     *
     * @param RFMAdView
     *            RFMAdView for which event is fired
     * @param event
     *            Lifecycle Event table
     */
    public void onAdStateChangeEvent(RFMAdView RFMAdView, RFMAdViewEvent event);


    /**
     * Callback invoked when the ad is resized. RFMAdView is
     * notified of current width and height.
     *
     * @param newWidth
     *            Current width of RFMAdView
     * @param newHeight
     *            Current height of RFMAdView
     */
    public void onAdResized(RFMAdView RFMAdView, int newWidth, int newHeight);

    /**
     * Callback when the ad is displayed.
     *
     * @param RFMAdView
     */
    public void didDisplayAd(RFMAdView RFMAdView);

    /**
     * Callback when the ad could not be displayed.
     *
     * @param RFMAdView
     * @param error
     *            Error why display call failed
     */
    public void didFailedToDisplayAd(RFMAdView RFMAdView, String error);


}
