/*
 * loadAd builds an HTMLAdWebview over the ad state, makes this its listener, starts loading the
 * response against the current request server, and only then swaps it into the base ad view. The
 * webview answers through onAdLoaded or onAdLoadFailed, which become mediator listener calls; the
 * four full-screen callbacks pass straight through. resetMediatorAdView releases, detaches and
 * destroys the webview before the base reset.
 */
package com.syrodex.sdk.ui.mediator;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.syrodex.sdk.AdResponse;
import com.syrodex.util.RFMLog;

/**
 * Mediator for creativeApi "html". Shows the creative in an HTMLAdWebview inside the base ad view
 * and forwards the webview's callbacks to the mediator listener.
 */
public class HTMLAdMediator extends RFMBaseMediator implements HTMLAdWebview.HTMLAdWebViewListener {

	private HTMLAdWebview adWebview;

	@Override
	public void loadAd(AdResponse adResponse) {
		if (isReset) {
			return;
		}

		try {
			adWebview = new HTMLAdWebview(getBaseAdView().getContext(), getBaseAdView().getAdStateRO());
			adWebview.setmHTMLAdWebViewListener(this);
			// Loading starts before the webview is attached; a throw here leaves the old children
			// in place and reports a load failure.
			adWebview.loadAdResponse(adResponse, baseAdView.getCurrentRequestServerUrl());
			baseAdView.removeAllViews();
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			baseAdView.addView(adWebview, layoutParams);
		} catch (Exception e) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("HTMLAdMediator", "error", "Failed to load Ad, " + e.toString());
			}
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidFailToLoadAd("Failed to load html", true);
			}
		}
	}

	@Override
	public void loadAdWithParams(String adParams) {
		//This function is empty as we are not fetching ad here
	}

	@Override
	public void resetMediatorAdView() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("HTMLAdMediator", "cleanUp", "Reset HTMLAdWebview ");
		}

		try {
			if (isReset) {
				return;
			}

			// Release comes first, then removal from the hierarchy, then destroy, so a destroyed
			// WebView is never still attached.
			if (adWebview != null) {
				adWebview.release();
				if (baseAdView != null) {
					baseAdView.removeView(adWebview);
				}
				adWebview.destroy();
				adWebview = null;
			}
			// Also runs when no webview was made.
			resetMediator();
		} catch (Exception ex) {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean displayCreative() {
		// Null before loadAd and after reset, which makes display fail with an empty message.
		if (adWebview != null) {
			adWebview.setVisibility(View.VISIBLE);
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_HTML);
			}
			return true;
		} else {
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidFailedToDisplayAd("", true);
			}
			return false;
		}
	}

	@Override
	public void onAdLoaded() {
		// A load that finishes after reset is ignored.
		if (isReset) {
			return;
		}

		if (mMediatorListener != null) {
			// A cacheable ad counts as displayed once loaded; any other ad reports only that
			// loading finished.
			if (baseAdView.isCacheableAd()) {
				mMediatorListener.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_HTML);
			} else {
				mMediatorListener.OnMediatorDidFinishLoadingAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_HTML);
			}
		}
	}

	@Override
	public void onAdLoadFailed(String errorMessage) {
		if (isReset) {
			return;
		}

		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorDidFailToLoadAd("Failed to load html", true);
		}
	}

	@Override
	public void onFullScreenAdWillDisplay(boolean leaveApplication) {
		// The full-screen callbacks skip the isReset check, so they still reach the listener after
		// reset.
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorWillPresentFullScreenAd(leaveApplication);
		}
	}

	@Override
	public void onFullScreenAdDisplayed(boolean leaveApplication) {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatoDidPresentFullScreenAd(leaveApplication);
		}
	}

	@Override
	public void onFullScreenAdWillDismiss(boolean leaveApplication) {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorWillDismissFullScreenAd(leaveApplication);
		}
	}

	@Override
	public void onFullScreenAdDismissed(boolean leaveApplication) {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorDidDismissFullScreenAd(leaveApplication);
		}
	}
}
