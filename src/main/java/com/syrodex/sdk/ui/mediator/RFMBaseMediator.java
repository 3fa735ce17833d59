/*
 * Abstract base for mediators that load and show an ad inside an RFMAdView, with a static factory
 * that picks the concrete mediator by mediation type. getMediator looks up a class name in a
 * static type-to-class map and instantiates it by reflection through its public no-argument
 * constructor. It falls back to RFMApiMediator when the lookup or construction fails. init stores
 * the listener and ad view and clears isReset. resetMediator nulls both and sets isReset, which
 * subclasses check to drop work after a reset.
 */
package com.syrodex.sdk.ui.mediator;

import android.content.Context;
import android.graphics.Rect;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.util.RFMLog;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class RFMBaseMediator {

	/**
	 * This receives load, display, full-screen, browser and touch events. It is null after a
	 * reset, so subclasses guard each call.
	 */
	protected RFMMediatorListener mMediatorListener;
	protected RFMAdView baseAdView;
	/**
	 * The map is filled once in the static initializer and shared by every instance.
	 * getMediatorhashmap returns this same map, so entries put through it change later getMediator
	 * lookups.
	 */
	protected static HashMap<String,String> mediatorHashMap;
	/**
	 * Defaults to false, is cleared by init and is set by resetMediator.
	 */
	protected boolean isReset;
	protected static String testCreativeType;
	public static String testCreativeData;
	
	static {
		mediatorHashMap = new HashMap<String, String>();
		mediatorHashMap.put(RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM, RFMMediatorConstants.RFM_MEDIATION_CNAME_RFM);
		mediatorHashMap.put(RFMMediatorConstants.RFM_MEDIATION_TYPE_HTML, RFMMediatorConstants.RFM_MEDIATION_CNAME_HTML);
		mediatorHashMap.put(RFMMediatorConstants.RFM_MEDIATION_TYPE_MRAID, RFMMediatorConstants.RFM_MEDIATION_CNAME_MRAID);
		mediatorHashMap.put(RFMMediatorConstants.RFM_MEDIATION_TYPE_CACHE, RFMMediatorConstants.RFM_MEDIATION_CNAME_CACHED);
		mediatorHashMap.put(RFMMediatorConstants.RFM_MEDIATION_TYPE_VAST2, RFMMediatorConstants.RFM_MEDIATION_CNAME_VAST);
		testCreativeType = "none";
		testCreativeData = "none";
	}
	/**
	 * Get Mediator class for given Mediator type.
	 * @param mediationType
	 * @return Object of Mediator class
	 */
	public static RFMBaseMediator getMediator(String mediationType) {

		Class<?> mediatorClass = null;
		RFMBaseMediator mediatorInstance = null;

		// A null type is treated as the rfm type.
		if (mediationType == null) {
			mediationType = RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM;
		}

		try {
			String classname = mediatorHashMap.get(mediationType);
			if(RFMLog.canLogVerbose()){
				Map<String, String> statusMap = new WeakHashMap<String, String>();
				statusMap.put("adapter", classname);
				statusMap.put("mediator", mediationType);
				statusMap.put("type", "ad load");
				RFMLog.formatLog("RFMBaseMediator", "adRequestStatus", statusMap, RFMLog.VERBOSE);
			}
			// An unmapped type gets a null class name and falls back to RFMApiMediator's class
			// name. For example, "vast2" resolves to VASTApiMediator, while a type absent from the
			// map resolves to RFMApiMediator.
			if (classname == null || classname.length() == 0) {
				classname = mediatorHashMap.get(RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM);
			}
			// A missing class throws ClassNotFoundException, and a class that is not a mediator
			// fails the cast with ClassCastException. Both are caught and logged below.
			mediatorClass = Class.forName(classname);
			if (mediatorClass != null) {
				mediatorInstance = (RFMBaseMediator) mediatorClass.getConstructor().newInstance();
			}
		} catch (Exception ex) {
			if (RFMLog.canLogErr()) {
				Map<String, String> statusMap = new WeakHashMap<String, String>();
				statusMap.put("error", ex.toString());
				statusMap.put("desc", "Could not create adapter of type " + mediationType);
				statusMap.put("type", "ad load error");
				RFMLog.formatLog("RFMBaseMediator", "error", statusMap, RFMLog.ERROR);
			}
		} finally {
			// The finally block guarantees a non-null result: any failure yields a fresh
			// RFMApiMediator.
			if (mediatorInstance == null ) {
				mediatorInstance = new RFMApiMediator();
			}
		}

		return mediatorInstance;
	}
	
	public static HashMap<String, String> getMediatorhashmap() {
		return mediatorHashMap;
	}
	
	/**
	 * Views and adapters are not released here; the subclasses' resetMediatorAdView does its own
	 * cleanup before calling this.
	 */
	public void resetMediator() {
		mMediatorListener = null;
		baseAdView = null;
		isReset = true;
	}

	/**
	 * Clearing isReset lets a mediator that was reset be initialised and used again.
	 */
	public  void init(RFMMediatorListener mRFMMediatorListener, RFMAdView adView) {

		this.setmMediatorListener(mRFMMediatorListener);
		this.setBaseAdView(adView);
		isReset = false;

	}

	public RFMMediatorListener getmMediatorListener() {
		return mMediatorListener;
	}

	public void setmMediatorListener(RFMMediatorListener mMediatorListener) {
		this.mMediatorListener = mMediatorListener;
	}

	public RFMAdView getBaseAdView() {
		return baseAdView;
	}

	public void setBaseAdView(RFMAdView baseAdView) {
		this.baseAdView = baseAdView;
	}
	
	public static String getTestCreativeType() {
		return testCreativeType;
	}

	public static void setTestCreativeType(String mTestCreativeType) {
		RFMBaseMediator.testCreativeType = mTestCreativeType;
	}
	
	public static String getTestCreativeData() {
		return testCreativeData;
	}

	public static void setTestCreativeData(String mTestCreativeData) {
		RFMBaseMediator.testCreativeData = mTestCreativeData;
	}

	/**
	 * Load Ad.
	 * @param adResponse: Ad details
	 */
	public abstract void loadAd (AdResponse adResponse);
	
	/**
	 * Load Ad with parameters.
	 * @param adParams: Ad details
	 */
	public abstract void loadAdWithParams(String adParams);

	/**
	 * Default no-op hook that subclasses may override; activityAdPositionChanged below is the
	 * same.
	 */
	public void setContext(Context context) {
	}

	/**
	 * Clean up all resources used by AdView
	 */
	public abstract void resetMediatorAdView();

	
	/**
	 * Display ad in RFMAdView
	 */
	public abstract boolean displayCreative();

	public void activityAdPositionChanged(Rect newAdPosition) {
	}


	/**
	 * Mediators call this to report load and display results, full-screen and interstitial
	 * transitions, browser, resize, touch, gesture and blocked-redirect events to the owning ad
	 * view side.
	 */
	public static interface RFMMediatorListener {

		public void OnMediatorDidFailToLoadAd(String reason, boolean mAccumulate);
		public void OnMediatorDidFinishLoadingAd(String mediationType);
		public void OnMediatorDidDisplayedAd(String mediationType);
		public void OnMediatorDidFailedToDisplayAd(String reason, boolean mAccumulate);
		public void OnMediatorWillPresentFullScreenAd(boolean uiEvent);
		public void OnMediatoDidPresentFullScreenAd(boolean uiEvent);
		public void OnMediatorWillDismissFullScreenAd(boolean uiEvent);
		public void OnMediatorDidDismissFullScreenAd(boolean uiEvent);
		public void OnMediatorWillDismissInterstitialAd();
		public void OnMediatorDidDismissInterstitialAd();
		public void OnBrowserDismissed();
		public void OnBrowserDisplay();
		public void OnMediatorDidResized(int width, int height);
		public void OnMediatorResizedAdDismissed();
		public void OnMediatorResizedAdFailed(String reason);
		public void OnMediatorResponseMessage(String message);
		public void onAdTouched();
		public void onGestureDetected();
		public void onAutoRedirectBlocked(String blockedUrl);

	}



}
