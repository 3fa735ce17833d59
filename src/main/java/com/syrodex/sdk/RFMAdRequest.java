package com.syrodex.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.syrodex.sdk.ui.mediator.RFMBaseMediator;
import com.syrodex.sdk.ui.mediator.RFMMediatorConstants;
import com.syrodex.sdk.vast.views.VASTUtils;
import com.syrodex.util.GooglePlayServicesTask;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

/**
 * The class that receives request params from application and create an ad request URL
 */
public class RFMAdRequest {
	private boolean locationConfigured = false;

	private HashMap<String, String> targetingParams;

	/** The height of the image ad requested */
	private float rfmAdHeight;

	/** The width of the image ad requested */
	private float rfmAdWidth;

	/** Identifies whether an interstitial ad is requested or not */
	protected boolean mRFMInterstitialAd = false;

	private boolean interstitialFullScreen = false;

	private String locationDetectType = RFM_LOCATION_DETECT_DEFAULT;

	public static final String RFM_LOCATION_DETECT_DEFAULT = "default";
	public static final String RFM_AD_MODE_DEFAULT = "default";
	public static final String RFM_TEST_AD_ID_DEFAULT = "0";

	protected String mRFMAdMode = RFM_AD_MODE_DEFAULT;
	protected String mRFMTestAdId = RFM_TEST_AD_ID_DEFAULT;

	/** The location posiition of the VAST video ad requested */
	protected String mVideoAdPosition;

	/** Identifies whether you want to force initiate a VAST ad request */
	protected boolean mForceVASTAdRequest;

	/** Identifies whether to autoplay the VAST video ad */
	protected boolean mAutoPlay = true;

	/** The video playback Uri of the merged VAST video, if any */
	protected Uri mVideoPlaybackUri;
	protected String mRFMServerName;
	protected String mRFMPubId;
	protected String mRFMAppId;
	
	protected float mLandingViewAlpha;
	private Location location;

	/**
	 * Shared by all requests. It is replaced on each call to getAdvertisingInfoAsParams and stays
	 * null until the first call.
	 */
	private static List<Pair> advertisingInfoParams;

	private StringBuffer debugUrl = new StringBuffer();

	private HashMap<String, Boolean> customMediations = new HashMap<String, Boolean>();
	private static HashMap<String, Boolean> availableMediations = new HashMap<String, Boolean>();

	public static final String MEDIATION_INMOBI = "inm";
	public static final String MEDIATION_MOPUB = "mopub";
	public static final String MEDIATION_MILLENIALMEDIA = "mm";
	public static final String MEDIATION_FAN = "fban";
	public static final String MEDIATION_ADM = "adm";

	public static final String MEDIATOR_INM_BANNER = "com.syrodex.sdk.mediator.RFMMediatorInMobiBanner";
	public static final String MEDIATOR_INM_INTERSTITIAL = "com.syrodex.sdk.mediator.RFMMediatorInMobiInterstitial";

	public static final String MEDIATOR_MOPUB_BANNER = "com.syrodex.sdk.mediator.RFMMediatorMoPubBanner";
	public static final String MEDIATOR_MOPUB_INTERSTITIAL = "com.syrodex.sdk.mediator.RFMMediatorMoPubInterstitial";

	public static final String MEDIATOR_MIM_BANNER = "com.syrodex.sdk.mediator.RFMMediatorMiMBanner";
	public static final String MEDIATOR_MIM_INTERSTITIAL = "com.syrodex.sdk.mediator.RFMMediatorMiMInterstitial";

	public static final String MEDIATOR_FB_BANNER = "com.syrodex.sdk.mediator.RFMMediatorFBANBanner";
	public static final String MEDIATOR_FB_INTERSTITIAL = "com.syrodex.sdk.mediator.RFMMediatorFBANInterstitial";

	public static final String MEDIATOR_ADMDFP_BANNER = "com.syrodex.sdk.mediator.RFMMediatorAdmDFPBanner";
	public static final String MEDIATOR_ADMDFP_INTERSTITIAL = "com.syrodex.sdk.mediator.RFMMediatorAdmDFPInterstitial";

	// Static block to detect available mediators
	static {
		detectAvailableMediations();
	}

