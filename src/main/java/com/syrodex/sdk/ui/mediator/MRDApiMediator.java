/*
 * Shows an MRAID creative inside the base ad view and translates the creative's events into
 * mediator-listener callbacks. loadAd builds an MRDCreativeView sized from the ad request,
 * replaces whatever the base view holds, and then attaches a listener that forwards load,
 * full-screen, interstitial, resize, browser, touch and gesture events. The isReset flag from the
 * base class stops new loads and drops load results once the mediator has been reset.
 * resetMediatorAdView tears the creative down, and displayCreative makes it visible.
 */
package com.syrodex.sdk.ui.mediator;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.util.RFMLog;

import java.util.List;

public class MRDApiMediator extends RFMBaseMediator {

	/**
	 * Null before the first load and after a reset; every method that uses it checks for null
	 * first.
	 */
	private MRDCreativeView creativeView;
	
	@Override
	public void init(RFMMediatorListener listener, RFMAdView adView) {
		super.init(listener, adView);
	}
	
	@Override
	public void loadAd(AdResponse adResponseObj) {
		
		// A reset mediator ignores new load requests.
		if(isReset){
			return;
		}
		try {
			creativeView = new MRDCreativeView(getBaseAdView().getContext(), null, null,getBaseAdView().getAdStateRO(),baseAdView.getRFMAdForensicsTouchGesture());
			String baseUrl = baseAdView.getCurrentRequestServerUrl();
			// The creative is sized from the request's width and height, then attached filling the
			// base view and centred.
			creativeView.loadAdWithSize(adResponseObj, baseUrl,baseAdView.getAdRequest().getRFMAdWidth(),baseAdView.getAdRequest().getRFMAdHeight());
			// Clearing the base view first ensures only the newest creative is shown.
			baseAdView.removeAllViews();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			baseAdView.addView(creativeView,lp);
		} catch (Exception e) {
			if(RFMLog.canLogErr()) {
				RFMLog.e("MRDApiMediator","adload","Failed to load MRAID Ad, "+e.toString());
				e.printStackTrace();
			}
			if(mMediatorListener!=null) {
				mMediatorListener.OnMediatorDidFailToLoadAd("error in loading html", true);
			}
			return;
		}

		try{
			creativeView.setMrdCreativeViewListener(new MRDCreativeView.MRDCreativeViewListener() {
				
				
				@Override
				public void onAdLoadFailed(String errMsg) {
					// Load results that arrive after a reset are dropped.
					if(isReset){
						return;
					}
					if(mMediatorListener!=null) {
						mMediatorListener.OnMediatorDidFailToLoadAd("error in loading html", true);
						
					}
					
				}
				
				@Override
				public void onAdLoaded() {
					//check whether ad instance is reset 
					if(isReset){
						return;
					}
					if(mMediatorListener!=null)  {
						// For cacheable ads a finished load is reported as already displayed
						// rather than as loading finished.
						if(baseAdView.isCacheableAd()) {
							mMediatorListener.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_MRAID);
						}
						else {
							mMediatorListener.OnMediatorDidFinishLoadingAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_MRAID);
						}
						
					}

				}

				@Override
				public void onFullScreenAdWillDisplay(boolean leaveApplication) {
					if(mMediatorListener != null){
						mMediatorListener.OnMediatorWillPresentFullScreenAd(leaveApplication);
					}
				}
				
				@Override
				public void onFullScreenAdDisplayed(boolean leaveApplication) {
					if(mMediatorListener != null){
						mMediatorListener.OnMediatoDidPresentFullScreenAd(leaveApplication);
					}
				}
				
				@Override
				public void onFullScreenAdDismissed(boolean leaveApplication) {
					if(mMediatorListener != null){
						mMediatorListener.OnMediatorDidDismissFullScreenAd(leaveApplication);
					}
				}

				@Override
				public void onFullScreenAdWillDismiss(boolean leaveApplication) {
					if(mMediatorListener != null){
						mMediatorListener.OnMediatorWillDismissFullScreenAd(leaveApplication);
					}
				}
				
				@Override
				public void onInterstitialAdWillDismiss() {
					if(mMediatorListener != null) {
						mMediatorListener.OnMediatorWillDismissInterstitialAd();
					}
				}
				
				@Override
				public void onInterstitialAdDismissed() {
					// The base view is emptied before the listener hears that the interstitial was
					// dismissed.
					baseAdView.removeAllViews();
					if(mMediatorListener != null) {
						mMediatorListener.OnMediatorDidDismissInterstitialAd();
					}
				}

				@Override
				public void onBrowserIntentDismissed() {
					if(mMediatorListener != null) {
						mMediatorListener.OnBrowserDismissed();
					}
				}
				@Override
				public void onBrowserIntentDisplay() {
					// Opening the browser is reported as a full-screen presentation that leaves
					// the application.
					if(mMediatorListener != null) {
						mMediatorListener.OnMediatoDidPresentFullScreenAd(true);
					}
				}
				

				@Override
				public void onAdResized(int width, int height) {
					if(mMediatorListener != null) {
						mMediatorListener.OnMediatorDidResized(width,height);
					}
					
				}

				@Override
				public void onResizedAdDismissed() {
					if(mMediatorListener != null) {
						mMediatorListener.OnMediatorResizedAdDismissed();
					}
					
				}

				@Override
				public void onAdResizeFailed(String error) {
					if(mMediatorListener != null) {
						mMediatorListener.OnMediatorResizedAdFailed(error);
					}
					
				}

				@Override
				public void storeImageToGalleryStatus(boolean stored,String message) {
					if(mMediatorListener != null) {
						// Only the message is forwarded; the stored flag is not passed on.
						mMediatorListener.OnMediatorResponseMessage(message);
					}	
				}
				
				@Override
				public void onAdTouched() {
					if(mMediatorListener != null) {
						mMediatorListener.onAdTouched();
					}	
				}
				@Override
				public void onGestureDetected() {
					if(mMediatorListener != null) {
						mMediatorListener.onGestureDetected();
					}
				}

				@Override
				public void onAutoRedirectBlocked(String url) {
					if(mMediatorListener != null) {
						mMediatorListener.onAutoRedirectBlocked(url);
					}
				}
			});
		} catch (Exception e) {
			if(RFMLog.canLogErr()) {
				RFMLog.e("MRDApiMediator","adload","Failed to load MRAID Ad, "+e.toString());
				e.printStackTrace();
			}
		}



	}

	@Override
	public void loadAdWithParams(String adParams) {}

	@Override
	public void resetMediator() {
		super.resetMediator();
		
		
	}

	@Override
	public void resetMediatorAdView() {
		if(RFMLog.canLogVerbose())
			RFMLog.v("MRDApiMediator","mraidreset","Reset MRDCreative");
		
		
		try{
			// Returns at once when already reset. Otherwise the creative is cleaned up, destroyed
			// and detached from the base view before the reference is cleared.
			if(isReset) {
				return;
			}

			if(creativeView != null) {
				creativeView.cleanUp();
				creativeView.destroy();
				if(baseAdView != null) {
					baseAdView.removeView(creativeView);
				}
				
				creativeView = null;
				
			}
			resetMediator();
			
		} catch(Exception e) {
			if(RFMLog.canLogVerbose())
				e.printStackTrace();
			
		}
	}

	@Override
	public void activityAdPositionChanged(Rect rect) {
		if(creativeView != null)
			creativeView.activityAdPositionChanged(rect);
	}
	
	@Override
	public void setContext(Context context) {
		if(creativeView != null)
			creativeView.setContext(context);
	}

	/**
	 * Returns false and reports a display failure with an empty message when no creative has been
	 * built, for example after a failed load or a reset.
	 */
	@Override
	public boolean displayCreative() {
		if(creativeView != null) {
			creativeView.setVisibility(View.VISIBLE);
			if(mMediatorListener != null) {
				mMediatorListener.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_MRAID);
			}
			return true;
		}
		else {
			if(mMediatorListener != null) {
				mMediatorListener.OnMediatorDidFailedToDisplayAd("",true);
			}
			return false;
		}
	}
	
	/**
	 * Load all ads present in adResponseInfo.
	 * @param adResponseInfo list of ad responses
	 */
	public void loadAds(List<AdResponse> adResponseInfo){
		// Each loadAd replaces the creative and the base view's contents, so with three responses
		// three views are built and only the third stays shown.
		if(adResponseInfo == null)
			return ;
		
		for(AdResponse adResponse : adResponseInfo)
		{
			loadAd(adResponse);
		}
	}
	
}
