package com.syrodex.sdk.ui.mediator;

import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.vast.elements.InLine;

import java.util.Map;

/**
 * Interface providing methods for action events and for handling the events for VAST video
 */
public interface VASTCreativeView {
	/**
	 * loads Ad Video Content.
	 * 
	 * @param inLine
	 * @param baseAdView
	 * @param adParams
	 */
	public void loadAdContent(InLine inLine, RFMAdView baseAdView,
			Map<String, Object> adParams);

	/**
	 * displays the loaded creative.
	 */
	public void displayCreative();
	
	/**
	 * cleans AdView if any.
	 */
	public void resetAdView();
	
	/**
	 * destroys the creative.
	 */
	public void destroy();
	
	/**
	 * Listener interface to get the vast ad state for triggering the tracking events
	 *
	 */
	public interface VASTCreativeViewListener {
		/**
		 * trigger impression event
		 */
		public void onImpressionEvent();

		/**
		 * trigger start event
		 */
		public void onStartEvent();

		/**
		 * trigger first quartile event
		 */
		public void onFirstQuartileEvent();

		/**
		 * trigger midpoint event
		 */
		public void onMidpointEvent();

		/**
		 * trigger third quartile event
		 */
		public void onThirdQuartileEvent();

		/**
		 * trigger complete event
		 */
		public void onCompleteEvent();

		/**
		 * trigger pause event
		 */
		public void onPauseEvent();

		/**
		 * trigger resume event
		 */
		public void onResumeEvent();

		/**
		 * trigger Expand event
		 */
		public void onExpandEvent();

		/**
		 * trigger Collapse event
		 */
		public void onCollapseEvent();

		/**
		 * trigger CreativeView event
		 */
		public void onCreativeViewEvent();

		/**
		 * trigger VideoClick Event
		 */
		public void onVideoClickEvent();

		/**
		 * post ad loaded event.
		 */
		public void onAdLoaded();
		
		/**
		 * post ad load failed event.
		 * @param errorMsg error message of exception
		 * @param resetAdView whether the ad view should be reset
		 */
		public void onAdLoadFailed(String errorMsg, boolean resetAdView);

		/**
		 * post ad failed to display.
		 * @param errorMsg error message of exception
		 * @param resetAdView whether the ad view should be reset
		 */
		public void onAdFailedToDisplay(String errorMsg, boolean resetAdView);
		
		
		/**
		 * Carrying out the process of dismissing interstitial ad.
		 */
		public void onInterstitialAdWillDismiss();
		
		/**
		 * Called when the interstitial ad has been dismissed.
		 */
		public void onInterstitialAdDismissed();
	}
}