	/**
	 * This static method detects whether a particular Mediation class is
	 * compiled to the project or not.
	 */
	private static final void detectAvailableMediations() {

		// A network counts as available when either its banner or its interstitial mediator class
		// is present.
		if (RFMUtils.isClassAvailable(MEDIATOR_ADMDFP_BANNER) || RFMUtils.isClassAvailable(MEDIATOR_ADMDFP_INTERSTITIAL)) {
			availableMediations.put(RFMAdRequest.MEDIATION_ADM, true);
		}

		if (RFMUtils.isClassAvailable(MEDIATOR_FB_BANNER) || RFMUtils.isClassAvailable(MEDIATOR_FB_INTERSTITIAL)) {
			availableMediations.put(RFMAdRequest.MEDIATION_FAN, true);
		}

		if (RFMUtils.isClassAvailable(MEDIATOR_INM_BANNER) || RFMUtils.isClassAvailable(MEDIATOR_INM_INTERSTITIAL)) {
			availableMediations.put(RFMAdRequest.MEDIATION_INMOBI, true);
		}

		if (RFMUtils.isClassAvailable(MEDIATOR_MIM_BANNER) || RFMUtils.isClassAvailable(MEDIATOR_MIM_INTERSTITIAL)) {
			availableMediations.put(RFMAdRequest.MEDIATION_MILLENIALMEDIA, true);
		}

		if (RFMUtils.isClassAvailable(MEDIATOR_MOPUB_BANNER) || RFMUtils.isClassAvailable(MEDIATOR_MOPUB_INTERSTITIAL)) {
			availableMediations.put(RFMAdRequest.MEDIATION_MOPUB, true);
		}

	}

	/**
	 * Constructor to initialize the default values for ad request parameters
	 */
	public RFMAdRequest() {
		initRequestParams();
	}

	/**
	 * Returns true if interstitial ad type is set. False for banner ad.
	 */
	public boolean isAdInterstitial() {
		return mRFMInterstitialAd;
	}

	public boolean isInterstitialFullScreen() {
		return interstitialFullScreen;
	}

	/**
	 * Nothing in this class sets the interstitial flag back to false, and initRequestParams does
	 * not reset it.
	 */
	public void setRFMAdAsInterstitial(boolean fullscreenMode) {
		this.mRFMInterstitialAd = true;
		this.interstitialFullScreen = fullscreenMode;
	}

	/**
	 * The server name for RFM ad server, for dynamic configuration
	 */
	public String getRFMServerName() {
		return mRFMServerName;
	}

	public void setRFMServerName(String serverName) {
		// Guarantees a trailing slash, so "ad_request?" can be appended directly when the debug
		// URL is built.
		if (null != serverName && serverName.charAt(serverName.length() - 1) != '/') {
			serverName = serverName + "/";
		}

		this.mRFMServerName = serverName;
	}

	/**
	 * The RFM publisher id.
	 */
	public String getRFMPubId() {
		return mRFMPubId;
	}

	public void setRFMPubId(String pubId) {
		this.mRFMPubId = pubId;
	}

	/**
	 * The RFM App id.
	 */
	public String getRFMAppId() {
		return mRFMAppId;
	}

	public void setRFMAppId(String appId) {
		this.mRFMAppId = appId;
	}

	/**
	 * Sets the HashMap of user targeting parameters
	 * 
	 * @param targetingInfo
	 */
	public void setTargetingParams(HashMap<String, String> targetingInfo) {
		// Any other map given earlier is emptied in place before the new one is stored. The stored
		// reference is the caller's own map.
		if (targetingParams != null && targetingParams != targetingInfo && !targetingParams.isEmpty()) {
			targetingParams.clear();
		}
		this.targetingParams = targetingInfo;
	}

	/**
	 * returns HashMap of targeting information
	 */
	public HashMap<String, String> getTargetingInfoHashMap() {
		return targetingParams;
	}

	/**
	 * Sets the width and height for the ad in dip units.
	 * 
	 * DEFAULT Dimensions: The default width and height used is equivalent to
	 * screen width and height.
	 * 
	 * Only positive floats > 0 are used to initialize the dimension.
	 */
	public void setAdDimensionParams(final float width, final float height) {
		// Values are stored as given. Non-positive ones are not rejected here but are replaced by
		// the screen size when the request is built.
		setRFMAdWidth(width);
		setRFMAdHeight(height);
	}

	/**
	 * Set the landing Page view alpha to be applied
	 */
	public void mLandingViewAlpha (final float alpha) {
		mLandingViewAlpha = alpha;
	}

