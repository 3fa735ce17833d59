/*
 * loadAd replaces the base ad view's children with a clickable ImageView, registers a receiver for
 * the browser's dismissal broadcast and asks RFMImageManager for the image. The bitmap returns in
 * sendResponse, which fills the view and reports loaded or displayed. A tap goes through
 * openClickURL to the browser, and the receiver turns the browser's dismissal into the full-screen
 * dismiss pair. resetMediatorAdView undoes loadAd. loadAd, sendResponse and openClickURL check
 * isReset first, so late calls after a reset do nothing.
 */
package com.syrodex.sdk.ui.mediator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.HTMLBrowserView;
import com.syrodex.util.ImageResponseHandler;
import com.syrodex.util.RFMLog;
import com.syrodex.util.image.RFMImageManager;

/**
 * Mediator for creativeApi "cache" (type "link"): the creative code is the URL of the ad's image,
 * which RFMImageManager fetches or serves from its cache into an ImageView. A tap opens the ad's
 * clickURL in HTMLBrowserView.
 */
public class CachedViewMediator extends RFMBaseMediator implements ImageResponseHandler {

	private ImageView imageView;
	/**
	 * Taken from the response at load time; a null value still opens the browser, which then loads
	 * nothing.
	 */
	private String clickURL;
	/**
	 * Non-null exactly while registered, so reset unregisters it at most once.
	 */
	private DismissReceiver dismissReceiver;

	@Override
	public void loadAd(AdResponse adResponse) {
		if (isReset) {
			return;
		}

		try {
			clickURL = adResponse.getClickURL();
			imageView = new ImageView(getBaseAdView().getContext());
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openClickURL();
				}
			});
			// Any earlier creative is removed so the image is the only child.
			baseAdView.removeAllViews();
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			baseAdView.addView(imageView, layoutParams);

			dismissReceiver = new DismissReceiver();
			// Registered on the ImageView's context; reset unregisters through the same context.
			imageView.getContext().registerReceiver(dismissReceiver,
					new IntentFilter("com.syrodex.sdk.rfmad.htmlbrowser.dismissed"));

			// The image arrives later through sendResponse; an exception thrown here or above is
			// reported as a load failure.
			RFMImageManager.loadImage(adResponse.getCreativeCode().toString(), this);
		} catch (Exception e) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("CachedViewMediator", "error", "Failed to load Ad, " + e.toString());
			}
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidFailToLoadAd("Failed to load image", true);
			}
		}
	}

	@Override
	public void loadAdWithParams(String adParams) {
		//This function is empty as we are not fetching ad here
	}

	@Override
	public void sendResponse(String _url, Bitmap _bmp, String errorMessage) {
		if (isReset) {
			return;
		}

		// A null bitmap is the failure signal, whether or not an error message came with it.
		if (_bmp == null) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("CachedViewMediator", "error", "Failed to load image " + _url
						+ (errorMessage != null ? ", " + errorMessage : ""));
			}
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidFailToLoadAd("Failed to load image", true);
			}
			return;
		}

		imageView.setImageBitmap(_bmp);
		if (mMediatorListener != null) {
			// A cacheable ad reports itself displayed right away; any other ad reports only that
			// loading finished.
			if (baseAdView.isCacheableAd()) {
				mMediatorListener.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_CACHE);
			} else {
				mMediatorListener.OnMediatorDidFinishLoadingAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_CACHE);
			}
		}
	}

	@Override
	public Context getContext() {
		// Null before loadAd and after reset.
		return imageView != null ? imageView.getContext() : null;
	}

	/**
	 * Reports the touch and opens the clickURL in the in-app browser; a banner reports the browser
	 * as a full-screen ad.
	 */
	private void openClickURL() {
		if (isReset) {
			return;
		}

		if (mMediatorListener != null) {
			mMediatorListener.onAdTouched();
		}
		// Only a banner wraps the launch in will-present and did-present; other ads just open the
		// browser.
		boolean inBanner = baseAdView.getAdStateRO().isAdInBannerView();
		try {
			if (inBanner && mMediatorListener != null) {
				mMediatorListener.OnMediatorWillPresentFullScreenAd(true);
			}

			Intent browserView = new Intent(imageView.getContext(), HTMLBrowserView.class);
			browserView.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			browserView.putExtra("cust_url", clickURL);
			// NEW_TASK allows the start from a non-Activity context; SINGLE_TOP reuses a browser
			// already on top instead of stacking another.
			browserView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			imageView.getContext().startActivity(browserView);

			if (inBanner && mMediatorListener != null) {
				mMediatorListener.OnMediatoDidPresentFullScreenAd(true);
			}
		} catch (Exception e) {
			// A failed launch is only logged; no failure callback is made.
			if (RFMLog.canLogErr()) {
				RFMLog.e("CachedViewMediator", "error", "error in launching activity " + e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void resetMediatorAdView() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("CachedViewMediator", "cleanUp", "Reset cached image view ");
		}

		try {
			if (isReset) {
				return;
			}

			if (imageView != null) {
				// Unregistered before imageView is dropped, because its context is the one the
				// receiver was registered on.
				if (dismissReceiver != null) {
					imageView.getContext().unregisterReceiver(dismissReceiver);
					dismissReceiver = null;
				}
				if (baseAdView != null) {
					baseAdView.removeView(imageView);
				}
				imageView = null;
			}
			// Also reached when no image view was ever made, so the base reset runs for any
			// mediator not yet reset.
			resetMediator();
		} catch (Exception ex) {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean displayCreative() {
		// Without an image view, that is, before loadAd or after reset, display fails with an
		// empty message.
		if (imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_CACHE);
			}
			return true;
		} else {
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidFailedToDisplayAd("", true);
			}
			return false;
		}
	}

	/**
	 * Hears HTMLBrowserView's dismissal and reports the end of the full-screen ad.
	 */
	private class DismissReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every browser dismissal is broadcast under one action. The state check limits the
			// report to times when this ad's state is landing view; otherwise the broadcast is
			// ignored.
			if (mMediatorListener != null && baseAdView.getAdStateRO().isAdInLandingView()) {
				mMediatorListener.OnMediatorWillDismissFullScreenAd(true);
				mMediatorListener.OnMediatorDidDismissFullScreenAd(true);
			}
		}
	}
}
