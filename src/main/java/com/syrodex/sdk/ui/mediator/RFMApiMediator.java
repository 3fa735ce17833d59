/*
 * Shows a creative view built from an ad response inside the ad view, and passes that view's
 * callbacks on to the mediator listener. loadAd builds an RFMCreativeView with this mediator as
 * its listener and gives it the response and the current request server URL. It then clears the ad
 * view and adds the creative, full size and centered. Load results are dropped once resetMediator
 * has set isReset. resetMediatorAdView cleans up, detaches and destroys the creative, then clears
 * the shared listener and ad view references.
 */
package com.syrodex.sdk.ui.mediator;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.util.RFMLog;

public class RFMApiMediator extends RFMBaseMediator implements RFMCreativeView.RFMCreativeViewListener{
	
	private RFMCreativeView creativeView;

	@Override
	public void init(RFMMediatorListener listener, RFMAdView baseAdView) {
		super.init(listener, baseAdView);
	}
	
	@Override
	public void loadAd(AdResponse adResponse) {
		// After a reset the base ad view and listener are null, so loading stops here instead of
		// dereferencing them.
		if (isReset) {
			return;
		}
		
		try {
			creativeView = new RFMCreativeView(getBaseAdView().getContext(), null, this, getBaseAdView().getAdStateRO(),baseAdView.getRFMAdForensicsTouchGesture());
			
			// Set Ad response for creative load 
			creativeView.loadAdResponse(adResponse,baseAdView.getCurrentRequestServerUrl());
			// Earlier children are removed first, so the new creative is the only view in the ad
			// view.
			baseAdView.removeAllViews();
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			// Add view for creative
			baseAdView.addView(creativeView, layoutParams);

		} catch (Exception e) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMApiMediator", "error","Failed to load Ad, "+e.toString());
			}
			// Any exception from building, loading or attaching the creative ends up here and is
			// reported as a load failure with accumulate set to true.
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidFailToLoadAd("Failed to load html",true);
			}
		}
		
	}

	@Override
	public void loadAdWithParams(String adParams) {
		
		//This function is empty as we are not fetching ad here
		
	}
	
	@Override
	public void resetMediator() {
		super.resetMediator();
	}
	
	@Override
	public void resetMediatorAdView() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMApiMediator", "cleanUp","Reset RFMCreativeView ");
		}
		
		try {
			
			// This makes a second reset call do nothing beyond the log line, because the first
			// call already nulled baseAdView through resetMediator.
			if (isReset) {
				return;
			}
			
			if (creativeView != null) {
				// The creative is cleaned up while still attached, detached only if the ad view
				// still exists, and destroyed last.
				creativeView.cleanUp();
				if (baseAdView != null) {
					baseAdView.removeView(creativeView);
				}
				creativeView.destroy();
			}
			// This nulls the listener and ad view and sets isReset, so later creative callbacks
			// that check isReset are ignored.
			resetMediator();
		} catch (Exception ex) {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
		}
	}
	

	@Override
	public void onAdLoaded() {
		if (isReset) {
			return;
		}
		
		if (mMediatorListener != null) {
			// A cacheable ad is reported as already displayed. Any other ad is reported as
			// finished loading, which matches notifyLoadResult in RFMCustomMediator.
			if (baseAdView.isCacheableAd()) {
				mMediatorListener.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM);
			} else {
				mMediatorListener.OnMediatorDidFinishLoadingAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM);
			}
		}
	}

	@Override
	public void onAdLoadFailed(String reason) {

		if (isReset) {
			return;
		}
		
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorDidFailToLoadAd("Failed to load ad",true);
		}

	}
	
	@Override
	public void onFullScreenAdWillDisplay(boolean leaveApplication) {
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
	
	@Override
	public void onInterstitialAdWillDismiss() {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorWillDismissInterstitialAd();
		}
	}

	@Override
	public void onInterstitialAdDismissed() {
		// The interstitial's views are cleared from the ad view before the dismissal is reported.
		baseAdView.removeAllViews();

		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorDidDismissInterstitialAd();
		}
	}

	@Override
	public void onAdTouched() {
		if (mMediatorListener != null) {
			mMediatorListener.onAdTouched();
		}
	}

	@Override
	public void onBrowserIntentDisplay() {
		if(mMediatorListener != null){
			// A browser opened from the ad is reported to the listener as a full-screen
			// presentation with uiEvent true.
			mMediatorListener.OnMediatoDidPresentFullScreenAd(true);
		}
	}

	@Override
	public void onBrowserIntentDismissed() {
		if(mMediatorListener != null){
			mMediatorListener.OnBrowserDismissed();
		}
	}
	
	@Override
	public boolean displayCreative() {
		// creativeView is null until loadAd has constructed one. In that case display fails with
		// an empty reason and returns false.
		if(creativeView != null){
			creativeView.setVisibility(View.VISIBLE);
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM);
			}
			return true;
		}else{
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidFailedToDisplayAd("", true);
			}
			return false;
		}
	}

	@Override
	public void onGestureDetected() {
		if(mMediatorListener != null)
			mMediatorListener.onGestureDetected();
	}
	
	@Override
	public void onAutoRedirectBlocked(String blockedUrl){
		if(mMediatorListener != null){
			mMediatorListener.onAutoRedirectBlocked(blockedUrl);
		}
	}

}