	/**
	 * Returns the width of the ad requested
	 */
	public float getRFMAdWidth() {
		return rfmAdWidth;
	}

	public void setRFMAdWidth(float RFMAdWidth) {
		this.rfmAdWidth = RFMAdWidth;
	}

	/**
	 * Returns the height of the ad requested
	 */
	public float getRFMAdHeight() {
		return rfmAdHeight;
	}

	public void setRFMAdHeight(float RFMAdHeight) {
		this.rfmAdHeight = RFMAdHeight;
	}

	/**
	 * Sets whether the VAST video ad parameters are added to the ad request
	 * 
	 * @param fetchVideoAds
	 */
	public void fetchVideoAds(boolean fetchVideoAds) {
		mForceVASTAdRequest = fetchVideoAds;
	}

	/**
	 * Determines whether this is a merged video ad request or not and is the
	 * first predicate for initiating a VAST ad request.
	 * 
	 * TRUE if Video Ad Position is NOT "none" and NOT "solo". FALSE otherwise
	 */
	public boolean hasVideoContent() {
		return (!RFMConstants.RFM_VIDEO_NONE.equals(mVideoAdPosition) && !RFMConstants.RFM_VIDEO_SOLO.equals(mVideoAdPosition));
	}

	/**
	 * Sets the position of the VAST video ad. Either pre-roll or post-roll
	 */
	public void setVideoContent(Uri videoPlaybackUri, String adPosition) {
		mVideoPlaybackUri = videoPlaybackUri;
		mVideoAdPosition = adPosition;
	}

	/**
	 * Returns the URI of video for merged video content
	 */
	public Uri getVideoPlaybackUri() {
		return mVideoPlaybackUri;
	}

	/**
	 * Returns the position of the video ad. Either pre-roll or post-roll
	 */
	public String getVideoAdPosition() {
		return mVideoAdPosition;
	}

	/**
	 * Returns true if a VAST video ad needs to be auto displayed. False
	 * otherwise
	 */
	public boolean shouldAutoPlayVASTAd() {
		return mAutoPlay;
	}

	/**
	 * <p>
	 * Call this method to set the geo coordinates. The library will request
	 * relevant ads to the location
	 * </p>
	 * 
	 * @param location
	 */
	public void setLocation(Location location) {
		// Marks the location as configured even when it is null. The request builder checks for
		// null separately before adding "lat" and "lng".
		this.location = location;
		setLocationConfigured(true);
	}

	/**
	 * Sets this String to pass the type of location detection enabled by the
	 * application developer
	 * 
	 * @param locationDetectType
	 */
	public void setLocationDetectType(String locationDetectType) {
		this.locationDetectType = locationDetectType;
	}

	/**
	 * This is an internal method. Sets the ad delivery mode for a test device
	 * or emulator.
	 * 
	 * @param mode
	 */
	public void setRFMAdMode(String mode) {
		this.mRFMAdMode = mode;
	}

	/**
	 * This is an internal method. Gets the ad delivery mode which helps in
	 * returning test ads to tagged mobile.
	 */
	public String getRFMAdMode() {
		return mRFMAdMode;
	}

	/**
	 * This is an internal method. Used for getting test ad with AdId
	 * 
	 * @param id
	 */
	public void setRFMTestAdId(String id) {
		mRFMTestAdId = id;
	}

	/**
	 * This is an internal method. Used for getting test ad with AdId
	 */
	public String getRFMTestAdId() {
		return mRFMTestAdId;
	}

	/**
	 * Returns as a parameter Pair list, the advertising information of the
	 * device if Google Play Services are available
	 */
	public List<Pair> getAdInfoAsParams() {
		return advertisingInfoParams;
	}

	/**
	 * Returns true if geographic location information is set false otherwise
	 */
	public boolean isLocationConfigured() {
		return locationConfigured;
	}

	/**
	 * Adds custom mediation to the request list.
	 * 
	 * @param mediations
	 */
	public void enableCustomMediations(String... mediations) {
		// Names are stored as map keys, so enabling the same one twice lists it once.
		for (String mediation : mediations) {
			customMediations.put(mediation, true);
		}
	}

	/**
	 * Removes custom mediation from the request list.
	 */
	public void disableCustomMediations(String... mediations) {
		// Only removes names enabled through enableCustomMediations. Detected mediations are still
		// reported by getCustomMediations.
		for (String mediation : mediations) {
			if (customMediations.containsKey(mediation)) {
				customMediations.remove(mediation);
			}
		}
	}

