/*
 * Tracks an ad view's current display state, the state before it, and a separate download state.
 * changeStateToNew moves the current state into the previous slot before storing the new one. The
 * is... queries read one or both slots to tell where the view is, for example browser shown after
 * a landing page. resetAdStateToInit returns both the view state and the download state to their
 * initial values.
 */
package com.syrodex.sdk;

import com.syrodex.util.RFMLog;

import java.util.Map;
import java.util.WeakHashMap;

public class AdState {
	/**
	 * The queries below group these values; for example, LANDING_DISP and BROWSER_DISP both count
	 * as landing view.
	 */
	public enum AdViewState {
		INIT, BANNER_REQ, BANNER_CACHE_REQ, BANNER_DISP, RESIZED, LANDING_REQ, LANDING_DISP, BROWSER_DISP, INTERSTITIAL_CACHE_REQ, INTERSTITIAL_REQ, INTERSTITIAL_DISP, READY_TO_DISPLAY

	}

	protected enum AdDownloadState {
		DOWNLOAD_INIT, DOWNLOAD_STARTED, DOWNLOAD_FAILED, DOWNLOAD_COMPLETE
	}

	/**
	 * After construction this changes only through setmAdDownloadStatus, independently of the view
	 * state; only resetAdStateToInit resets both together.
	 */
	private AdDownloadState downloadStatus = AdDownloadState.DOWNLOAD_INIT;
	private AdViewState viewState = AdViewState.INIT;
	/**
	 * Holds whatever state was current before the last changeStateToNew call; the direct setters
	 * bypass that and can set either slot on its own.
	 */
	private AdViewState previousViewState = AdViewState.INIT;

	public AdState() {
		downloadStatus = AdDownloadState.DOWNLOAD_INIT;
		viewState = AdViewState.INIT;
		previousViewState = AdViewState.INIT;
	}

	/*
	 * Getters and setters for the RFMAdView state
	 */
	public AdViewState getmRFMAdViewState() {
		return viewState;
	}

	public AdViewState getmRFMAdViewPrevState() {
		return previousViewState;
	}

	public AdViewState getCurrentState() {
		return viewState;
	}

	public AdDownloadState getmAdDownloadStatus() {
		return downloadStatus;
	}

	/**
	 * True only for the pair current BROWSER_DISP with previous LANDING_DISP, which
	 * changeStateToNew leaves when moving from LANDING_DISP to BROWSER_DISP.
	 */
	public boolean isTransitionFromBrowserToLanding() {
		boolean transitionFromBrowserToLanding = false;
		if((viewState == AdViewState.BROWSER_DISP) && (previousViewState == AdViewState.LANDING_DISP)){
			transitionFromBrowserToLanding = true;
		}
		return transitionFromBrowserToLanding;
	}

	public boolean isTransitionFromBrowserToInterstitial() {
		boolean transitionFromBrowserToInterstitial = false;

		if((viewState == AdViewState.BROWSER_DISP) && (previousViewState == AdViewState.INTERSTITIAL_DISP)){
			transitionFromBrowserToInterstitial = true;
		}
		return transitionFromBrowserToInterstitial;
	}

	public boolean isAdInLandingView() {

		boolean adInLandingView = false;

		if ((viewState == AdViewState.LANDING_DISP) ||
				(viewState == AdViewState.BROWSER_DISP)) {
			adInLandingView = true;
		}

		return adInLandingView;
	}

	public boolean isAdInBannerView() {
		boolean adInBannerView = false;

		if (viewState == AdViewState.BANNER_DISP) {
			adInBannerView = true;
		}

		return adInBannerView;
	}

	public boolean isAdInInit() {
		boolean adview_init = false;
		if (viewState == AdViewState.INIT) {
			adview_init = true;
		}
		return adview_init;
	}

	/**
	 * Cache requests such as BANNER_CACHE_REQ and INTERSTITIAL_CACHE_REQ don't count as waiting;
	 * isAdInPreCachedState covers them.
	 */
	public boolean isAdInWaiting() {
		boolean adwaiting = false;
		if ((viewState == AdViewState.BANNER_REQ) ||
				(viewState == AdViewState.LANDING_REQ) ||
				(viewState == AdViewState.INTERSTITIAL_REQ)) {
			adwaiting = true;
		}
		return adwaiting;
	}

