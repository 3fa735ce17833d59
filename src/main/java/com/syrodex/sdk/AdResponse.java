/*
 * Turns the ad server's JSON reply into a list of AdResponse holders, one per entry of the
 * top-level ads array. Each holder is filled from its own ad's fields plus settings given once at
 * the top level: the config forensics and VAST data, the rfmFl fast lane pair and dataFormat.
 * Missing optional fields get defaults, and later steps can override creativeApi and type, so the
 * final values depend on the order of steps in parseAdResponses. createJSONString builds a one-ad
 * reply in the shape parseAdResponses reads. Separate static helpers store, read and remove
 * strings in the private "rfmsdk" SharedPreferences file.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.syrodex.sdk.ui.mediator.RFMBaseMediator;
import com.syrodex.sdk.ui.mediator.RFMMediatorConstants;
import com.syrodex.sdk.video.VASTConfigInfo;
import com.syrodex.util.RFMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponse {

	
	/**
	 * Holds the raw creative payload; for mediation partner ads it is also the JSON text that
	 * parseAdResponses reads to build mediationPartnerInfo.
	 */
	private StringBuffer creativeCode = null;
	/**
	 * Set only when creativeApi matches the mediation partner constant and creativeCode parses as
	 * a JSON object; otherwise it stays null.
	 */
	private MediationPartnerInfo mediationPartnerInfo;
	/**
	 * parseAdResponses creates this object once per reply, before the ad loop, and gives the same
	 * reference to every ok ad on the normal path.
	 */
	private VASTConfigInfo vastConfigInfo;

	public static final String LOG_TAG = "AdResponse";
	
	public StringBuffer getCreativeCode() {
		return creativeCode;
	}
	
	public MediationPartnerInfo getMediationPartnerInfo() {
		return mediationPartnerInfo;
	}
	
	public String getCreativeApi() {
		return creativeApi;
	}
	
	public String getRspValid() {
		return rspValid;
	}
	
	public String getCustomTrackingURL() {
		return customTrackingURL;
	}
	
	public String getDataFormat() {
		return dataFormat;
	}
	
	public String getTrackingURL() {
		return trackingURL;
	}
	
	public String getFailTrackingURL() {
		return failTrackingURL;
	}
	
	public String getClickURL() {
		return clickURL;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public String getType() {
		return type;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getForensicsServer() {
		return forensicsServer;
	}

	public boolean getForensics() {
		return forensics;
	}
	
	public boolean getForensicsAutoRedirectBlocked() {
		return forensicsAutoRedirectBlocked;
	}
	
	public String getFastLaneKey() {
		return fastLaneKey;
	}
	
	public String getFastLaneValue() {
		return fastLaneValue;
	}
	
	public long getAdTimeout() {
		return adTimeout;
	}
	
	public long getResponseTimeout() {
		return responseTimeout;
	}

	public VASTConfigInfo getVastConfigInfo() {
		return vastConfigInfo;
	}

	public void setCreativeCode(StringBuffer response_adContent) {
		this.creativeCode = response_adContent;
	}
	
	public void setCreativeApi(String rcreativeApi) {
		this.creativeApi = rcreativeApi;
	}
	
	public void setRspValid(String rspValid) {
		this.rspValid = rspValid;
	}
	
	public void setCustomTrackingURL(String customTrackingURL) {
		this.customTrackingURL = customTrackingURL;
	}
	
	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}
	
	public void setTrackingURL(String trackingURL) {
		this.trackingURL = trackingURL;
	}
	
	public void setFailTrackingURL(String failTrackingURL) {
		this.failTrackingURL = failTrackingURL;
	}
	
	public void setClickURL(String rspClickThroughURL) {
		this.clickURL = rspClickThroughURL;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setStatus(String rspStatus) {
		this.status = rspStatus;
	}
	
	public void setVastConfigInfo(VASTConfigInfo vastConfigInfoObj) {
		this.vastConfigInfo = vastConfigInfoObj;
	}
	
	private String creativeApi = null;
	private String rspValid = null;
	private String customTrackingURL = null;
	private String dataFormat = null;
	private String trackingURL = null;
	private String failTrackingURL = null;
	private String clickURL = null;
	private String contentType = null;
	private String type = null;
	private String status = null;
	
	/**
	 * parseAdResponses never fills width or height; they stay null unless a caller uses the
	 * setters.
	 */
	private String adWidth =null;
	private String adHeight =null;
	
	/**
	 * Both timeouts stay 0 on ads whose status is not "ok", because parseAdResponses sets them
	 * only inside the ok branch.
	 */
	private long adTimeout;
	private long responseTimeout;
	public void setAdHeight(String adHeight) {
		this.adHeight = adHeight;
	}

	public void setAdWidth(String adWidth) {
		this.adWidth = adWidth;
	}

	public String getAdHeight() {
		return adHeight;
	}

	public String getAdWidth() {
		return adWidth;
	}

	/**
	 * The forensics and fast lane fields are set only by parseAdResponses, from the top-level
	 * config and rfmFl objects, and only when the source string is non-empty.
	 */
	private String forensicsServer = null;
	private boolean forensics = false;
	private boolean forensicsAutoRedirectBlocked = false;
	private String fastLaneKey = null;
	private String fastLaneValue = null;
	
	// SharedPreference file name
	public static final String SHARED_PREFERENCE_NAME = "rfmsdk";

	/**
	 * Builds the list in reply order. A null input, a top-level status other than "ok", or a
	 * JSONException before the loop gives an empty list. A JSONException inside the loop, such as
	 * an ad without status or creativeCode, stops parsing but keeps the ads already added.
	 */
	@SuppressWarnings("deprecation")
	protected static List<AdResponse> parseAdResponses(String response) {		
		
		List<AdResponse> listResponseInfo = new ArrayList<AdResponse>(0);
		if(null == response) {
			return listResponseInfo;
		}
		JSONObject object = null;		
		try {
			object = new JSONObject(response);			
			// getString throws when status is absent, which lands in the outer catch and returns
			// the empty list.
			String status = object.getString("status");			
			if(null == status || !"ok".equalsIgnoreCase(status)) {
				if(RFMLog.canLogDebug()) {
					RFMLog.d(AdResponse.LOG_TAG,"adRequestStatus","Failed to fetch Ad response with status =" + status );
				}
				return listResponseInfo;
			}
			String forensicsServer = null;
			String forensics = null;
			String forensicsAB = null;
			VASTConfigInfo vastConfigInfo = null;
			// These values are read once here and copied onto each ok ad later, so every ad from
			// one reply gets the same settings.
			if(object.has("config")) {
				JSONObject configObject = object.getJSONObject("config");
				forensicsServer = configObject.has("forensicsServer") ? configObject.getString("forensicsServer") : null;
				forensics = configObject.has("forensicsEnabled") ? configObject.getString("forensicsEnabled"): null;
				forensicsAB = configObject.has("forensicsAB") ? configObject.getString("forensicsAB"): null;

				if (configObject.has("vast")) {
					vastConfigInfo = VASTConfigInfo.createObject(configObject.getJSONObject("vast"));
				}
			}

			JSONObject fastLaneObject;
			String fastLaneKey = null;
			String fastLaneValue = null;
			
			if(object.has("rfmFl") ){
				fastLaneObject =  object.getJSONObject("rfmFl");
				fastLaneKey = fastLaneObject.has("rfmFlKey") ? fastLaneObject.getString("rfmFlKey") : null;
				fastLaneValue = fastLaneObject. has("rfmFlVal") ? fastLaneObject.getString("rfmFlVal"): null;						
			}
			
			// A missing ads key throws and ends in the outer catch; an empty array returns an
			// empty list without any error.
			JSONArray adUnits = object.getJSONArray("ads");	
			if(adUnits != null && adUnits.length() > 0) {
				
				if(RFMLog.canLogVerbose()) {
					RFMLog.v(AdResponse.LOG_TAG,"adRequestStatus","Server responded with " + " " + adUnits.length() + " ads");
				}
				// Every ad in the response is parsed and added to the list
				for(int i =0; i < adUnits.length(); i++) {
					AdResponse responseInfo = new AdResponse();		
					JSONObject ad = adUnits.getJSONObject(i);
					String adRspStatus = ad.getString("status");					
					//its mandatory field so no try catch
					String rspAdContent = ad.getString("creativeCode");
					// dataFormat is read from the top-level object, not from the ad, so all ads in
					// one reply get the same format.
					String format = RFMConstants.RFM_AD_TYPE_FULL;
					if(object.has("dataFormat")) {
						format = object.getString("dataFormat");
					}
					responseInfo.setDataFormat(format);
					String rspCreativeApi = null;
					// getString throws when creativeApi is absent, so both the missing case and
					// the empty case fall back to the RFM mediation type.
					try {
						rspCreativeApi = ad.getString("creativeApi");
						if(null == rspCreativeApi || rspCreativeApi.length() == 0) {
							// Default to the rfm ad server when the param is empty
							rspCreativeApi = RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM;
						}
					} catch (JSONException exception) {
						rspCreativeApi = RFMMediatorConstants.RFM_MEDIATION_TYPE_RFM;
					}
					
					String adcontentType = null;
					try {
						if(ad.has("contentType")) {
							adcontentType = ad.getString("contentType");
						}
						
						// A missing or empty contentType becomes "html"; only a JSONException
						// while reading it gives "image".
						if(null == adcontentType || adcontentType.length() == 0) {
							adcontentType= "html";
						}
					} catch (JSONException exception) {

						if(RFMLog.canLogErr()) {
							Map<String, String> logCategories = new WeakHashMap<String, String>();
							logCategories.put("error", exception.toString());
							logCategories.put("type", "adload");
							RFMLog.formatLog(LOG_TAG, "error",
									logCategories, RFMLog.ERROR);
						}
						adcontentType = "image";
					}
					responseInfo.setContentType(adcontentType);
					
					String rspType = null;
					// A missing type throws before the adm check runs, so an adm ad without a type
					// keeps HTML. With any type value present, for example "html", adm forces
					// JSON.
					try {
						rspType = ad.getString("type");
						if(null == rspType || rspType.length() == 0) {
							rspType = RFMConstants.RFM_AD_CONTENT_CODE_TYPE_HTML;
						}
						// Override type to json for adm creatives
						if(rspCreativeApi.equalsIgnoreCase("adm")) {
							rspType = RFMConstants.RFM_AD_CONTENT_CODE_TYPE_JSON;
						}
					} catch (JSONException exception) {
						rspType =  RFMConstants.RFM_AD_CONTENT_CODE_TYPE_HTML;
					}					
				
					String trackingURL = null;
					try {
						trackingURL = ad.getString("trackingURL");					
					} catch (JSONException exception) {
						// Default to empty when missing
						trackingURL = "";
					}
					
					String failTrackingURL = null;
					try {
						failTrackingURL = ad.getString("failureTrackingURL");					
					} catch (JSONException exception) {
						// Default to empty when missing
						failTrackingURL = "";
					}
					
					String customTrackingURL = null;
					try {
						customTrackingURL = ad.getString("customTrackingURL");					
					} catch (JSONException exception) {
						// Default to empty when missing
						customTrackingURL = "";
					}
					
					String rspClickThroughURL = null;
					// A non-empty clickURL, or an SJS dataFormat when the clickURL key is present,
					// turns the ad into a cached link: creativeApi becomes CACHE and type becomes
					// LINK, overriding the adm and default choices above. When the key is absent
					// the catch runs instead, so no override happens, even for SJS.
					try {
						rspClickThroughURL = ad.getString("clickURL");					
						if((rspClickThroughURL != null && rspClickThroughURL.length() > 0) || (format.equalsIgnoreCase(RFMConstants.RFM_AD_TYPE_SJS))) {
							rspCreativeApi = RFMMediatorConstants.RFM_MEDIATION_TYPE_CACHE;
							rspType = RFMConstants.RFM_AD_CONTENT_CODE_TYPE_LINK;
						}
					} catch (JSONException exception) {
						// Default to empty when missing
						rspClickThroughURL ="";
					}
					
					// The top-level status is already known to be "ok" here, so this only tests
					// the ad's own status. An ad that fails the test is still added to the list,
					// with only dataFormat and contentType set.
					if("ok".equalsIgnoreCase(status) && "ok".equalsIgnoreCase(adRspStatus)) {
						responseInfo.setStatus(adRspStatus);
						// Normal path, taken when the test creative type from RFMBaseMediator is
						// "none"; any other value switches to the test branch below.
						if("none".equalsIgnoreCase(RFMBaseMediator.getTestCreativeType())) {
							responseInfo.setCreativeApi(rspCreativeApi);
							responseInfo.setCreativeCode(new StringBuffer(rspAdContent));
							responseInfo.setClickURL(rspClickThroughURL);
							responseInfo.setCustomTrackingURL(customTrackingURL);
							responseInfo.setTrackingURL(trackingURL);
							responseInfo.setFailTrackingURL(failTrackingURL);
							responseInfo.setType(rspType);
							responseInfo.setVastConfigInfo(vastConfigInfo);
						
							// The creative code itself is parsed as JSON to build
							// mediationPartnerInfo; a parse failure leaves the field null and is
							// only logged.
							if (rspCreativeApi != null && rspCreativeApi.equalsIgnoreCase(RFMPvtConstants.RFM_ADS_MEDIATION_PARTNER)) {
								JSONObject mediationInfo = null;
								try {
									mediationInfo = new JSONObject(
											rspAdContent);
								} catch (JSONException e) {
									if(RFMLog.canLogVerbose()) {
										e.printStackTrace();
									}
								}catch (Exception e) {
									if(RFMLog.canLogVerbose()) {
										e.printStackTrace();
									}
								}
								if (mediationInfo != null) {
									responseInfo.mediationPartnerInfo = MediationPartnerInfo
											.createObject(mediationInfo);
								} else if (RFMLog.canLogVerbose()) {
									RFMLog.v(AdResponse.LOG_TAG,
											"adRequestStatus",
											"Failed to parse mediation info from ad response ");
								}
							}
						} else {
							// Test branch: the creative becomes a small object built from the test
							// creative data, and type, failure tracking URL and VAST config are
							// left unset. For example, data "123" gives the text {siteid:123}.
							String siteId = RFMBaseMediator.getTestCreativeData();
							responseInfo.setContentType("json");
							responseInfo.setCreativeApi(RFMBaseMediator.getTestCreativeType());
							StringBuffer buffer = new StringBuffer("{");
							buffer.append("siteid").append(":").append(siteId).append("}");
							responseInfo.setCreativeCode(buffer);
							responseInfo.setClickURL(rspClickThroughURL);
							responseInfo.setCustomTrackingURL(customTrackingURL);
							responseInfo.setTrackingURL(trackingURL);						
						}					
						// Forensics settings come from the shared config and are copied to each ad
						if(forensicsServer != null && !TextUtils.isEmpty(forensicsServer)) {
							responseInfo.forensicsServer = forensicsServer;
						}
						// Only the exact lowercase string "true" turns the flag on; "TRUE" or "1"
						// leave it false.
						if(forensics != null && !TextUtils.isEmpty(forensics)) {
							responseInfo.forensics =forensics.equals("true");
						}
						// Fetch the ab test parameters
						if(forensicsAB != null && !TextUtils.isEmpty(forensicsAB)) {
							responseInfo.forensicsAutoRedirectBlocked =forensicsAB.equals("true");
						}

						// A missing or JSON null value, a negative number, or a value that can't
						// be read as a long all give ADHANDLING_TIMEOUT.
						try {
							if(ad.isNull(RFMPvtConstants.RFM_ADS_RESP_HANDLING_TIMEOUT)) {
								// Set default responseTimeout to  30 000 millisec
								responseInfo.responseTimeout = RFMConstants.ADHANDLING_TIMEOUT;
							} else {
								responseInfo.responseTimeout = ad.getLong(RFMPvtConstants.RFM_ADS_RESP_HANDLING_TIMEOUT);
								if (responseInfo.responseTimeout < 0) {
									// Set responseTimeout default value if data from server is invalid
									responseInfo.responseTimeout = RFMConstants.ADHANDLING_TIMEOUT;
								}
							}
						}catch (JSONException exception) {
							// Fall back to the default responseTimeout
							responseInfo.responseTimeout = RFMConstants.ADHANDLING_TIMEOUT;
						}

						// Any value outside 0 to 30000 ms, or one that can't be read as a long,
						// becomes MEDIATION_TIMEOUT. For example, 45000 is replaced and 5000 is
						// kept.
						try {
							if(ad.isNull(RFMPvtConstants.RFM_ADS_RESP_TIMEOUT)) {
								responseInfo.adTimeout = ad.getLong(RFMPvtConstants.RFM_ADS_RESP_TIMEOUT);
							} else {
								responseInfo.adTimeout = ad.getLong(RFMPvtConstants.RFM_ADS_RESP_TIMEOUT);
								if (responseInfo.adTimeout < 0 || responseInfo.adTimeout > 30000L) {
									// Set adtimeout default value if data from server is invalid
									responseInfo.adTimeout = RFMConstants.MEDIATION_TIMEOUT;
								}
							}

						}catch (JSONException exception) {
							// Fall back to the default adtimeout
							responseInfo.adTimeout = RFMConstants.MEDIATION_TIMEOUT;
						}
						// Populate fastlaneInfo
						if(fastLaneKey != null && !TextUtils.isEmpty(fastLaneKey)) {
							responseInfo.fastLaneKey = fastLaneKey;
						}
						if(fastLaneValue != null && !TextUtils.isEmpty(fastLaneValue)) {
							responseInfo.fastLaneValue = fastLaneValue;
						}
					}	
					
					// Logs type and creativeApi after the clickURL overrides, so they can differ
					// from the raw values in the reply.
					if(RFMLog.canLogVerbose()) {
						Map<String, String> logCategories = new WeakHashMap<String, String>();
						logCategories.put("contenttype", rspType);
						logCategories.put("api", rspCreativeApi);
						logCategories.put("adtracking", trackingURL);
						logCategories.put("adCustomTrackingURL", customTrackingURL);
						logCategories.put("adclickthroughurl", rspClickThroughURL);
						logCategories.put("type", "adload");
						RFMLog.formatLog(AdResponse.LOG_TAG, "adRequestStatus",
								logCategories, RFMLog.VERBOSE);
					}
					if(responseInfo != null) {
						listResponseInfo.add(responseInfo);
					}
				}		
			}			
		} catch (JSONException exception) {
			if(RFMLog.canLogErr()) {
				Map<String, String> logCategories = new WeakHashMap<String, String>();
				logCategories.put("error", exception.toString());
				logCategories.put("desc", "Failed to parse ad response");
				logCategories.put("type", "adload");
				RFMLog.formatLog(LOG_TAG, "error", logCategories, RFMLog.ERROR);
			}
			if(RFMLog.canLogVerbose()) {
				exception.printStackTrace();
			}
		}

		return listResponseInfo;
	}
	
	/**
	 * Create json string based on the creativecode and creativeApi 
	 */
	public static String createJSONString(String creativeCode, String creativeApi) {
		// Builds {"status":"ok","ads":[{"creativeApi":…,"creativeCode":…,"status":"ok"}]}, with
		// null arguments turned into empty strings. Read back by parseAdResponses with the test
		// creative type "none", createJSONString("<div/>", null) gives one ad with the RFM
		// mediation type, code "<div/>" and content type "html".
		JSONObject object = new JSONObject();
		JSONArray ads = new JSONArray();
		
		try {
			creativeCode = creativeCode == null ? "" : creativeCode;
			creativeApi = creativeApi == null ? "" : creativeApi;
			JSONObject adsObject = new JSONObject();
			object.put("status","ok");		
			adsObject.put("creativeApi", creativeApi);
			adsObject.put("creativeCode", creativeCode);
			adsObject.put("status", "ok");			
			ads.put(adsObject);
			object.put("ads", ads);							
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}


	/**
	 * Writes through apply(), so the new value is visible in memory at once while the disk write
	 * may finish later. A null key, value or context does nothing, and any exception is swallowed.
	 */
	public static void saveToCache(Context activity, String key, String value) {
		if (key == null || value == null || activity == null)
			return;

		try {
			SharedPreferences mySharedPreference = activity.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor myEditor = mySharedPreference.edit();
			myEditor.putString(key, value);
			myEditor.apply();
		} catch (Exception e) {
			if(RFMLog.canLogDebug()) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Removes Preference key from shared preferences. 
	 */
	public static void removeFromCache(Context activity, String key) {
		// Uses the same null guard and asynchronous apply as saveToCache; removing a key that
		// isn't stored changes nothing.
		if (key == null || activity == null)
			return;

		try {
			SharedPreferences mySharedPreference = activity.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor myEditor = mySharedPreference.edit();
			myEditor.remove(key);
			myEditor.apply();
		} catch (Exception e) {
			if(RFMLog.canLogDebug()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empties the whole "rfmsdk" file, including keys written through saveToCache by any caller.
	 * There is no null check here, so a null context throws inside the try and ends in the catch.
	 */
	public static void clearAllCache(Context activity) {
		try {
			SharedPreferences mySharedPreference = activity.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor myEditor = mySharedPreference.edit();
			myEditor.clear();
			myEditor.apply();
		} catch (Exception e) {
			if(RFMLog.canLogDebug()) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Returns null for a null key or context, for a key that isn't stored, and when reading fails,
	 * so callers can't tell these cases apart.
	 */
	public static String readFromCache(Context activity, String key) {
		if (key == null || activity == null)
			return null;

		try {
			SharedPreferences mySharedPreference = activity.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			return mySharedPreference.getString(key, null);
		} catch (Exception e) {
			if(RFMLog.canLogDebug()) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Exposes the protected parser to tests outside the package and adds no behavior of its own.
	 */
	@VisibleForTesting
	public static List<AdResponse> test_processJSONResponse(String aResponse) {
		return parseAdResponses(aResponse);
	}
}