	/**
	 * Marks whether Virtual Geolocation parameters have been set for custom
	 * targeting or not.
	 * 
	 * @param locationConfigured
	 */
	public void setLocationConfigured(boolean locationConfigured) {
		this.locationConfigured = locationConfigured;
	}

	/**
	 * Initialize all the ad request params to default values
	 */
	protected void initRequestParams() {
		// Resets only these fields. The location object, interstitial flags, video URI, server and
		// ids, and custom mediations keep their values.
		setLocationConfigured(false);
		setTargetingParams(null);

		setLocationDetectType(RFM_LOCATION_DETECT_DEFAULT);

		mRFMAdMode = RFM_AD_MODE_DEFAULT;
		mRFMTestAdId = RFM_TEST_AD_ID_DEFAULT;

		// "none" makes hasVideoContent false until setVideoContent supplies a position.
		mVideoAdPosition = RFMConstants.RFM_VIDEO_NONE;

		// -1 marks the dimension as unset, so the request uses the screen size instead.
		setRFMAdWidth(-1.0f);
		setRFMAdHeight(-1.0f);

		// Default alpha for the landing view. It is overridden only by the method named
		// mLandingViewAlpha.
		mLandingViewAlpha = 0.6f;
	}

	/**
	 * Sets up the RFM ad request params like RFMServer name, RFMPublisher Id,
	 * RFMApp Id etc.
	 * 
	 * @param serverName
	 * @param pubId
	 * @param appId
	 */
	public void setRFMParams(String serverName, String pubId, String appId) {
		setRFMServerName(serverName);
		mRFMPubId = pubId;
		mRFMAppId = appId;
	}

	/**
	 * Returns the location set for targeting
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Returns the type of location detection enabled by the application
	 * developer
	 */
	public String getLocationDetectType() {
		return locationDetectType;
	}

	/**
	 * Returns the full ad request url built by the last call to
	 * createRFMRequestParamsList
	 */
	protected String getDebugUrl() {
		return debugUrl.toString();
	}

