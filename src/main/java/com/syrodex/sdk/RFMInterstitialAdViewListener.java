package com.syrodex.sdk;

/**
 * Passing this type to RFMAdView.setRFMAdViewListener selects its own overload; both overloads
 * store into the same field.
 */
public interface RFMInterstitialAdViewListener extends RFMAdViewListener{
    /**
     * Callback before interstitial ad is dismissed.
     *
     * @param RFMAdView
     *            RFMAdView which receives this event
     */
    public void onInterstitialAdWillDismiss(RFMAdView RFMAdView);

    /**
     * Callback after interstitial ad is dismissed.
     *
     * @param RFMAdView
     *            RFMAdView which is dismissed
     */
    public void onInterstitialAdDismissed(RFMAdView RFMAdView);
}
