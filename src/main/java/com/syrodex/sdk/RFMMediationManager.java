/*
 * Drives one ad request through a server-supplied list of responses, trying each entry in turn
 * until one mediator reports a loaded ad or the list runs out. Entries go through loadNextAd and
 * loadMediation. Each entry is sent to a custom mediator, a smart-tag round trip that returns
 * through processSmartTag, or a base mediator picked by creative API. Two Handler timers guard the
 * loop: an overall response timer and a per-mediator ad timer whose expiry moves on to the next
 * entry. Mediator callbacks then update adLoadState, the ad view's state machine, tracking URLs
 * and the listener. resetAdViews cancels everything and makes later callbacks return early.
 */
package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.syrodex.sdk.adissue.AdIssueManager;
import com.syrodex.sdk.ui.mediator.RFMBaseMediator;
import com.syrodex.sdk.ui.mediator.RFMCustomMediator;
import com.syrodex.sdk.ui.mediator.RFMMediatorConstants;
import com.syrodex.util.FetchURLTask;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMExecutorService;
import com.syrodex.util.RFMLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public class RFMMediationManager implements AdUIManager, SmartTagResponseHandler, RFMBaseMediator.RFMMediatorListener {
	
	private RFMAdView 								adView    			= null;
	private RFMAdViewListener 						adViewListener 		= null;
	private Handler 								handler 			= new Handler();
	
	private String 									baseRequestUrl 		= null;
	
	/**
	 * Entry now being loaded; processSmartTag creates a fresh one when it is null, and
	 * resetAdViews clears it.
	 */
	private AdResponse 								currentResponse 	= null;
	/**
	 * Index of the next entry in responseList to try. loadNextAd increments it as it reads, so it
	 * also counts the entries already handed out.
	 */
	private int 									adIndex 			= 0;
	/**
	 * Label of the active mediator, used only in log messages; it holds a class name, or the
	 * entry's position as a string when the custom mediator's adapter name cannot be read.
	 */
	private String 									currentMediationType;
	/**
	 * Entries to try in order; set by processResponse or processAdResponse(List) before the loop
	 * starts.
	 */
	private List<AdResponse>  						responseList 		= null;
	/**
	 * Only the mediator created last is kept; a new one resets the previous one's ad view before
	 * replacing it.
	 */
	protected RFMBaseMediator 						baseMediator;
		
	/**
	 * Tracking URLs are overwritten only when a new entry supplies a non-null value, so an entry
	 * without them keeps the previous entry's URLs.
	 */
	private String 									successTrackingUrl ;
	private String 									failTrackingUrl;
	
	/**
	 * Set only when ad issue reporting is on, which is also the only case in which
	 * OnMediatorDidFinishLoadingAd reports the latency measured from it.
	 */
	private long 									creativeStartTime 	= 0;
	/**
	 * Set when a smart-tag request is sent in loadMediation, and read by reportSmartTagLatency
	 * when the reply arrives.
	 */
	private long 									smartTagStartTime 	= 0;
	private String 									adCode;
	
	/**
	 * Per-mediator timer: on expiry actionOnTimeout moves to the next entry.
	 */
	protected Handler 								adTimer;
	private Runnable 								adTimeoutTask;
	
	/**
	 * Timer for the whole mediation loop: on expiry the request ends and views are reset.
	 */
	protected Handler 								responseTimer;
	private Runnable 								responseTimeoutTask;
	/**
	 * Holds only the newest tracking request, so resetAdViews can cancel only that one.
	 */
	private Future 									trackingFuture;
	/**
	 * Set once the first VAST entry starts loading while the response is cached; from then on
	 * displayAd takes the display path instead of reading the cache.
	 */
	private boolean 								vastCached=false;
	
	/**
	* for test usage only
	*/
	@VisibleForTesting
	public int test_getAdIndex() {
		return adIndex;
	}

	/**
	* for test usage only
	*/
	@VisibleForTesting
	public int test_getAdLoadState() {
		return adLoadState;
	}

	/**
	 * Source-only annotation so lint can check that setAdLoadState receives one of the three
	 * constants below.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({AD_LOADING, AD_LOADED, AD_LOAD_CANCEL})
	public @interface AD_LOAD_STATE {}

	/**
	 * AD_LOADING while entries are being tried, AD_LOADED after the first successful load, and
	 * AD_LOAD_CANCEL after resetAdViews; callbacks check this value to drop late results.
	 */
	public static final int AD_LOADING = 0;
	public static final int AD_LOADED = 1;
	public static final int AD_LOAD_CANCEL = 2;

	private int adLoadState;


	/**
	 * Starts in AD_LOADING; no timer runs and no entry is loaded until a response is processed.
	 */
	public RFMMediationManager(RFMAdView _rfmAdview, RFMAdViewListener _rAdViewListener, String _baseRequestURL) {
	
		adView 			= _rfmAdview;
		adViewListener 	= _rAdViewListener;
		baseRequestUrl 	= _baseRequestURL;
		adLoadState = AD_LOADING;
	}

	/**
	 * Method to process Smart Tag error or code to complete ad load
	 * 
	 * @param adContent
	 * @param apiType
	 * @param contentType
	 */
	@Override
	public void processSmartTag(String adContent, String apiType, String contentType) {
		// Receives the smart-tag reply started in loadMediation. A null reply or one containing
		// the fail marker ends the request: the overall timer is cancelled, the view returns to
		// INIT and the listener gets onAdFailed. Otherwise the reply becomes the creative code and
		// goes to a base mediator.
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMMediationManager", "adRequestStatus", "Process Smart tag with apiType = " + apiType + " | contentType = " + contentType);
		}
		// A reply that arrives after resetAdViews (the view destroyed or cleared) is dropped.
		if (adLoadState == AD_LOAD_CANCEL) {
			return;
		}
		// No latency is reported for a null reply, unlike the two branches below.
		if (null == adContent) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMMediationManager", "adRequestStatus", "Failed to load Smart tag");
			}
			cancelRequestTimer();
			adView.changeStateToNew(AdState.AdViewState.INIT, "RFMMediationManager");
			if(adViewListener!=null)
				adViewListener.onAdFailed(adView);
		} else if(adContent.contains("<div>failstatus")){
			// The latency is reported for a failed reply too, so the smart-tag round trip is
			// measured whatever its outcome.
			if ((adView.isAdIssueReportEnabled()) || (adView.isAdIssueAutoRedirectReportEnabled())) {
				reportSmartTagLatency();
			}
			if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMMediationManager", "adRequestStatus", "Failed to load Smart tag, " + adContent);
			}
			cancelRequestTimer();
			adView.changeStateToNew(AdState.AdViewState.INIT, "RFMMediationManager");
			if(adViewListener!=null)
				adViewListener.onAdFailed(adView);
		} else {
			if ((adView.isAdIssueReportEnabled()) || (adView.isAdIssueAutoRedirectReportEnabled())) {
				reportSmartTagLatency();
			}

			// After resetAdViews the current entry is null, so a blank entry sized from the ad
			// request is built to carry the creative.
			if (null == currentResponse) {
				this.currentResponse = new AdResponse();

				if (null != getAdView() && null != getAdView().getAdRequest()){
					// The requested size is cast to int before being stored as text, so 320.7
					// becomes "320".
					currentResponse.setAdWidth(Integer.toString((int)(adView.getAdRequest().getRFMAdWidth())));
					currentResponse.setAdHeight(Integer.toString((int)(adView.getAdRequest().getRFMAdHeight())));
				}
			}

			// With no API given the creative is treated as MRAID, and with no content type as
			// HTML, so a bare reply still finds a mediator.
			if (null == apiType || apiType.length() == 0) {
				currentResponse.setCreativeApi(RFMMediatorConstants.RFM_MEDIATION_TYPE_MRAID);
			} else {
				currentResponse.setCreativeApi(apiType);
			}

			if (null == contentType || contentType.length() == 0) {
				currentResponse.setType(RFMConstants.RFM_AD_CONTENT_CODE_TYPE_HTML);
			} else {
				currentResponse.setType(contentType);
			}

			// Tracking URLs are read from the reply before the mediator is chosen, so a quick
			// mediator callback already sees them.
			currentResponse.setCreativeCode(new StringBuffer(adContent));
			configureTrackingUrls(contentType, adContent);
			loadBaseMediator(currentResponse.getCreativeApi(), currentResponse);
		}
	}

	/**
	 * Method to start the ad
	 *
	 * @return false if no ad is available to display, else true
	 */
	@Override
	public boolean displayAd() {
		// Returns true whenever a load or display was started, even though the load started for a
		// cached response may still fail later through the listener.
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMMediationManager", "adRequestStatus", "displayAd requested");
		}

		// For cacheable ads the stored response is read and removed, so a second call cannot reuse
		// it, and then the loop runs over responseList.
		if (adView.isCacheableAd() && !vastCached) {
			// The view's context is cast to Activity here and in processAdResponse, so cacheable
			// ads need an Activity context.
			String response = RFMCacheManager.instance(adView.getmContext()).getString((Activity) adView.getmContext(), adView.getAdRequest().getRFMAppId());
			RFMCacheManager.instance(adView.getmContext()).removeString((Activity) adView.getmContext(), adView.getAdRequest().getRFMAppId());

			startMediationLoop(response);
		} else if (adView.isAdAvailableToDisplay()) {
			// A ready ad with no mediator still returns true without showing anything.
			if (baseMediator != null) {
				baseMediator.displayCreative();
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Pass the context on to the current mediator
	 */
	@Override
	public void setContext(Context _context) {
		// Only the current mediator is updated; a mediator created later by loadBaseMediator or
		// loadCustomMediator gets its context from init.
		if (null != baseMediator) {
			baseMediator.setContext(_context);
		}
	}

	/**
	 * Pass the changed ad position on to the current mediator
	 */
	@Override
	public void activityAdPositionChanged(Rect _adRect) {
		if (null != baseMediator) {
			baseMediator.activityAdPositionChanged(_adRect);
		}
	}

	/**
	 * Caches the response for cacheable ads, else starts loading the ads
	 */
	public void processAdResponse(String adResponse) {
		// For cacheable ads the response string is stored under the app id and display waits for
		// displayAd, except VAST, whose load starts at once. Other ads start the loop immediately.
		if (adView.isCacheableAd()) {
			String appId = adView.getAdRequest().getRFMAppId();

			// The string is cached only when processResponse has already set the entry list.
			if (responseList != null) {
				RFMCacheManager.instance(adView.getmContext())
						.cacheString((Activity) adView.getmContext(), appId, adResponse);
			}

			// A VAST first entry is loaded now and vastCached stops displayAd from loading it
			// again; any other cacheable entry is only reported as received.
			if (isFirstResponseVast()) {
				startMediationLoop(adResponse);
				vastCached = true;
			} else {
				adView.changeStateToNew(AdState.AdViewState.READY_TO_DISPLAY, "RFMMediationManager");
				if (adViewListener != null)
					adViewListener.onAdReceived(adView);
			}
		} else {
			startMediationLoop(adResponse);
		}
	}
	
	private void startMediationLoop(String adResponse) {
		// Works from responseList, not from the given string; an empty or missing list fails the
		// request at once through stopResponseHandling.
		adLoadState = AD_LOADING;

		if (responseList != null && responseList.size() > 0) {
			startResponseTimer();
			loadNextAd();
		} else {
			stopResponseHandling(true);
		}
	}
	
	/**
	 * Timer which started before starting all mediation processing, when this timer expires
	 * the mediation processing is stopped and the ad views are reset.
	 */
	protected void startResponseTimer(){
		// Handler() binds to the calling thread's Looper, so the timeout runs on the thread that
		// started the loop and that thread must have a Looper.
		responseTimer = new Handler();
		responseTimeoutTask = new Runnable() {
			
			@Override
			public void run() {
				if (RFMLog.canLogDebug()) {
					Map<String, String> map = new WeakHashMap<>();
					map.put("type", "timeout");
					map.put("desc", "Failed to load Ad from "+currentMediationType+" in "+RFMConstants.ADHANDLING_TIMEOUT+"  milliseconds");
					RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.DEBUG);
				}
				// Passing true resets the views, which puts the state to AD_LOAD_CANCEL and
				// silences any mediator still loading.
				stopResponseHandling(true);
			}
				
		};
		
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMMediationManager", "adRequestStatus", "Started Ad Response timer for all mediations at "+new Date(System.currentTimeMillis()).toString());
		}
		
		// The overall limit comes from the first response of the list (30000 ms unless the server
		// sets responseTimeout); both callers start the timer with a non-empty list.
		responseTimer.postDelayed(responseTimeoutTask, responseList.get(0).getResponseTimeout());
		
	
	}
	
	/**
	 * Timer which started before processing ad response from each source and 
	 * it will expires by default in 10 seconds when this timer expires it means
	 * try next ad 
	 */
	protected void startAdTimer(){
		// Each call replaces both the handler and the task, so cancelAdTimer can only remove the
		// newest timer; callers cancel the previous one first.
		adTimer  = new Handler();
		adTimeoutTask = new Runnable() {
			
			@Override
			public void run() {
				if (RFMLog.canLogDebug()) {
					Map<String, String> map = new WeakHashMap<>();
					map.put("type", "timeout");
					map.put("desc", "Failed to load ad from mediation  "+currentMediationType+" in "+RFMConstants.MEDIATION_TIMEOUT+"  milliseconds");
					RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.DEBUG);
				}
				actionOnTimeout();
				
			}
		};
		
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMMediationManager", "adRequestStatus", "Started Ad Mediation timer at "+new Date(System.currentTimeMillis()).toString());
		}
		// The entry's own timeout is used when an entry is loaded, and MEDIATION_TIMEOUT
		// otherwise.
		if(null!=currentResponse)
			adTimer.postDelayed(adTimeoutTask,currentResponse.getAdTimeout());
		else
			adTimer.postDelayed(adTimeoutTask,RFMConstants.MEDIATION_TIMEOUT);
		
	}

	
	
	/**
	 * Method to stop the ad responses processing
	 */
	protected synchronized void stopResponseHandling(boolean resetViews) {
		
		// The overall timer is cancelled even when an ad has loaded, so a late timeout cannot fail
		// a shown ad.
		cancelRequestTimer();
		//Nothing to stop once an ad has loaded
		if (adLoadState != AD_LOADED) {

			//Notify the listener unless the request was cancelled
			if (adLoadState != AD_LOAD_CANCEL && adViewListener != null) {
				adViewListener.onAdFailed(adView);
			}

			if (resetViews) {
				resetAdViews();
			}
		}
	}
	
	/**
	 * Cancel the Request timer 
	 */
	protected void cancelRequestTimer(){
		// Safe to call before any timer was started; a null handler means there is nothing to
		// cancel.
		if(responseTimer!=null)
			responseTimer.removeCallbacks(responseTimeoutTask);
		
	}

	
	
	/**
	 * Action on current ad mediations response time out
	 * If there more ads then try load the next ad
	 * Else stop the response timer
	 */
	protected void actionOnTimeout() {
		// A timed-out mediator counts as a failure: the fail tracking URL is fired and the next
		// entry is tried. On the last entry the request is stopped first, and the fail URL is
		// fired after the reset, so resetAdViews cannot cancel it.
		cancelAdTimer();
		//Nothing to do once an ad has loaded
		if(adLoadState != AD_LOADED){
			if (hasMoreAds()){
					fireFailTrackingUrl();
					loadNextAd();
			} else {
				stopResponseHandling(true);
				fireFailTrackingUrl();
			}
		
		}
	}
	
	/**
	 * Cancel Ad mediation timer
	 */
	protected void cancelAdTimer(){
		
		if(adTimer!=null)
			adTimer.removeCallbacks(adTimeoutTask);
		
	}
	
	protected boolean loadMediation(AdResponse _response) {
		// Returns false only for an unknown response format; every other path, including the
		// failure paths, returns true.
		currentResponse = _response;
		
		// An entry explicitly marked "false" is rejected, while a missing validity flag is
		// accepted.
		if (null != currentResponse && !"false".equals(currentResponse.getRspValid())) {
			// Custom mediation entries skip the status and creative checks below.
			if (RFMPvtConstants.RFM_ADS_MEDIATION_PARTNER.equalsIgnoreCase(currentResponse.getCreativeApi())) {
				if (null != currentResponse.getTrackingURL()) {
					successTrackingUrl = currentResponse.getTrackingURL();
				}
	
				if (null != currentResponse.getFailTrackingURL()) {
					failTrackingUrl = currentResponse.getFailTrackingURL();
				}
	
				loadCustomMediator();
				
			} else if ("error".equals(currentResponse.getStatus()) || null == currentResponse.getCreativeCode()) {
				// An error status or missing creative ends the whole request rather than moving on
				// to the next entry.
				if (RFMLog.canLogInfo()) {
					Map<String, String> map = new WeakHashMap<>();
					map.put("reason", "Creative data missing from server response");
					map.put("desc", "No Ads available");
					map.put("type", "ad request error");
					RFMLog.formatLog("RFMMediationManager", "error", map, RFMLog.INFO);
				}

				cancelRequestTimer();
				adView.changeStateToNew(AdState.AdViewState.INIT, "RFMMediationManager");
				if(adViewListener!=null)
					adViewListener.onAdFailed(adView);
				
			} else if ("ok".equals(currentResponse.getStatus()) && null != currentResponse.getCreativeApi() && null != currentResponse.getCreativeCode()) {
				
				// The entry's size is replaced by the requested ad size before any mediator sees
				// it.
				currentResponse.setAdWidth(Integer.toString((int)(adView.getAdRequest().getRFMAdWidth()))); 
				currentResponse.setAdHeight(Integer.toString((int)(adView.getAdRequest().getRFMAdHeight())));
				
				// The smart-tag path sends a request whose reply comes back through
				// processSmartTag. No ad timer is started here; only the overall response timer
				// guards the wait.
				if ("RevvSmartTag".equals(currentResponse.getCreativeApi())) {
					SmartTagHandler smartTagHandler = new SmartTagHandler(this);
					smartTagHandler.processRevvSmartTag(currentResponse, adView.getContext());

					if ((adView.isAdIssueReportEnabled()) || (adView.isAdIssueAutoRedirectReportEnabled())) {
						adView.collectAdIssueData(AdIssueManager.REPORT_TYPE.SMARTTAG_CREATIVE_CODE, currentResponse.getCreativeCode().toString());			
					}
					// The start time is taken after the request is issued and the creative code
					// collected, so the measured latency covers only the time after that.
					smartTagStartTime = System.currentTimeMillis();
				} else {
					if (null != currentResponse.getTrackingURL()) {
						successTrackingUrl = currentResponse.getTrackingURL();
					}

					if (null != currentResponse.getFailTrackingURL()) {
						failTrackingUrl = currentResponse.getFailTrackingURL();
					}

					// Non-smart-tag creatives take the tracking URLs carried on the entry itself
					// before the mediator starts.
					loadBaseMediator(currentResponse.getCreativeApi(), currentResponse);
				}
			} else {
				if (RFMLog.canLogDebug()) {
					RFMLog.d("RFMMediationManager", "adRequestStatus", "Unknown response format from server");
				}
				cancelRequestTimer();
				adView.changeStateToNew(AdState.AdViewState.INIT, "RFMMediationManager");
				if (adViewListener != null) {
					adViewListener.onAdFailed(adView);
				}
				// The failure is reported before false is returned, so the caller needs no further
				// handling.
				return false;
			}
		} else {
			if (RFMLog.canLogInfo()) {
				Map<String, String> map = new WeakHashMap<>();
				map.put("reason", "Invalid json response from server");
				map.put("desc", "No Ads available");
				map.put("type", "ad request error");
				RFMLog.formatLog("RFMMediationManager", "error", map, RFMLog.INFO);
			}
			cancelRequestTimer();
			adView.changeStateToNew(AdState.AdViewState.INIT, "RFMMediationManager");
			if(adViewListener!=null)
				adViewListener.onAdFailed(adView);

		}		
		return true;
	}


	@Override
	public void processResponse(String response, List<AdResponse> adResponseList) {
		// The list must be stored before processAdResponse runs, because both the caching and the
		// VAST check read it.
		this.responseList = adResponseList;
		processAdResponse(response);
	}

	/**
	 * Process the ad response from the Ads server
	 * 
	 */
	public void processAdResponse(List<AdResponse> _responseList) {
		// Same loop as startMediationLoop, but it takes the entries directly and does not touch
		// the cache.
		adLoadState = AD_LOADING;
		
		if (null != _responseList && _responseList.size() > 0) {
			responseList = _responseList;
			startResponseTimer();
			loadNextAd();
		} else {
			stopResponseHandling(true);
		}
	}

	/**
	 * Checks whether we have more ads to load or not
	 */
	private synchronized boolean hasMoreAds() {
		// Example: with three entries, after the third one is taken adIndex is 3 and this returns
		// false.
		return adIndex < responseList.size();
	}

	/**
	 * Loads the next ad from the response list, or stops when none is left.
	 */
	private synchronized void loadNextAd() {
        
		// Any exception while loading an entry is swallowed, so no failure is reported and the
		// timers are left running.
		try{
        
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMMediationManager", "adRequestStatus", "Ads from server: "+responseList.size()+", working on Ad at position "+adIndex);
			}
	
			// With two entries: the first call loads index 0 and sets adIndex to 1, the second
			// loads index 1, and the third call stops the request.
			if (adIndex < responseList.size()) {
				setAdLoadState(AD_LOADING);
				loadMediation(responseList.get(adIndex++));
			} else {
				stopResponseHandling(true);
			}
		}catch(Exception e){
			// The stack trace is printed only at verbose log level.
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Loads the ad of the current response with the custom mediator
	 */
	private void loadCustomMediator() {
		// Replaces any previous mediator with a custom mediator, then runs init, starts the ad
		// timer and loads, in that order, so a load failure is always covered by the timer.
		if (currentResponse != null) {
			if (baseMediator != null) {
				baseMediator.resetMediatorAdView();
			}

			baseMediator = new RFMCustomMediator();

			if (RFMLog.canLogDebug()) {
				Map<String, String> map = new WeakHashMap<>();
				map.put("desc", "Requesting Ad with Custom Mediator " + baseMediator.getClass().getCanonicalName());
				map.put("type", "ad load");
				RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.VERBOSE);
			}

			try {
				currentMediationType = currentResponse.getMediationPartnerInfo().getAdapterClassname();
			} catch (Exception e) {
				// adIndex has already been incremented, so for the first entry this label is "1".
				currentMediationType = Integer.toString(adIndex);
			}

			baseMediator.init(this, adView);
			startAdTimer();
			baseMediator.loadAd(currentResponse);
		}
	}
	
	/**
	 * Fire tracking url in background
	 * 
	 * @param trackingURL
	 */
	@SuppressLint("NewApi")
	private void fireTrackingUrl(String trackingURL) {
		// Submits the GET to the shared executor and returns at once; only the newest Future is
		// kept, for cancellation by resetAdViews.
		if (RFMLog.canLogDebug()) {
			RFMLog.d("RFMMediationManager", "adTracking", "Fire tracking URL" + trackingURL);
		}

		FetchURLTask fetchUrlTask = new FetchURLTask(trackingURL, null, null);
		try {
			// A submit failure is only logged; the request still goes on.
			this.trackingFuture = RFMExecutorService.instance().getExecutorService().submit(fetchUrlTask);
		} catch (Exception e) {
			RFMLog.e("RFMMediationManager", "adTracking", "Failed to firing tracking URLs" + e.getMessage() +e.getCause());
		}
	}
	
	@Override
	public synchronized void resetAdViews() {
		// Stops both timers before changing the state, so neither timeout can fire into a
		// cancelled request.
		cancelAdTimer();
		cancelRequestTimer();
		// From here on, the load, display-failure and smart-tag callbacks return early.
		adLoadState = AD_LOAD_CANCEL;

		if (baseMediator != null) {
			baseMediator.resetMediatorAdView();
		}
		if(trackingFuture!=null)
			trackingFuture.cancel(true);
		this.currentResponse = null;
		// A video request goes to READY_TO_DISPLAY; every other request goes back to its initial
		// state.
		if (adView.getAdRequest().hasVideoContent()) {
			adView.changeStateToNew(AdState.AdViewState.READY_TO_DISPLAY, "RFMMediationManager");
		} else {
			adView.resetAdStateToInit("RFMMediationManager");
		}
		// The listener is dropped, so later events reach it only through paths that read it from
		// the ad view.
		this.adViewListener = null;
		this.adCode = "";
	}

	@Override
	public RFMAdView getAdView() {
		return adView;
	}
	
	/**
	 * Response messages from the mediators are ignored.
	 * 
	 * @param _response
	 *            message from the mediator
	 */
	@Override
	public void OnMediatorResponseMessage(String _response) {

	}

	/**
	 * Method to handle the failure of a mediator to display the ad.
	 * 
	 * @param error
	 *            error message
	 * @param resetViews
	 *            whether to reset the ad views when no more ads are left
	 */
	@Override
	@SuppressLint("NewApi")
	public void OnMediatorDidFailedToDisplayAd(String error, boolean resetViews) {
		// Display failures fire no fail tracking URL. They try the next entry, or, on the last
		// one, report didFailedToDisplayAd and reset only when asked.
		if (RFMLog.canLogInfo()) {
			Map<String, String> map = new HashMap<>();
			map.put("type", "adload");
			map.put("desc", "Ad display failed");
			map.put("mediationtype", currentMediationType);
			map.put("error", error);
			RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.INFO);
		}

		// A cancelled request is left alone, including its timers, which resetAdViews has already
		// stopped.
		if (adLoadState == AD_LOAD_CANCEL) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMMediationManager", "adRequestStatus", "Ad already has been cancelled ");
			}
			return;
		} else {
			cancelAdTimer();
		}
		
		if (adView == null) {
			return;
		}
		
		// Moving to the next entry keeps the overall timer running.
		if (hasMoreAds()){
			loadNextAd();
		} else {
			cancelRequestTimer();
			
			if((adLoadState != AD_LOAD_CANCEL)){
				if(adViewListener!=null)
					adViewListener.didFailedToDisplayAd(adView, error);
			}
			
			if (resetViews) {
				resetAdViews();
			}
		}
	}
	
	/**
	 * Method to handle the failure of a mediator to load the ad.
	 * 
	 * @param error
	 *            error message
	 * @param resetViews
	 *            whether to reset the ad views when no more ads are left
	 */
	@Override
	@SuppressLint("NewApi")
	public void OnMediatorDidFailToLoadAd(String error, boolean resetViews) {
		
		// Fires the fail tracking URL before the state check, so it is sent even when the request
		// was already cancelled or loaded.
		if (RFMLog.canLogInfo()) {
			Map<String, String> map = new HashMap<>();
			map.put("type", "adload");
			map.put("desc", "Ad request failed");
			map.put("mediationtype", currentMediationType);
			map.put("error", error);
			RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.INFO);
		}

		cancelAdTimer();
		fireFailTrackingUrl();

		// A mediator that fails after another already loaded an ad is ignored here.
		if (adLoadState == AD_LOAD_CANCEL || adLoadState == AD_LOADED) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMMediationManager", "adRequestStatus", "Ad already has been cancelled ");
			}
			return;
		} else {

			if (adView == null) {
				return;
			}
			
			// The next entry is tried while a banner or interstitial request is in progress, or while
			// a cached ad loads on display (READY_TO_DISPLAY). In the pre-cache state a failure ends
			// the attempt immediately.
			if (adView.getAdStateRO().getCurrentState() == AdState.AdViewState.BANNER_REQ || adView.getAdStateRO().getCurrentState() == AdState.AdViewState.INTERSTITIAL_REQ || adView.getAdStateRO().isAdReadyToDisplay()) {
				
				if (hasMoreAds()) {
					loadNextAd();
				} else {
					// The reset that ends the request cancels the newest tracking request: the
					// failure URL fired above stays out of its reach.
					trackingFuture = null;
					stopResponseHandling(resetViews);
				}

			} else if (adView.getAdStateRO().isAdInPreCacheState()) {
				// No further entry is tried; the view returns to INIT and the listener gets
				// onAdFailed. In any other view state nothing happens.
				adView.changeStateToNew(AdState.AdViewState.INIT, "RFMMediationManager");
				if (adViewListener!=null) {
					adViewListener.onAdFailed(adView);
				}
				
			}
		}
	}
	
	/**
	 * Method to handle the successful completion of Mediation loading the Ad
	 * content.
	 * 
	 * @param _mediatorName
	 *            The class name of the Mediator.
	 */
	@Override
	public void OnMediatorDidFinishLoadingAd(String _mediatorName) {

		// The first success wins: it marks the load done, stops both timers, fires the success URL
		// and moves the view to a ready or displayed state. Later successes or a cancelled request
		// are discarded.
		if (RFMLog.canLogVerbose()) {
			Map<String, String> map = new HashMap<>();
			map.put("desc", "OnMediatiorDidFinishLoadingAd , currentMediator = " + currentMediationType
					+ " , received mediator = " + _mediatorName + " | Load state =  "+adLoadState);
			map.put("mediationtype", currentMediationType);
			map.put("type", "adload");
			RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.INFO);
		}

		if (adLoadState == AD_LOADED) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMMediationManager", "adRequestStatus", "Ad already loaded, discarding ad from "+_mediatorName);
			}
			return;
		} else if (adLoadState == AD_LOAD_CANCEL) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMMediationManager", "adRequestStatus", "Ad already has been cancelled, discarding ad from "+_mediatorName);
			}
			return;
		}

		// Set before the timers are cancelled, so a timeout that runs in between finds AD_LOADED
		// and does nothing.
		setAdLoadState(AD_LOADED);
		
		//Cancel the AdView timer 
		cancelAdTimer();
		cancelRequestTimer();

		 try {
		
		    // Latency is measured from creativeStartTime, which is set only when ad issue
		    // reporting is on.
		    long loadTimeTaken = System.currentTimeMillis() - creativeStartTime;
			if(RFMLog.canLogInfo()){
						Map<String, String> map = new HashMap<>();
						map.put("desc", "Loaded Ad");
						map.put("type", "adload");
						RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.INFO);
			}else if (RFMLog.canLogVerbose()) {
						Map<String, String> map = new HashMap<>();
						map.put("creativeloadlatency", Long.toString(loadTimeTaken));
						map.put("desc", "Loaded Ad");
						map.put("mediationtype", currentMediationType);
						map.put("type", "adload");
						RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.INFO);
			}
		
		
			// After a null view or state, the load stays marked AD_LOADED but no tracking or
			// listener call is made.
			if (adView == null || adView.getAdStateRO() == null) {
				return;
			}
			
			if (adView.isAdIssueReportEnabled() || adView.isAdIssueAutoRedirectReportEnabled()) {
				adView.collectAdIssueData(AdIssueManager.REPORT_TYPE.CREATIVE_LATENCY, Long.toString(loadTimeTaken));
			}
		
			// The success URL and listener are touched only while the view is in INIT or a request
			// state; a success in any other state only stops the timers.
			if (adView.getAdStateRO().isAdInInit() || adView.getAdStateRO().getCurrentState() == AdState.AdViewState.BANNER_REQ || adView.getAdStateRO().getCurrentState() == AdState.AdViewState.INTERSTITIAL_REQ) {
				if ((successTrackingUrl != null) && (!successTrackingUrl.isEmpty())) {
					fireTrackingUrl(successTrackingUrl);
				}
		
				// Cacheable ads are only marked ready here; displayAd shows them later.
				if (adView.isCacheableAd()) {
					adView.changeStateToNew(AdState.AdViewState.READY_TO_DISPLAY, "RFMMediationManager");
					if (null != adViewListener) {
						adViewListener.onAdReceived(adView);
					}
				} else {
		
					// A visible view moves straight to its displayed state, while a hidden one
					// waits in READY_TO_DISPLAY.
					if (adView.getAdStateRO().isAdInterstitial()) {
						if (adView.getVisibility() == View.VISIBLE) {
							adView.changeStateToNew(AdState.AdViewState.INTERSTITIAL_DISP, "RFMMediationManager");
							} else {
							adView.changeStateToNew(AdState.AdViewState.READY_TO_DISPLAY, "RFMMediationManager");
							}
					} else {
						if (adView.getVisibility() == View.VISIBLE) {
							adView.changeStateToNew(AdState.AdViewState.BANNER_DISP, "RFMMediationManager");
						} else {
							adView.changeStateToNew(AdState.AdViewState.READY_TO_DISPLAY, "RFMMediationManager");
						}
					}
		
					if (null != adViewListener) {
						// The listener gets onAdReceived when the ad waits to be shown, or
						// didDisplayAd when it is already on screen.
						if (adView.isAdAvailableToDisplay()) {
							adViewListener.onAdReceived(adView);
						} else {
							adViewListener.didDisplayAd(adView);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (RFMLog.canLogErr()) {
				Map<String, String> map = new WeakHashMap<>();
				map.put("error", e.toString());
				map.put("desc", "failed to update ad state while loading Ad");
				map.put("type", "state change");
				RFMLog.formatLog("RFMMediationManager", "error", map, RFMLog.ERROR);
			}
		}
	   
	}
	
	/**
	 * Method to handle the ad being displayed by the mediator
	 * 
	 * @param _mediatorName
	 *            The class name of the Mediator.
	 */
	@Override
	public void OnMediatorDidDisplayedAd(String _mediatorName) {
		
		// For cacheable ads, loading is treated as finished only when the ad is displayed, so the
		// timers are stopped and the success tracking URL is fired (once) here.
		if (adView.isCacheableAd()) {
			if (adLoadState != AD_LOADED && (successTrackingUrl != null) && (!successTrackingUrl.isEmpty())) {
				fireTrackingUrl(successTrackingUrl);
			}
			setAdLoadState(AD_LOADED);

			//Cancel the AdView timer
			cancelAdTimer();
			cancelRequestTimer();
		}
		
		// States are compared by enum name, ignoring case; an ad already shown does not trigger a
		// second didDisplayAd.
		if(adView.getAdStateRO().getCurrentState().name().equalsIgnoreCase(AdState.AdViewState.BANNER_DISP.name()) 
    			|| adView.getAdStateRO().getCurrentState().name().equalsIgnoreCase(AdState.AdViewState.INTERSTITIAL_DISP.name())){
	    	if (RFMLog.canLogDebug()) {
				RFMLog.d("RFMMediationManager", "adRequestStatus", "Ad is displayed state, not delegating didDisplay callback");
			}
    		return;
    	}
	    
    	// The kind of ad comes from the request here, not from the view's current state.
    	if (adView.getAdRequest().isAdInterstitial()) {
    		if (RFMLog.canLogInfo()) {
    			RFMLog.i("RFMMediationManager", "adRequestStatus", "RFM Interstitial Ad displayed");
    		}
    		adView.changeStateToNew(AdState.AdViewState.INTERSTITIAL_DISP, "RFMMediationManager");
    	} else {
    		if (RFMLog.canLogInfo()) {
    			RFMLog.i("RFMMediationManager", "adRequestStatus", "RFM Banner Ad displayed");
    		}
    		adView.changeStateToNew(AdState.AdViewState.BANNER_DISP, "RFMMediationManager");
    	}
		
		// The listener is read from the ad view rather than from the field that resetAdViews
		// clears.
		if (adView.getRFMAdViewListener()!= null) {
			adView.getRFMAdViewListener().didDisplayAd(adView);
		}
	}

	/**
	 * Full screen ad is about to be presented
	 * 
	 * @param uiEvent
	 *            whether the full screen ad is modal
	 */
	@Override
	public void OnMediatorWillPresentFullScreenAd(boolean uiEvent) {
		// Only reports the event, and only while a banner is shown; no state changes.
		if(adView ==null || adView.getAdStateRO() == null){
			return;
		}
		
		if(RFMLog.canLogVerbose()){
			Map<String, String> map = new WeakHashMap<>();
			map.put("desc", "Full screen Ad will open");
			map.put("type", "open ad");
			RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.VERBOSE);
		}
		
		// For interstitials the listener gets no FULL_SCREEN_AD_WILL_DISPLAY event.
		if(adView.getAdStateRO().isAdInBannerView()){
			if(adViewListener != null)
				adViewListener.onAdStateChangeEvent(adView, RFMAdViewListener.RFMAdViewEvent.FULL_SCREEN_AD_WILL_DISPLAY);
		}
	}
	
	/**
	 * Full screen ad has been presented
	 * 
	 * @param uiEvent
	 *            whether the full screen ad is modal
	 */
	@Override
	public void OnMediatoDidPresentFullScreenAd(boolean uiEvent) {
		// A modal full-screen ad moves the view to BROWSER_DISP. A non-modal one moves an
		// interstitial back to INTERSTITIAL_DISP and a banner or resized ad to LANDING_DISP.
		if(adView ==null || adView.getAdStateRO() == null){
			return;
		}
		
		if(RFMLog.canLogDebug()){
			Map<String, String> map = new WeakHashMap<>();
			map.put("desc", "Full screen ad displayed");
			map.put("type", "open ad");
			RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.DEBUG);
		}
		
		// Applies only from the landing view; the next check covers the banner, interstitial and
		// resized cases.
		if(adView.getAdStateRO().isAdInLandingView() && uiEvent)
			adView.changeStateToNew(AdState.AdViewState.BROWSER_DISP, "RFMMediationManager");
		
		// After a change to BROWSER_DISP above, this block runs only if the view also counts as
		// banner, interstitial or resized.
		if(adView.getAdStateRO().isAdInBannerView() || adView.getAdStateRO().isAdInterstitial() || adView.getAdStateRO().isAdResized()){
			
			//A modal window means the browser is shown
			if(uiEvent){
				adView.changeStateToNew(AdState.AdViewState.BROWSER_DISP, "RFMMediationManager");
			}else{
				if(adView.getAdStateRO().isAdInterstitial()){
					adView.changeStateToNew(AdState.AdViewState.INTERSTITIAL_DISP, "RFMMediationManager");
				}else{
					adView.changeStateToNew(AdState.AdViewState.LANDING_DISP, "RFMMediationManager");
				}		
			}
			
			if(adViewListener!=null)
				adViewListener.onAdStateChangeEvent(adView, RFMAdViewListener.RFMAdViewEvent.FULL_SCREEN_AD_DISPLAYED);
		}
	}
	
	/**
	 * Full screen ad is about to be dismissed
	 * 
	 * @param uiEvent
	 *            whether the full screen ad is modal
	 */
	@Override
	public void OnMediatorWillDismissFullScreenAd(boolean uiEvent) {
		// Always forwards the will-dismiss event to the listener, whatever the view state.
		if(adView ==null || adView.getAdStateRO() == null){
			return;
		}
		
		if(RFMLog.canLogVerbose()){
			Map<String, String> map = new WeakHashMap<>();
			map.put("type", "close ad");
			map.put("desc", "Full screen Ad will close");
			RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.VERBOSE);
		}
		
		if(adViewListener != null)
			adViewListener.onAdStateChangeEvent(adView, RFMAdViewListener.RFMAdViewEvent.FULL_SCREEN_AD_WILL_DISMISS);

	}

	/**
	 * Full screen ad has been dismissed
	 * 
	 * @param uiEvent
	 *            whether the full screen ad is modal
	 */
	@Override
	public void OnMediatorDidDismissFullScreenAd(boolean uiEvent) {
		// Only a landing view is restored, to the state it came from.
		if(adView ==null || adView.getAdStateRO() == null){
			return;
		}
		
		if(RFMLog.canLogDebug()){
			Map<String, String> map = new WeakHashMap<>();
			map.put("type", "close ad");
			map.put("desc", "Full screen Ad dismissed");
			RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.DEBUG);
		}
		
		if(adView.getAdStateRO().isAdInLandingView()){
			
			//Return to the interstitial or banner state shown before the landing page
			if(adView.getAdStateRO().getRFMAdViewPrevState() == AdState.AdViewState.INTERSTITIAL_DISP){
				adView.changeStateToNew(AdState.AdViewState.INTERSTITIAL_DISP, "RFMMediationManager");
			}else{
				adView.changeStateToNew(AdState.AdViewState.BANNER_DISP, "RFMMediationManager");

				// Only a return to the banner reports FULL_SCREEN_AD_DISMISSED; a return to the
				// interstitial does not.
				if(adViewListener!=null)
					adViewListener.onAdStateChangeEvent(adView, RFMAdViewListener.RFMAdViewEvent.FULL_SCREEN_AD_DISMISSED);
			}

		}
	}
	
	
	/**
	 * Interstitial ad is about get dismissed 
	 */
	@Override
	public void OnMediatorWillDismissInterstitialAd() {
		
		// A cached interstitial is no longer in an interstitial state, so it is handled in a
		// branch of its own with the same event.
		if(adView ==null || adView.getAdStateRO() == null){
			return;
		}
		
		if(adView.getAdStateRO().isAdInterstitial()){
			if(RFMLog.canLogVerbose()){
				Map<String, String> map = new WeakHashMap<>();
				map.put("type", "close ad");
				map.put("desc", "Interstitial Ad will close");
				RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.VERBOSE);
			}

			// The listener must implement RFMInterstitialAdViewListener for this cast to succeed.
			if(adViewListener != null){
				((RFMInterstitialAdViewListener)adViewListener).onInterstitialAdWillDismiss(adView);
			}

		} else if(adView.isCacheableAd()) {
			if(RFMLog.canLogVerbose()){
				RFMLog.v("RFMMediationManager", "userinteraction", "Cached Interstitial Ad will close");
			}

			if(adViewListener != null){
				((RFMInterstitialAdViewListener)adViewListener).onInterstitialAdWillDismiss(adView);
			}
		}
	}

	/**
	 * Intersitial dismissed
	 */
	@Override
	public void OnMediatorDidDismissInterstitialAd() {
		// For both live and cached interstitials, the view goes back to INIT before
		// onInterstitialAdDismissed is called.
		if(adView ==null || adView.getAdStateRO() == null){
			return;
		}
		
		if(adView.getAdStateRO().isAdInterstitial()){
			if (RFMLog.canLogDebug()) {
				Map<String, String> map = new WeakHashMap<>();
				map.put("type", "close ad");
				map.put("desc", "Interstitial ad closed");
				RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.DEBUG);
			}
			// The state is changed before the listener runs, so the listener already sees INIT.
			adView.changeStateToNew(AdState.AdViewState.INIT, "RFMMediationManager");

			if(adViewListener!=null)
				((RFMInterstitialAdViewListener)adViewListener).onInterstitialAdDismissed(adView);
		} else if(adView.isCacheableAd()) {


			if(adViewListener!=null){
				if(RFMLog.canLogDebug()){
					Map<String, String> map = new WeakHashMap<>();
					map.put("type", "close ad");
					map.put("desc", "Cached Intertstitial closed");
					RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.DEBUG);
				}
			}
			
			adView.changeStateToNew(AdState.AdViewState.INIT, "RFMMediationManager");

			if(adViewListener!=null)
				((RFMInterstitialAdViewListener)adViewListener).onInterstitialAdDismissed(adView);
		}
	}

	/**
	 * Banner ad is getting resized
	 */
	@Override
	public void OnMediatorDidResized(int width, int height) {
		
		// Resizing is tracked only from a banner state; in any other state only the log entry is
		// written.
		if(adView ==null || adView.getAdStateRO() == null){
			return;
		}
		
		if(RFMLog.canLogDebug()){
			Map<String, String> map = new WeakHashMap<>();
			map.put("type", "resize ad");
			map.put("desc", "Ad resized");
			RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.DEBUG);
		}

		// Sends RESIZED_AD_DISPLAYED before onAdResized, both after the view is in RESIZED.
		if(adView.getAdStateRO().isAdInBannerView()){
			adView.changeStateToNew(AdState.AdViewState.RESIZED, "RFMMediationManager");

			if(adViewListener!=null){
				adViewListener.onAdStateChangeEvent(adView, RFMAdViewListener.RFMAdViewEvent.RESIZED_AD_DISPLAYED);
				adViewListener.onAdResized(adView, width, height);
			}
		}
	}
	
	/**
	 * Resized ad dismissed
	 */
	@Override
	public void OnMediatorResizedAdDismissed() {
		
		// Closing a resized ad brings the view back to BANNER_DISP; no listener call is made.
		if(adView ==null || adView.getAdStateRO() == null){
			return;
		}
		
		if(RFMLog.canLogDebug()){
			Map<String, String> map = new WeakHashMap<>();
			map.put("type", "resize ad");
			map.put("desc", "Dismissed resized ad");
			RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.DEBUG);
		}
		
		if(adView.getAdStateRO().isAdResized()){
			adView.changeStateToNew(AdState.AdViewState.BANNER_DISP, "RFMMediationManager");
		}
	}
	
	/**
	 * Resized ad creative failed to load
	 */
	@Override
	public void OnMediatorResizedAdFailed(String errorMsg) {
		
		// A failed resize leaves the state unchanged and only reports RESIZED_AD_FAILED, and only
		// while a banner is shown.
		if(adView ==null || adView.getAdStateRO() == null){
			return;
		}
		
		if(RFMLog.canLogDebug()){
			Map<String, String> map = new WeakHashMap<>();
			map.put("type", "resize ad");
			map.put("desc", "Ad resize failed");
			RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.DEBUG);
		}

		if(adView.getAdStateRO().isAdInBannerView()){

			if(adViewListener!=null)
				adViewListener.onAdStateChangeEvent(adView, RFMAdViewListener.RFMAdViewEvent.RESIZED_AD_FAILED);
		}
	}
	
	@Override
	public void OnBrowserDisplay() {
			
	}
	
	@Override
	public void OnBrowserDismissed(){
		// Restores the previous state only when the view left a landing or interstitial state to
		// open the browser.
		if(adView ==null || adView.getAdStateRO() == null){
			return;
		}
		
		if(adView.getAdStateRO().isTransitionFromBrowserToLanding() || adView.getAdStateRO().isTransitionFromBrowserToInterstitial()){
			adView.changeStateToNew(adView.getAdStateRO().getRFMAdViewPrevState(), "RFMMediationManager");

		}
	}
	
	/**
	 * Marks the ad view as touched by the user
	 */
	@Override
	public void onAdTouched() {
		
		// The touch flag is set on the view even when logging is off.
		if (RFMLog.canLogVerbose()) {
			Map<String, String> map = new HashMap<>();
			map.put("type", "ad touched");
			RFMLog.formatLog("RFMMediationManager", "userinteraction", map, RFMLog.VERBOSE);
		}	
		
		if(adView != null) {
			adView.setHasDetectedUserTouch(true);
		}
	}
	
	/**
	 * Ad issue check
	 */
	@Override
	public void onGestureDetected() {

		// A gesture sends collected issue data only when manual issue reporting is on.
		if (adView.isAdIssueReportEnabled()) {
			reportAQIssues();
		}
	}
	
	/**
	 * Ad issue check
	 */
	@Override
	public void onAutoRedirectBlocked(String url) {

		 // A blocked redirect is recorded as an auto-reported event and sent at once, but only
		 // when auto-redirect reporting is enabled.
		 if (RFMLog.canLogInfo()) {
			Map<String, String> map = new WeakHashMap<>();
			map.put("content", url);
			RFMLog.formatLog("RFMMediationManager", "autoRedirectBlock", map, RFMLog.INFO);
		 }

		 if (adView.isAdIssueAutoRedirectReportEnabled()) {
		 	adView.collectAdIssueData(AdIssueManager.REPORT_TYPE.AUTO_REPORTED_EVENT, url);
		 	reportAQIssues();
		 }
	}
	
	/**
	 * Report SmartTag Latency Time
	 */
	private void reportSmartTagLatency() {
		// Example: sent at 1000 and replied at 1350 gives a latency of 350 ms.
		long smartTagEndTime = System.currentTimeMillis();
		long smartTagLatencyMS = smartTagEndTime - smartTagStartTime;

		if (RFMLog.canLogVerbose()) {
			Map<String, String> map = new HashMap<>();
			map.put("smartTagLatencyEndTime : ", Long.toString(smartTagEndTime));
			map.put("smartTagLatencyStartTime : ", Long.toString(smartTagStartTime));
			map.put("smartTagLatency : ", Long.toString(smartTagLatencyMS));
			map.put("type", "smarttag");
			RFMLog.formatLog("RFMMediationManager", "adQuality", map, RFMLog.VERBOSE);
		}

		adView.collectAdIssueData(AdIssueManager.REPORT_TYPE.SMARTTAG_LATENCY, Long.toString(smartTagLatencyMS));
	}
	
	/**
	 * Report collected AdQuality issues
	 */
	public void reportAQIssues() {
		// Sends the issue data already collected by the view.
		if (RFMLog.canLogVerbose()) {
			RFMLog.v("RFMMediationManager", "adReporting", "Reporting AQIssues");
		}
		adView.sendAdIssueData();
	}
	
	/**
	 * Fire failed tracking url (previously saved)
	 */
	private void fireFailTrackingUrl() {
		// Fires nothing when no entry or smart-tag reply has supplied a fail URL.
		if((failTrackingUrl != null) && (!failTrackingUrl.isEmpty())) {
			fireTrackingUrl(failTrackingUrl);
		}
	}
	
	
	/**
	 * Creates the mediator for the creative API, runs init, starts the ad timer and loads in that
	 * order; an unknown type skips to the next entry.
	 */
	private void loadBaseMediator(String mediatorType, AdResponse _response) {

		// A null response still goes ahead when the request has video content.
		if (_response != null || adView.getAdRequest().hasVideoContent()) {
		
			if (baseMediator != null){
				baseMediator.resetMediatorAdView();
			}

			// The old mediator is reset before the lookup, even when no replacement is found.
			baseMediator = RFMBaseMediator.getMediator(mediatorType);

			if (null != baseMediator) {
			
				if (RFMLog.canLogVerbose()) {
					Map<String, String> map = new WeakHashMap<>();
					map.put("desc", "Loading Ad with Base Mediator class " + baseMediator.getClass().getCanonicalName());
					map.put("type", "ad load");
					RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.VERBOSE);
				}

				// Issue data and the creative start time are recorded only when one of the two
				// reporting modes is enabled.
				if ((adView.isAdIssueReportEnabled()) || (adView.isAdIssueAutoRedirectReportEnabled())) {
					creativeStartTime = System.currentTimeMillis();
				
				
					if (null != _response) {
						adView.collectAdIssueData(adView.getAdRequest(), _response);
							
						// The creative is labelled by the mediator's class name, e.g. the VAST
						// mediator gives "vast2"; any unlisted class is labelled "rfm".
						String creativeApi = "rfm";
						String mediatorName = baseMediator.getClass().getName();

						if (mediatorName.equals(RFMMediatorConstants.RFM_MEDIATION_CNAME_MRAID)) {
							creativeApi = "mraid";
						} else if (mediatorName.equals(RFMMediatorConstants.RFM_MEDIATION_CNAME_HTML)) {
							creativeApi = "html";
						} else if (mediatorName.equals(RFMMediatorConstants.RFM_MEDIATION_CNAME_VAST)) {
							creativeApi = "vast2";
						}
						
						adView.collectAdIssueData(creativeApi, _response.getCreativeCode().toString());						
					}
				
				}
			
				
				// The full class name is used here, unlike the adapter name used by the custom
				// mediator.
				currentMediationType = baseMediator.getClass().getName();
				baseMediator.init(this, adView);
				startAdTimer();
				baseMediator.loadAd(_response);
				// Forensic settings are applied after loadAd, so they affect reporting checks made
				// after this point, not the ones made above for this creative.
				applyForensicsSettings(_response);
			} else {
				if(RFMLog.canLogDebug()){
					Map<String, String> map = new WeakHashMap<>();
					map.put("desc", "Failed to get mediation type to handle ad creative, type:" + mediatorType);
					map.put("type", "ad load");
					RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.DEBUG);
				}
			
				// This happens inside loadMediation, so a run of unknown types goes through the
				// list until a known type is found or the request stops.
				loadNextAd();
			}
		}
	}
	
	private void applyForensicsSettings(AdResponse _response) {
		// Copies the entry's forensics server and the two reporting switches onto the view; a null
		// entry leaves them unchanged.
		if(adView == null) {
			return;
		}
		
		if(_response != null) {
			adView.setForensicServer(_response.getForensicsServer());
			adView.enableAdIssueReport(_response.getForensics());
			adView.enableAdIssueAutoRedirectReport(_response.getForensicsAutoRedirectBlocked());
		}
	}
	
	@SuppressLint("NewApi")
	protected void configureTrackingUrls(String contentType, String adContent) {
		
		// These locals shadow the fields, which are assigned only after both keys have been read.
		String successTrackingUrl ;
		String failTrackingUrl;

		// Only a JSON reply is parsed; any other content type leaves the fields as they were.
		if (null != contentType && "json".equals(contentType)) {
			JSONObject json;
			try {
				json = new JSONObject(adContent);

				try {
					failTrackingUrl = json.getString("ftrk");
				} catch (JSONException ex) {
					failTrackingUrl = null;
				}

				try {
					successTrackingUrl = json.getString("strk");
				} catch (JSONException ex) {
					successTrackingUrl = null;
				}

				// An empty or missing key becomes null, so fireFailTrackingUrl and the success
				// check skip it.
				this.failTrackingUrl = (null != failTrackingUrl && !failTrackingUrl.isEmpty()) ? failTrackingUrl : null;
				this.successTrackingUrl = (null != successTrackingUrl && !successTrackingUrl.isEmpty()) ? successTrackingUrl : null;

				if (RFMLog.canLogDebug()) {
					Map<String, String> map = new HashMap<>();
					map.put("adtype", "Creative from Smart tag");
					map.put("successtrk", this.successTrackingUrl);
					map.put("failtrk", this.failTrackingUrl);
					map.put("type", "ad load");
					RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.DEBUG);
				}
			} catch (JSONException e) {
				// On a parse failure both fields keep their earlier values.
				if (RFMLog.canLogErr()) {
					Map<String, String> map = new WeakHashMap<>();
					map.put("error", e.toString());
					map.put("desc", "Failed to parse response from Revv");
					map.put("type", "load smarttag");
					RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.ERROR);
				}
			}
		} else {
			if (RFMLog.canLogVerbose()) {
				Map<String, String> map = new WeakHashMap<>();
				map.put("desc", "invalid response from Revv");
				map.put("type", "load smarttag");
				RFMLog.formatLog("RFMMediationManager", "adRequestStatus", map, RFMLog.VERBOSE);
			}
		}
	}

	private synchronized void setAdLoadState(@AD_LOAD_STATE int state){
		// Synchronized like the other state writers, but the callbacks read adLoadState without
		// locking.
		adLoadState = state;
	}

	private boolean isFirstResponseVast() {
		// Only the first entry is checked, compared with "vast2" ignoring case; it needs a
		// creative API when the entry is present.
		if (responseList != null && responseList.size() > 0) {
			AdResponse firstResponse = responseList.get(0);

			if (firstResponse != null && firstResponse.getCreativeApi().equalsIgnoreCase("vast2")) {
					return true;
			} else {
				return false;
			}
		}

		return false;
	}

}