	/**
	 * Generates and returns an http parameter pair list containing the various
	 * values associated with a particular AdRequest
	 * 
	 * @param context
	 */
	protected List<Pair> createRFMRequestParamsList(Context context) {
		List<Pair> requestParams = new ArrayList<Pair>();

		/*
		 * Ensure that this null check is done before accessing the members of
		 * this object
		 */
		if (null != this) {
			requestParams.add(new Pair("app", getRFMAppId()));
			requestParams.add(new Pair("pub", getRFMPubId()));

			// Yields 1 to 65536 inclusive, since nextInt(65536) returns 0 to 65535.
			int randomId = new Random().nextInt(65536) + 1;
			requestParams.add(new Pair("id", String.valueOf(randomId)));

			requestParams.add(new Pair("clt", RFMConstants.getRFMSDKVersion()));
			requestParams.add(new Pair("rtyp", "json"));

			float adWidth = this.getRFMAdWidth();
			float adHeight = this.getRFMAdHeight();

			float density = context.getResources().getDisplayMetrics().density;

			DisplayMetrics rfmDisplayMetrics = RFMUtils.fetchScreenSize(context);

			// Any width or height of zero or less, including the -1 set by initRequestParams,
			// falls back to the screen size in dp. For example, 1080 px at density 2.625 gives
			// 411.4, sent as 411.
			if (adWidth <= 0) {
				adWidth = (rfmDisplayMetrics.widthPixels / density);
			}

			if (adHeight <= 0) {
				adHeight = (rfmDisplayMetrics.heightPixels / density);
			}

			// Add ad width and height to the param list
			String sizeParamString = String.valueOf((int) adWidth) + "x" + String.valueOf((int) adHeight);
			requestParams.add(new Pair("sze", sizeParamString));

			if (this.isAdInterstitial()) {
				// "igsz" is only ever sent together with "TYP" 2. Full-screen mode has no effect
				// for banners.
				requestParams.add(new Pair("TYP", "2"));

				if (this.isInterstitialFullScreen()) {
					requestParams.add(new Pair("igsz", "1"));
				}
			}

			// Set the screen density param
			requestParams.add(new Pair("dpr", String.valueOf(density)));

			String supportedCapabilities = getSdkCapabilitiesInfo();

			// "sup" is omitted when no extra mediator types are registered.
			if (!"".equalsIgnoreCase(supportedCapabilities)) {
				requestParams.add(new Pair("sup", supportedCapabilities));
			}

			// Check for correct ad mode to return ads from ad server
			String adMode = getRFMAdMode();
			if (null != adMode && !RFM_AD_MODE_DEFAULT.equals(adMode)) {
				requestParams.add(new Pair("m", adMode));
			}

			// This ad id points to the ad unit whose ad creative to be returned
			// by the ad server
			String testAdId = getRFMTestAdId();
			if (null != testAdId && !RFM_TEST_AD_ID_DEFAULT.equals(testAdId)) {
				requestParams.add(new Pair("adid", testAdId));
			}

			// Both the configured flag and a non-null location are required before coordinates are
			// sent.
			if (isLocationConfigured() && null != getLocation()) {
				requestParams.add(new Pair("lat", String.valueOf(getLocation().getLatitude())));
				requestParams.add(new Pair("lng", String.valueOf(getLocation().getLongitude())));
			}

			if (getLocationDetectType() != null && !RFM_LOCATION_DETECT_DEFAULT.equals(getLocationDetectType())) {
				requestParams.add(new Pair("ldt", getLocationDetectType()));
			}

			// If any targeting Information Available add it to the request
			// params and send it to the server
			if (getTargetingInfoHashMap() != null && !getTargetingInfoHashMap().isEmpty()) {
				Set<Entry<String, String>> entryset = getTargetingInfoHashMap().entrySet();

				Iterator<Entry<String, String>> hashmapIterator = entryset.iterator();
				Entry<String, String> entry;

				while (hashmapIterator.hasNext()) {
					entry = hashmapIterator.next();
					// Targeting pairs are added after the fixed parameters, in HashMap iteration
					// order. A key matching a fixed name such as "app" appears twice in the list.
					requestParams.add(new Pair(entry.getKey(), entry.getValue()));
				}
			}

			// Add device information as RFMParam List
			requestParams.addAll(getDeviceInfoList(context));

			if (mForceVASTAdRequest) {
				// VAST parameters are sent only after fetchVideoAds(true). hasVideoContent is not
				// consulted here.
				requestParams.addAll(getVastParams(context));
			}

			// The detected set is filled once at class load, so "mp" is sent whenever any mediator
			// class is present, even if no custom mediation was enabled.
			if (customMediations.size() > 0 || availableMediations.size() > 0) {
				requestParams.add(getCustomMediations());
			}

		}
		/* Code for logging the debug URL */
		try {
			// The buffer is rebuilt on every call, so getDebugUrl reflects only the latest
			// request. A null server name is appended as the text "null". Values go in as they
			// are, without URL encoding.
			debugUrl = new StringBuffer();
			debugUrl.append(mRFMServerName);
			debugUrl.append("ad_request?");

			int idx = 0;

			for (Pair requestParam : requestParams) {
				if (idx > 0) {
					debugUrl.append("&");
				}

				debugUrl.append(requestParam.first);
				debugUrl.append("=");
				debugUrl.append(requestParam.second);

				idx++;
			}

			if (RFMLog.canLogInfo()) {
				Map<String, String> messageMap = new HashMap<String, String>();
				messageMap.put("url", debugUrl.toString());
				messageMap.put("version", RFMConstants.getRFMSDKVersion());
				messageMap.put("type", "adRequest");

				RFMLog.formatLog(RFMAdRequest.class.getSimpleName(), "adRequestStatus", messageMap, RFMLog.INFO);
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}

			// On any failure the partial URL is dropped, so getDebugUrl returns an empty string
			// rather than a truncated one.
			debugUrl = new StringBuffer();
		}

		return requestParams;
	}