	/**
	 * Checks the previous slot too, so after INTERSTITIAL_DISP then BROWSER_DISP this still
	 * returns true. One more change, for example to INIT, leaves previous BROWSER_DISP and makes
	 * it false.
	 */
	public boolean isAdInterstitial() {
		boolean adInterstitial = false;
		if ((viewState == AdViewState.INTERSTITIAL_REQ || previousViewState == AdViewState.INTERSTITIAL_REQ) ||
				(viewState == AdViewState.INTERSTITIAL_DISP || previousViewState == AdViewState.INTERSTITIAL_DISP)) {
			adInterstitial = true;
		}
		return adInterstitial;
	}

	public boolean isResizedAd() {
		boolean resized = false;
		if (viewState == AdViewState.RESIZED) {
			resized = true;
		}
		return resized;
	}

	public boolean isAdInPreCachedState() {
		boolean ispreCachedState = false;
		if (viewState == AdViewState.INTERSTITIAL_CACHE_REQ || viewState == AdViewState.BANNER_CACHE_REQ) {
			ispreCachedState = true;
		}
		return ispreCachedState;
	}

	public boolean isAdReadyToDisplay(){
		boolean isAdReadyToDisplay = false;
		if(viewState == AdViewState.READY_TO_DISPLAY){
			isAdReadyToDisplay = true;
		}
		return isAdReadyToDisplay;
	}



	public void setmRFMAdViewState(AdViewState _mRFMAdViewState) {
		this.viewState = _mRFMAdViewState;
	}

	public void setmRFMAdViewPrevState(AdViewState _mRFMAdViewPrevState) {
		this.previousViewState = _mRFMAdViewPrevState;
	}

	/**
	 * Synchronized to avoid multiple threads making changes to the same AdState
	 */
	public synchronized void changeStateToNew(AdViewState newState,String logtag) {
		if (RFMLog.canLogDebug()) {
			Map<String, String> logCategories = new WeakHashMap<String, String>();
			logCategories.put("desc", viewState + " --> " + newState);
			RFMLog.formatLog(logtag,
					"stateChange",
					logCategories,
					RFMLog.DEBUG);
		}

		// The old state must be saved as previous before it is overwritten; in the other order,
		// previous would equal the new state.
		setmRFMAdViewPrevState(viewState);
		setmRFMAdViewState(newState);
	}

	protected void setmAdDownloadStatus(AdDownloadState newStatus,String tag) {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(tag,
					"addownloadstate", downloadStatus
					+ "-->" + newStatus);
		}

		downloadStatus = newStatus;
	}


	/**
	 * The previous slot keeps the state from before the reset. For example, from BANNER_DISP the
	 * result is INIT with previous BANNER_DISP, not INIT in both slots.
	 */
	protected void resetAdStateToInit(String tag) {
		changeStateToNew(AdViewState.INIT,tag);
		setmAdDownloadStatus(AdDownloadState.DOWNLOAD_INIT,tag);
	}

	/**
	 * Read-only set of the same queries, though some names differ from AdState's own methods, such
	 * as getRFMAdViewState, isAdInPreCacheState and isAdResized.
	 */
	public interface AdStateRO {
		public AdViewState getRFMAdViewState();

		public AdViewState getRFMAdViewPrevState();

		public AdViewState getCurrentState();

		public AdDownloadState getmAdDownloadStatus();

		public boolean isTransitionFromBrowserToLanding();
		public boolean isTransitionFromBrowserToInterstitial();

		public boolean isAdInLandingView();

		public boolean isAdInBannerView();

		public boolean isAdInInit();

		public boolean isAdInWaiting();

		public boolean isAdInterstitial();

		public boolean isAdInPreCacheState();

		public boolean isAdResized();

		public boolean isAdReadyToDisplay();
	}
}
