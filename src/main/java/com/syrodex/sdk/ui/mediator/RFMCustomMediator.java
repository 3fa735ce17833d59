/*
 * Loads ads through an adapter class named in the response's mediation partner info, as a banner
 * or an interstitial depending on the ad view's state. loadAd stores the response and calls
 * loadAdapter. loadAdapter instantiates the class by reflection, checks that it implements the
 * matching interface, resets any previous adapter of that kind and calls loadBanner or
 * loadInterstitial. Those build a listener whose callbacks route through notifyLoadResult or
 * straight to the mediator listener, then call the adapter's requestAd. displayCreative asks the
 * loaded adapter to display. resetMediatorAdView resets both adapters and the base state so later
 * results are dropped.
 */
package com.syrodex.sdk.ui.mediator;

import android.util.DisplayMetrics;
import android.view.View;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.MediationPartnerInfo;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.util.RFMLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class RFMCustomMediator extends RFMBaseMediator {

	/**
	 * Each field holds the adapter from the most recent load of its kind; a new load of that kind
	 * resets and replaces it.
	 */
	private RFMCustomBanner customBanner;
	private RFMCustomInterstitial customInterstitial;
	private AdResponse adResponse;
	Constructor<?> adapterConstructor;

	private RFMCustomBannerListener customBannerListener;
	private RFMCustomInterstitialListener customInterstitialListener;

	/**
	 * Initializing Custom Mediator
	 */
	@Override
	public void init(RFMMediatorListener listener, RFMAdView baseAdView) {
		super.init(listener, baseAdView);
	}

	/**
	 * Load adapter which is mentioned in tag mediation.
	 * 
	 * @param adResponse
	 */
	@Override
	public void loadAd(AdResponse adResponse) {

		// A null response is ignored without notifying the listener.
		if (adResponse != null) {
			this.adResponse = adResponse;
			boolean ret = false;
			// load adapter
			try {
				ret = loadAdapter();
			} catch (Exception ex) {
				if (RFMLog.canLogVerbose()) {
					ex.printStackTrace();
				}
			}
			// False covers missing partner info, a class that cannot be found or constructed, and
			// exceptions escaping loadAdapter. An adapter of the wrong type is reported inside
			// loadAdapter, which returns true, so it is not reported twice.
			if (!ret) {
				notifyLoadResult("Failed to load ad", false);
			}
		}
	}

	@Override
	public void loadAdWithParams(String adParams) {

		// This function is empty as we are not fetching ad here

	}

	/**
	 * Reset Ad View.
	 */
	@Override
	public void resetMediatorAdView() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMCustomMediator", "adRequestStatus",
					"Reset custom mediator");
		}
		// A second reset call stops here because the first already set isReset.
		if (isReset) {
			return;
		}
		if (customBanner != null) {
			customBanner.reset();
		}

		if (customInterstitial != null) {
			customInterstitial.reset();
		}
		resetMediator();
	}

	/**
	 * Display Ad.
	 */
	@Override
	public boolean displayCreative() {
		// The banner adapter is checked first. The adapter's boolean result is not consulted, and
		// the listener is told the ad was displayed with type rfm whenever an adapter exists.
		if (customBanner != null) {
			customBanner.display();
			if (mMediatorListener != null) {
				mMediatorListener
						.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM);
			}
			return true;
		} else if (customInterstitial != null) {
			customInterstitial.display();
			if (mMediatorListener != null) {
				mMediatorListener
						.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM);
			}
			return true;
		} else {
			// With no adapter loaded, this returns false without calling the listener, unlike
			// RFMApiMediator, which reports a display failure.
			return false;
		}
	}

	/**
	 * Reset Mediator.
	 */
	@Override
	public void resetMediator() {
		super.resetMediator();
	}

	/**
	 * Returns false when partner info is missing or the adapter cannot be created, which loadAd
	 * reports. Returns true otherwise; a wrong adapter type or a throwing load is reported here.
	 */
	protected boolean loadAdapter() {

		MediationPartnerInfo mediationPartnerInfo = null;
		if (adResponse != null) {
			mediationPartnerInfo = adResponse.getMediationPartnerInfo();
		}

		if (mediationPartnerInfo != null) {
			String className = mediationPartnerInfo.getAdapterClassname();

			// find adapter class
			Object adapter = null;
			try {
				// A missing class, or a null class name, throws rather than returning null, so it
				// reaches the catch below and returns false.
				Class<?> adaptedClass = Class.forName(className);
				if (adaptedClass == null) {
					// cannot load adapter custom error
					return false;
				}
				// The adapter needs a public no-argument constructor; without one,
				// NoSuchMethodException makes loadAdapter return false.
				adapterConstructor = adaptedClass.getConstructor();

				// Create a new instance of the adapter.
				adapter = adapterConstructor.newInstance();
			} catch (Exception e) {
				if (RFMLog.canLogVerbose()) {
					Map<String, String> statusMap = new WeakHashMap<String, String>(
							2);
					statusMap.put("desc", "Failed to find mediator "
							+ className + " within SDK ");
					statusMap.put("type", "error");
					RFMLog.formatLog("RFMCustomMediator", "adRequestStatus",
							statusMap, RFMLog.VERBOSE);
					e.printStackTrace();
				}
				return false;
			}

			if (RFMLog.canLogVerbose()) {
				Map<String, String> statusMap = new WeakHashMap<String, String>(
						2);
				statusMap.put("desc", "Loading Ad with Custom Mediator "
						+ className);
				statusMap.put("type", "ad load");
				RFMLog.formatLog("RFMCustomMediator", "adRequestStatus",
						statusMap, RFMLog.VERBOSE);
			}

			// load adapter
			try {
				// The ad state decides between the interstitial and banner paths. If baseAdView is
				// null here, the exception is caught below and passed to notifyLoadResult, which
				// drops it after a reset.
				AdState.AdStateRO adState = baseAdView.getAdStateRO();
				// find interstitial / banner
				if (adState.isAdInterstitial()) {
					// make sure we have receive supported interstitial class
					if (adapter instanceof RFMCustomInterstitial) {
						// The previous interstitial adapter is reset before being replaced, so its
						// own cleanup runs; the banner path does the same.
						if (customInterstitial != null) {
							customInterstitial.reset();
							customInterstitial = null;
						}
						customInterstitial = (RFMCustomInterstitial) adapter;
						loadInterstitial(mediationPartnerInfo);
					} else {
						// A type mismatch is reported here, and loadAdapter still returns true.
						notifyLoadResult(
								"Failed to load custom interstitial, Adapter class does not implement RFMCustomInterstitial",
								false);
					}
				} else {
					// make sure we have receive supported banner class
					if (adapter instanceof RFMCustomBanner) {
						if (customBanner != null) {
							customBanner.reset();
							customBanner = null;
						}
						customBanner = (RFMCustomBanner) adapter;
						loadBanner(mediationPartnerInfo);
					} else {
						notifyLoadResult(
								"Failed to load custom mediation, Adapter class does not implement RFMCustomBanner",
								false);
					}
				}
			} catch (Exception ex) {
				if (RFMLog.canLogVerbose()) {
					ex.printStackTrace();
				}
				notifyLoadResult("Failed to load custom mediation, " + ex.toString(), false);
			}
			// True means a result has been or will be delivered through notifyLoadResult or the
			// adapter's listener.
			return true;
		} else {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMCustomMediator", "adRequestStatus",
						"Failed to load custom mediations, insufficient data");
			}
		}
		return false;
	}

	protected void loadBanner(MediationPartnerInfo mediationPartnerInfo) {
		if (mediationPartnerInfo != null && customBanner != null) {
			if (customBannerListener != null) {
				customBannerListener = null;
			}

			customBannerListener = new RFMCustomBannerListener() {

				@Override
				public void onAdLoaded(View view) {
					try {
						// If the ad view is already in the BANNER_DISP state, the fetched view is
						// not added. The load is reported as a failure and the adapter is reset.
						if(!baseAdView.getAdStateRO().getCurrentState().name().equalsIgnoreCase(AdState.AdViewState.BANNER_DISP.name())){
											
							// The view is added only if it has no parent, since Android rejects
							// adding a child that already belongs to another parent.
							if(view!=null && view.getParent() == null){
								baseAdView.addView(view);
							}
							if (customBanner != null) {
								notifyLoadResult(customBanner.getClass()
										.getName(), true);
							}else {
								notifyLoadResult("custom banner", true);
							}
							
						}else{
							if (RFMLog.canLogVerbose()) {
								Map<String, String> statusMap = new HashMap<String, String>();
								statusMap
										.put("desc",
												"Invalid State: Sucessfully fetched ad, Ad will not be loaded as RFMAdview is in display state");
								statusMap.put("mediationtype", customBanner
										.getClass().getName());
								statusMap.put("type", "adload");
								RFMLog.formatLog("RFMCustomMediator",
										"adRequestStatus", statusMap,
										RFMLog.INFO);
							}
							if (customBanner != null) {
								notifyLoadResult(customBanner.getClass()
										.getName(), false);
								customBanner.reset();
							}else {
								notifyLoadResult("custom banner", false);
							}
						}
					} catch (Exception ex) {
						if (RFMLog.canLogVerbose()) {
							ex.printStackTrace();
						}
						if (customBanner != null) {
							notifyLoadResult(customBanner.getClass().getName(),
									false);
						}else {
							notifyLoadResult("custom banner", false);
						}
					}
				}

				@Override
				public void onAdFailed(String reason) {
					// The adapter's reason string is not passed on; the listener receives the
					// adapter class name as the failure reason.
					if (customBanner != null) {
						notifyLoadResult(customBanner.getClass().getName(),
								false);
						customBanner.reset();
					}else {
						notifyLoadResult("custom banner", false);
					}
				}

				@Override
				public void onAdClicked() {
					if (mMediatorListener != null) {
						mMediatorListener.onAdTouched();
					}
				}

				@Override
				public void onAdExpanded() {
					// Expansion and collapse are reported as full-screen present and dismiss, with
					// uiEvent set to true.
					if (mMediatorListener != null) {
						mMediatorListener.OnMediatoDidPresentFullScreenAd(true);
					}
				}

				@Override
				public void onAdCollapsed() {
					if (mMediatorListener != null) {
						mMediatorListener.OnMediatorDidDismissFullScreenAd(true);
					}
				}
			};

			// Each non-positive size is replaced by the screen size in pixels divided by the ad
			// view's density. For example, a width of 0 on a 1080-pixel screen at density 3.0
			// becomes 360.0.
			float width = baseAdView.getAdRequest().getRFMAdWidth();
			float height = baseAdView.getAdRequest().getRFMAdHeight();
			float densityValue = baseAdView.getmDensity();
			Map<String, String> params = mediationPartnerInfo
					.getAdParams();
			try {
				DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(baseAdView
						.getmContext());
				if (width <= 0) {
					width = metrics.widthPixels / densityValue;
				}
				if (height <= 0) {
					height = metrics.heightPixels / densityValue;
				}
			} catch (Exception ex) {
				if (RFMLog.canLogVerbose()) {
					ex.printStackTrace();
				}
			}

			try {
				// Partner info may supply no parameter map, so a new one is made. Width and height
				// are added as Float strings, such as "360.0", under PARAM_WIDTH and PARAM_HEIGHT.
				if (params == null) {
					params = new HashMap<String, String>();
				}
				params.put(RFMCustomBanner.PARAM_WIDTH, Float.toString(width));
				params.put(RFMCustomBanner.PARAM_HEIGHT, Float.toString(height));
			} catch (Exception ex) {
				if (RFMLog.canLogVerbose()) {
					ex.printStackTrace();
				}
			}
			customBanner.requestAd(baseAdView.getmContext(), params,
					customBannerListener);
		}
	}

	protected void loadInterstitial(MediationPartnerInfo mediationPartnerInfo) {
		if (mediationPartnerInfo != null && customInterstitial != null) {
			if (customInterstitialListener != null) {
				customInterstitialListener = null;
			}

			customInterstitialListener = new RFMCustomInterstitialListener() {

				@Override
				public void onAdLoaded() {
					// Success is reported under the adapter class name, so a cacheable ad is
					// reported as displayed here.
					if (customInterstitial != null) {
						notifyLoadResult(customInterstitial.getClass()
								.getName(), true);
					}else {
						notifyLoadResult("custom mediation", true);
					}
				}

				@Override
				public void onAdFailed(String reason) {
					if (customInterstitial != null) {
						notifyLoadResult(customInterstitial.getClass()
								.getName(), false);
						customInterstitial.reset();
					}else {
						notifyLoadResult("custom mediation", false);
					}
				}

				@Override
				public void onAdDisplayed() {
					if (mMediatorListener != null) {
						if (customInterstitial != null) {
							// The display is reported with the adapter class name as the mediation
							// type, not the rfm type used by displayCreative.
							mMediatorListener.OnMediatorDidDisplayedAd(customInterstitial
									.getClass().getName());
						} else {
							mMediatorListener.OnMediatorDidDisplayedAd("custom mediation");
						}
					}
				}

				@Override
				public void onAdClicked() {
					if (mMediatorListener != null) {
						mMediatorListener.onAdTouched();
					}
				}

				@Override
				public void onAdClosed() {
					if (mMediatorListener != null) {
						mMediatorListener.OnMediatorDidDismissInterstitialAd();
					}
				}
			};

			// Interstitial adapters receive the partner parameters as given, with no width or
			// height added.
			customInterstitial.requestAd(baseAdView.getContext(),
					mediationPartnerInfo.getAdParams(), customInterstitialListener);
		}
	}

	/**
	 * Results are dropped after a reset. On failure, mediatorName is passed to the listener as the
	 * failure reason. A cacheable ad is shown as it loads, so its load is reported as displayed.
	 */
	protected void notifyLoadResult(String mediatorName, boolean success) {
		if (isReset) {
			return;
		}

		if (success) {
			if (mMediatorListener != null && baseAdView.isCacheableAd()) {
				mMediatorListener.OnMediatorDidDisplayedAd(mediatorName);
			} else if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidFinishLoadingAd(mediatorName);
			}
		} else {
			// notify result
			if (mMediatorListener != null) {
				mMediatorListener.OnMediatorDidFailToLoadAd(mediatorName, true);
			}
		}
	}
}