	/**
	 * Returns a comma separated list of the registered mediator types, leaving
	 * out the built-in ones (rfm, MRAID, html, cache, vast2)
	 */
	protected String getSdkCapabilitiesInfo() {
		String supportedCapabilities = "";

		/* Get all the SDK capabilities set for this application */
		Set<Entry<String, String>> entryset = RFMBaseMediator.getMediatorhashmap().entrySet();

		Iterator<Entry<String, String>> hashmapIterator = entryset.iterator();
		Entry<String, String> entry;

		String currentCapability;

		while (hashmapIterator.hasNext()) {
			entry = hashmapIterator.next();
			currentCapability = entry.getKey();

			// The built-in types are skipped case-insensitively, so only the extra registered
			// mediators are reported.
			if (!RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM.equalsIgnoreCase(currentCapability)
					&& !RFMMediatorConstants.RFM_MEDIATION_TYPE_MRAID.equalsIgnoreCase(currentCapability)
					&& !RFMMediatorConstants.RFM_MEDIATION_TYPE_HTML.equalsIgnoreCase(currentCapability)
					&& !RFMMediatorConstants.RFM_MEDIATION_TYPE_CACHE.equalsIgnoreCase(currentCapability)
					&& !RFMMediatorConstants.RFM_MEDIATION_TYPE_VAST2.equalsIgnoreCase(currentCapability)) {
				supportedCapabilities += currentCapability + ",";
			}
		}

		// Drops the trailing comma, so "a,b," becomes "a,b". When nothing qualifies the result is
		// "", and the caller then leaves out "sup".
		if (supportedCapabilities.endsWith(",")) {
			supportedCapabilities = supportedCapabilities.substring(0, supportedCapabilities.length() - 1);
		}

		return supportedCapabilities;
	}

	/**
	 * Returns a http param pair of mediation networks custom requested/enabled
	 * by the application, followed by the detected mediation networks
	 */
	protected Pair getCustomMediations() {
		// Custom mediations come first, then detected ones. A name present in both is listed
		// twice, as in "mopub,mopub". Order within each part follows HashMap iteration and is not
		// fixed.
		StringBuilder mediationStringBuilder = new StringBuilder();

		try {
			Set<String> customKeys = customMediations.keySet();

			for (String customMediation : customKeys) {
				if (mediationStringBuilder.length() > 0) {
					mediationStringBuilder.append(",");
				}

				mediationStringBuilder.append(customMediation);
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(RFMAdRequest.class.getSimpleName(), "adRequest", "No Custom Mediations requested " + e.toString());
				e.printStackTrace();
			}
		}

		try {
			Set<String> availableKeys = availableMediations.keySet();

			for (String mediation : availableKeys) {
				if (mediationStringBuilder.length() > 0) {
					mediationStringBuilder.append(",");
				}

				mediationStringBuilder.append(mediation);
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(RFMAdRequest.class.getSimpleName(), "adRequest", "No Mediations detected " + e.toString());
				e.printStackTrace();
			}
		}

		return new Pair(RFMPvtConstants.RFM_ADS_MEDIATION_PARTNER, mediationStringBuilder.toString());
	}

	/**
	 * Returns an RFMParam List containing various information about device
	 * 
	 * @param context
	 */
	protected List<Pair> getDeviceInfoList(Context context) {
		List<Pair> deviceInfoParams = new ArrayList<Pair>();

		// "car" is sent even when the operator name is empty. It is only skipped when the name is
		// null.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager.getNetworkOperatorName() != null) {
			deviceInfoParams.add(new Pair("car", telephonyManager.getNetworkOperatorName()));
		}

		PackageInfo packageInfo;
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		deviceInfoParams.add(new Pair("bdl", context.getPackageName()));

		// A failed package lookup only drops "apver". "bdl" is already added above.
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			deviceInfoParams.add(new Pair("apver", String.valueOf(packageInfo.versionCode)));
		} catch (PackageManager.NameNotFoundException e) {
			RFMLog.e(RFMAdRequest.class.getSimpleName(), "error", "Errors while gathering device info " + e.getLocalizedMessage());

			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}

		deviceInfoParams.add(new Pair("mak", Build.MANUFACTURER));
		deviceInfoParams.add(new Pair("model", Build.MODEL));

		deviceInfoParams.add(new Pair("osver", String.valueOf(android.os.Build.VERSION.SDK_INT)));
		deviceInfoParams.add(new Pair("osn", "Android"));

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null) {
			// Sends the numeric ConnectivityManager network type. "con" is left out when there is
			// no active network.
			deviceInfoParams.add(new Pair("con", String.valueOf(networkInfo.getType())));
		}

		return deviceInfoParams;
	}

	/**
	 * Returns an RFMParam List containing VAST video ad request specific
	 * parameters for device
	 * 
	 * @param context
	 */
	protected List<Pair> getVastParams(Context context) {
		List<Pair> vastParams = new ArrayList<Pair>();

		// "vast2" is requested here even though getSdkCapabilitiesInfo leaves it out of "sup".
		vastParams.add(new Pair("ctInc", RFMMediatorConstants.RFM_MEDIATION_TYPE_VAST2));

		vastParams.add(new Pair("videopos", mVideoAdPosition));
		vastParams.add(new Pair("mimes", getSupportedMimesAsCSV()));
		vastParams.add(new Pair("prtcl", getSupportedProtocolsAsCSV()));
		// The value is an Integer, not a String. The debug URL uses its toString.
		vastParams.add(new Pair("bps", Integer.valueOf(RFMUtils.getMaxBitrateForVideo(context))));
		vastParams.add(new Pair("box", VASTUtils.BOXING_ALLOWED));
		vastParams.add(new Pair("dlv", VASTUtils.supportedDelivery.get(VASTUtils.DELIVERY_PROGRESSIVE)));
		return vastParams;
	}

	/**
	 * Returns a comma separated list containing device supported mime types for
	 * video ads
	 */
	protected String getSupportedMimesAsCSV() {
		StringBuffer mimesAsCSV = new StringBuffer();

		try {
			// A missing or empty MIME map gives an empty string. Any exception while reading it
			// also gives whatever was built up to that point.
			if (VASTUtils.supportedMIMES != null && VASTUtils.supportedMIMES.size() > 0) {
				Collection<String> mimeTypesSupported = VASTUtils.supportedMIMES.values();

				for (String mimeType : mimeTypesSupported) {
					if (mimesAsCSV.length() > 0) {
						mimesAsCSV.append(",").append(mimeType);
					} else {
						mimesAsCSV.append(mimeType);
					}
				}
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}

		return mimesAsCSV.toString();
	}

	/**
	 * Returns a comma separated list containing device supported video protocol
	 * for video ads
	 */
	protected String getSupportedProtocolsAsCSV() {
		StringBuffer protocolsAsCSV = new StringBuffer();

		// A missing or empty protocol map gives an empty string for "prtcl".
		if (VASTUtils.supportedProtocols != null && VASTUtils.supportedProtocols.size() > 0) {
			Collection<String> protocolsSupported = VASTUtils.supportedProtocols.values();

			for (String protocol : protocolsSupported) {
				if (protocolsAsCSV.length() > 0) {
					protocolsAsCSV.append(",").append(protocol);
				} else {
					protocolsAsCSV.append(protocol);
				}
			}
		}

		return protocolsAsCSV.toString();
	}

	/**
	 * <p>
	 * This method is called internally to get the Device Advertising Information
	 * for use in the Ad Request
	 * </p>
	 * <p>
	 * It creates a Parameter pair list with "udid" (the advertising id) and
	 * "tud", plus "ntrk" when limited ad tracking is enabled
	 * </p>
	 */
	public static List<Pair> getAdvertisingInfoAsParams(HashMap<String, String> advertisingInfo) {
		// Null or empty input leaves an empty list, never null, so later readers of
		// getAdInfoAsParams can iterate it.
		if (advertisingInfo == null || advertisingInfo.size() <= 0) {
			RFMLog.e(RFMAdRequest.class.getSimpleName(), "error", "Advertising Info not available from Google play sevices");
			advertisingInfoParams = new ArrayList<Pair>(0);
			return advertisingInfoParams;
		}

		advertisingInfoParams = new ArrayList<Pair>(advertisingInfo.size());

		String idParam = advertisingInfo.get(GooglePlayServicesTask.ADVERTISING_ID);

		if (null != idParam) {
			advertisingInfoParams.add(new Pair("udid", idParam));
			// "tud" is only sent together with "udid". Both are omitted when the map lacks
			// "AdvertisingId".
			advertisingInfoParams.add(new Pair("tud", "4"));
		}

		// Matches "true" in any letter case. Any other value, or a missing key, sends no "ntrk".
		if (null != advertisingInfo.get(GooglePlayServicesTask.LIMITED_ADTRACKING) && advertisingInfo.get(GooglePlayServicesTask.LIMITED_ADTRACKING).equalsIgnoreCase(String.valueOf(true))) {
			advertisingInfoParams.add(new Pair("ntrk", "1"));
		}

		return advertisingInfoParams;
	}

	public void performRequest(AdResponseHandler adResponseHandler, int requestId) {
		RFMLog.v(RFMAdRequest.class.getSimpleName(), "adRequest", "adResponseHandler ");
	}
}
