/*
 * Drives a VAST video ad: loadAd parses the ad response XML and follows any Wrapper chain through
 * background fetches. Impression, click and tracking-event trackers from each level are collected
 * into lists until an InLine element is handed to the creative views. The creative views report
 * playback through the listener callbacks, which fire the matching tracking URLs as background GET
 * requests. Those callbacks also forward load, display and dismiss outcomes to the mediator
 * listener. init must run before loadAd because it creates the tracker lists, adParams and the
 * linear creative view. Load and failure callbacks return early once isReset is set.
 */
package com.syrodex.sdk.ui.mediator;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.vast.elements.ClickTracking;
import com.syrodex.sdk.vast.elements.Impression;
import com.syrodex.sdk.vast.elements.InLine;
import com.syrodex.sdk.vast.elements.Tracking;
import com.syrodex.sdk.vast.elements.TrackingEvents;
import com.syrodex.sdk.vast.elements.VAST;
import com.syrodex.sdk.vast.elements.VideoClicks;
import com.syrodex.sdk.vast.elements.Wrapper;
import com.syrodex.sdk.vast.views.VASTLinearCreativeView;
import com.syrodex.sdk.video.VASTConfigInfo;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;

public class VASTApiMediator extends RFMBaseMediator implements
		VASTCreativeView.VASTCreativeViewListener {

	public static final String LOG_TAG = "VASTApiMediator";
	/**
	 * Playback options taken from the response's VAST config, keyed by VAST_SKIP, VAST_SKIP_OFFSET
	 * and VAST_PLAYBACK, and passed to each creative view's loadAdContent.
	 */
	private Map<String, Object> adParams;
	private List<VASTCreativeView > creativeViews;
	/**
	 * This list and the next two hold trackers gathered from every wrapper level plus the final
	 * InLine; loadAd clears all three at the start of each ad.
	 */
	private List<Impression> impressions;
	private List<VideoClicks> videoClicks;
	private List<TrackingEvents> trackingEvents;
	/**
	 * The InLine element of the last parsed document; it is set only when that document is not a
	 * wrapper.
	 */
	private InLine inLine;
	/**
	 * Tracking requests for impressions and tracking events, kept so resetMediatorAdView can
	 * cancel them.
	 */
	private List<TriggerTrackingTask> trackingTasks;
	private WrapperRedirectTask wrapperRedirectTask;
	/**
	 * Wrapper fetches started for the current ad; loadAd sets it to 0 and
	 * WrapperRedirectTask.onPreExecute increments it.
	 */
	private int redirectCount;
	
	/**
	 * The maximum number of wrapper redirects.
	 */
	public static final int  WRAPPER_REDIRECT_THRESHOLD = 5;
	/**
	 * Value of the configured skip setting that enables skipping.
	 */
	public static final int VAST_SKIP_ENABLED = 1;
	/**
	 * Key for skipEnabled in ad params.
	 */
	public static final String VAST_SKIP = "skipEnabled";
	/**
	 * Key for skipOffset in ad params.
	 */
	public static final String VAST_SKIP_OFFSET = "skipOffset";
	/**
	 * Key for playback in ad params.
	 */
	public static final String VAST_PLAYBACK = "playback";
	
	/**
	 * Creates the lists and adParams, then replaces any child views of the ad view with one linear
	 * creative view that fills it, centered, and reports its events back to this mediator.
	 */
	@Override
	public void init(RFMMediatorListener mediatorListener, RFMAdView rfmAdview) {
		super.init(mediatorListener, rfmAdview);
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "adRequestStatus", "init VAST Ad mediator");
		}

		impressions = new ArrayList<Impression>();
		videoClicks = new ArrayList<VideoClicks>();
		trackingEvents = new ArrayList<TrackingEvents>();
		trackingTasks = new ArrayList<TriggerTrackingTask>();
		creativeViews = new ArrayList<VASTCreativeView>(3);
		adParams = new HashMap<String, Object>();

		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParam.gravity = Gravity.CENTER;

		baseAdView.removeAllViews();
		VASTLinearCreativeView linearView = new VASTLinearCreativeView(
				baseAdView.getContext(), null, VASTApiMediator.this, baseAdView.getAdStateRO());
		baseAdView.addView(linearView, layoutParam);
		creativeViews.add(linearView);
	}
	
	
	@Override
	public void resetMediator() {
		if(isReset){
			return;
		}
		try{
			// Each view is reset, destroyed and detached before the base class reset runs; an
			// exception at any step is logged and skips the remaining steps.
			for (VASTCreativeView creativeView : creativeViews) {
				if(creativeView != null){
					creativeView.resetAdView();
					creativeView.destroy();
					if(baseAdView !=null){
						baseAdView.removeView((View) creativeView);
					}
					creativeView = null;
				}
			}
			super.resetMediator();
		}catch(Exception ex){
			if(RFMLog.canLogVerbose()){
				ex.printStackTrace();
			}
		}
	}


	/**
	 * @param vastXML
	 *            Extract the trackers from the Wrapper or InLine component of
	 *            VAST XML and store them in appropriate lists. If the element is
	 *            Wrapper, a request to VASTAdTagURI is started whose response is
	 *            parsed again; otherwise the creative views are set up with the
	 *            InLine element.
	 * @throws Exception
	 *             if the vast xml can't be parsed.
	 */
	public void extractWrapperTrackersAndInLineElement(String vastXML) {

		List<Impression> tempImpressions = null;
		VideoClicks tempVideoClicks = null;
		TrackingEvents tempTrackingEvents = null;
		
		// The VAST constructor parses the XML; loadAd and handleWrapperResult both catch any
		// exception thrown from here and report an error to the linear view.
		VAST vast = new VAST(vastXML);
		boolean isWrapper = vast.getAd().isWrapper();

		// A wrapper's trackers are collected now while its ad tag URL is fetched in the
		// background; the fetched XML re-enters this method, so trackers build up level by level
		// until an InLine is reached.
		if (isWrapper) {
			Wrapper wrapper = vast.getAd().getWrapper();
			String wrapperAdTagUrl;

			tempImpressions = wrapper.getImpressions();
			tempVideoClicks = wrapper.getLinearCreativeVideoClicks();
			tempTrackingEvents = wrapper.getLinearCreativeTrackingEvents();

			wrapperAdTagUrl = wrapper.getVASTAdTagUri();
			wrapperRedirectTask = new WrapperRedirectTask();
			// The user agent is passed as the second argument so the background fetch can send it.
			wrapperRedirectTask.execute(wrapperAdTagUrl, baseAdView.getUserAgent());
		} else {
			inLine = vast.getAd().getInLine();
			tempImpressions = inLine.getImpressions();
			tempVideoClicks = inLine.getLinearCreativeVideoClicks();
			tempTrackingEvents = inLine.getLinearCreativeTrackingEvents();
		}

		// Levels append rather than replace: a wrapper with one impression URL leading to an
		// InLine with two gives three impression URLs.
		if (tempImpressions != null) {
			impressions.addAll(tempImpressions);
		}

		if (tempVideoClicks != null) {
			videoClicks.add(tempVideoClicks);
		}

		if (tempTrackingEvents != null) {
			trackingEvents.add(tempTrackingEvents);
		}

		// Only an InLine reaches the creative views; for a wrapper the method returns here while
		// the fetch is still pending.
		if (!isWrapper) {
			// parse inline component and setup video creative view
			for (VASTCreativeView creativeView : creativeViews) {
				creativeView.loadAdContent(inLine, baseAdView, adParams);
			}
		}
	}
	
	
	/**
	 * Return true if at least one creative view is not null, else return false.
	 * @return
	 */
	@Override
	public boolean displayCreative() {
		boolean isDisplay = false;
		for (VASTCreativeView creativeView : creativeViews) {
			if (creativeView != null) {
				// Each present view is told to display before it is made visible and given focus.
				creativeView.displayCreative();
				((View)creativeView).setVisibility(View.VISIBLE);
				((View)creativeView).requestFocus();
				isDisplay =true;
			}
		}
		return isDisplay;
	}
	
	@Override
	public void resetMediatorAdView() {
		
		for (VASTCreativeView creativeView : creativeViews) {
			if(creativeView != null){
				creativeView.resetAdView();
			}
		}
		// Pending tracking and wrapper tasks are cancelled after the views are reset.
		cleanTrackingTasks();
		if(wrapperRedirectTask != null){
			wrapperRedirectTask.cleanUp();
		}
	}

	
	@Override
	public void loadAd(AdResponse adResponseInfoRO) {
		// The redirect count restarts before the isReset check, so each new ad gets the full
		// WRAPPER_REDIRECT_THRESHOLD.
		redirectCount = 0;
	
		if(isReset){
			return;
		}
		// A new ad starts with its own trackers only.
		impressions.clear();
		videoClicks.clear();
		trackingEvents.clear();
		
		// A null response goes to loadVideoContent with an error message and is not parsed.
		if (adResponseInfoRO == null) {
			loadVideoContent("No video ad response from ad server.");
			return;
		}
		
		try {
			VASTConfigInfo vastConfig = adResponseInfoRO.getVastConfigInfo();
			if (vastConfig != null) {
				// Skipping is on only when the configured value equals VAST_SKIP_ENABLED (1), and
				// only then is the offset stored; any other value stores false.
				if (vastConfig.getSkipEnabled() == VAST_SKIP_ENABLED) {
					adParams.put(VAST_SKIP, true);
					adParams.put(VAST_SKIP_OFFSET, vastConfig.getSkipOffset());
				} else {
					adParams.put(VAST_SKIP, false);
				}
				adParams.put(VAST_PLAYBACK, vastConfig.getPlayBack());
			}

			// A null creative code or any parse failure lands in the catch and goes to the linear
			// view's error path.
			String vastXML = adResponseInfoRO.getCreativeCode().toString();
			extractWrapperTrackersAndInLineElement(vastXML);
		} catch (Exception e) {
			if (RFMLog.canLogErr()) {
				RFMLog.e(LOG_TAG, "error", "Failed to load vast video "
						+ e.toString());
			}
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			loadVideoContent("An error occurred while trying to parse VAST xml");
		}
	}

	/**
	 * JSON parameters are ignored; VAST ads load only through loadAd.
	 */
	@Override
	public void loadAdWithParams(String jsonAdParams) {
	}
	
	/**
	 * Each response goes through loadAd in turn, resetting redirectCount and the tracker lists
	 * each time.
	 */
	public void loadAds(List<AdResponse> adsResponseInfoRO) {
		// A null list is ignored, and an empty one loads nothing.
		if (adsResponseInfoRO == null) {
			return;
		}

		for (AdResponse adResponseInfoRO : adsResponseInfoRO) {
			loadAd(adResponseInfoRO);
		}
	}
	
	///////////////////////////////////////////
	//
	// Private helper methods
	//
	///////////////////////////////////////////

	private void loadVideoContent(String errMsg){
		// Only VASTLinearCreativeView instances receive the error message; other creative views
		// are skipped.
		for (VASTCreativeView view : creativeViews) {
			if(view instanceof VASTLinearCreativeView)
				((VASTLinearCreativeView)view).loadVideoContent(baseAdView, errMsg);
		}
	}
	
	
	/**
	 * Looks up the event type in each level's TrackingEvents and sends one GET per level that
	 * defines it: a wrapper and an InLine that both define start give two requests, and a level
	 * without it adds none.
	 */
	private void triggerTrackingEvent(String eventType) {

		Tracking tracking;
		for (TrackingEvents events : trackingEvents) {

			tracking = events.getTrackingMapByType(eventType);
			if (tracking != null) {
				TriggerTrackingTask triggerTrackingTask = new TriggerTrackingTask();
				trackingTasks.add(triggerTrackingTask);
				triggerTrackingTask.execute(tracking.getTrackingUrl(), baseAdView.getUserAgent());
			}
		}
	}

	
	/**
	 * Fetches one wrapper's ad tag URL off the main thread (arguments are the URL, then the user
	 * agent) and passes the response back into extractWrapperTrackersAndInLineElement on the main
	 * thread.
	 */
	public class WrapperRedirectTask extends AsyncTask<String, Void, String> {

		private RFMNetworkConnector connector= null;
		private String errorMessage = null;
		
		@Override
		protected void onPreExecute() {
			// With a threshold of 5, redirects one to five go ahead; the sixth raises the count to
			// 6, is cancelled and reports an error, and a cancelled AsyncTask never delivers its
			// result to onPostExecute.
			redirectCount++;
			if(redirectCount > WRAPPER_REDIRECT_THRESHOLD){
				cancel(true);
				loadVideoContent("Canceling VAST Video Ad request because of too many redirects.");
			}
		}
		
		@Override
		protected String doInBackground(String... wrapperUrlStr) {
			return fetchWrapperXml(wrapperUrlStr);
		}

		protected String fetchWrapperXml(String... wrapperUrlStr) {
			// Installs a process-wide default CookieHandler when there is none yet, so the app's
			// and earlier requests' cookies are kept. The Apache HttpContext is pointed at the
			// shared cookie store.
			if (CookieHandler.getDefault() == null) {
				CookieHandler.setDefault(new CookieManager());
			}
			CookieStore cookieStore = RFMUtils.getCookieStoreInstance();
			RFMUtils.getHttpContextInstance().setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			String result = null;
			// Any failure leaves result null and saves the exception message for
			// handleWrapperResult to log.
			try {
				String wrapperUrl = wrapperUrlStr[0];
				if (RFMLog.canLogVerbose()) {
					RFMLog.v(LOG_TAG, "adRequestStatus","Vast Wrapper URL before decoding " + wrapperUrl);
				}
				// The tag URL taken from the XML is decoded before the request is made.
				wrapperUrl = RFMUtils.decodeUrl(wrapperUrl);
				if (RFMLog.canLogVerbose()) {
					RFMLog.v(LOG_TAG, "adRequestStatus","Vast Wrapper URL after decoding " + wrapperUrl);
				}
				String userAgent = wrapperUrlStr[1];
				
				connector = new RFMUrlConnection(userAgent);
				result = connector.getHttpResponseForURL(wrapperUrl, RFMNetworkConnector.HTTPMETHOD.GET, null, userAgent);
				if (RFMLog.canLogVerbose()) {
					RFMLog.v(LOG_TAG, "adRequestStatus","Vast Wrapper Response " + result);
				}
				
			} catch (Exception e) {
				if (RFMLog.canLogVerbose()) {
					e.printStackTrace();
				}
				errorMessage = e.getLocalizedMessage();
			}finally{
				// The connector is closed on every path and then cleared, so a finished task holds
				// no connection.
				if(connector != null){
					connector.close();
				}
				connector = null;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String vastWrapper) {
			handleWrapperResult(vastWrapper);
		}
		
		/**
		 * A null result means the fetch failed; it is logged with the saved errorMessage when
		 * there is one, then reported through the linear view. Non-null XML is parsed as the next
		 * level, and its parse failures are caught and reported the same way.
		 */
		protected void handleWrapperResult(String vastWrapper){
			if (vastWrapper == null) {

				if(RFMLog.canLogErr()){
					Map<String, String> errors = new WeakHashMap<String, String>(2);
					errors.put("desc", "Failed to fetch a video ad ");
					if(errorMessage != null){
						errors.put("error", errorMessage);
					}
					RFMLog.formatLog(LOG_TAG, "adRequestStatus", errors, RFMLog.ERROR);
				}
				loadVideoContent("An error occurred while trying to fetch a video ad.");
			} else {
				try {
					extractWrapperTrackersAndInLineElement(vastWrapper);
				} catch (Exception e) {
					if (RFMLog.canLogErr()) {
						Map<String, String> errors = new WeakHashMap<String, String>(2);
						errors.put("desc", "Failed to parse a video ad in vast xml format ");
						errors.put("error", e.toString());
						errors.put("type", "load vast ad");
						RFMLog.formatLog(LOG_TAG, "error", errors, RFMLog.ERROR);
					}
					if (RFMLog.canLogVerbose()) {
						e.printStackTrace();
					}
					loadVideoContent("An error occurred while trying to parse VAST xml");
				}
			}
		}
		
	
		/**
		 * cancel(false) does not interrupt a running fetch but stops its result reaching
		 * onPostExecute; a task that is already cancelled is left alone.
		 */
		protected void cleanUp(){
			try{
				if(!isCancelled()){
					cancel(false);
				}
			}catch (Exception e) {
				if (RFMLog.canLogErr()) {
					RFMLog.e(LOG_TAG, "error", "Failed while cleaning up wrapper redirect task " + e.toString());
				}
			}
		}
	}
	
	
	/**
	 * Fires URL registered for the event type.
	 */
	public class TriggerTrackingTask extends AsyncTask<String, Void, String> {

		private RFMNetworkConnector connector= null;
		private String errorMessage = null;
		
		@Override
		protected String doInBackground(String... urlStr) {
			return fetchTrackingUrl(urlStr);
		}

		@Override
		protected void onPostExecute(String trackingResponse) {
			logTrackingError(trackingResponse);
		}

		protected String fetchTrackingUrl(String... urlStr) {
			String result = null;
			// Uses the same cookie setup as the wrapper fetch, so tracking requests share the
			// cookie store.
			if (CookieHandler.getDefault() == null) {
				CookieHandler.setDefault(new CookieManager());
			}
			CookieStore cookieStore = RFMUtils.getCookieStoreInstance();
			RFMUtils.getHttpContextInstance().setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			try {
				String url = RFMUtils.decodeUrl(urlStr[0]);
				String userAgent = urlStr[1];
				connector = new RFMUrlConnection(userAgent);
				result = connector.getHttpResponseForURL(url, RFMNetworkConnector.HTTPMETHOD.GET, null, userAgent);
			}catch(Exception ex){
				if (RFMLog.canLogVerbose()) {
					ex.printStackTrace();
				}
				errorMessage = ex.getLocalizedMessage();
			}finally{
				if(connector != null){
					connector.close();
				}
				connector = null;
			}
			return result;
		}

		/**
		 * Logs only when the fetch threw; a successful or empty response logs nothing.
		 */
		protected void logTrackingError(String result) {
			if (RFMLog.canLogErr() && errorMessage != null) {
				RFMLog.e(LOG_TAG, "error", errorMessage);
			}
		}

		/**
		 * Same cancellation rule as WrapperRedirectTask.cleanUp: a running request is not
		 * interrupted, and its result is dropped.
		 */
		public void clean() {
			try{
				if(!isCancelled()){
					cancel(false);
				}
			}catch (Exception e) {
				if (RFMLog.canLogErr()) {
					RFMLog.e(LOG_TAG, "error", "Failed while cleaning up trigger tracking task " + e.toString());
				}
			}
		}
	}
	
	
	///////////////////////////////////////////
	//
	// Listener callbacks
	//
	///////////////////////////////////////////

	@Override
	public void onCreativeViewEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "adEvent",
					"VAST onCreativeViewEvent triggered");
		}
		triggerTrackingEvent("creativeView");
	}

	@Override
	public void onImpressionEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "adEvent",
					"VAST onImpressionEvent triggered");
		}
		// Fires every collected impression URL, from each wrapper level and the InLine, one task
		// per URL.
		for (Impression impression : impressions) {
			TriggerTrackingTask triggerTrackingTask = new TriggerTrackingTask();
			trackingTasks.add(triggerTrackingTask);
			triggerTrackingTask.execute(impression.getImpressionUrl(), baseAdView.getUserAgent());
		}
	}

	@Override
	public void onStartEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "adEvent",
					"VAST onStartEvent triggered");
		}
		triggerTrackingEvent("start");
	}

	@Override
	public void onFirstQuartileEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "adEvent",
					"VAST onFirstQuartileEvent triggered");
		}
		triggerTrackingEvent("firstQuartile");
	}

	@Override
	public void onMidpointEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "adEvent",
					"VAST onMidpointEvent triggered");
		}
		triggerTrackingEvent("midpoint");
	}

	@Override
	public void onThirdQuartileEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "adEvent",
					"VAST onThirdQuartileEvent triggered");
		}
		triggerTrackingEvent("thirdQuartile");
	}
	
	@Override
	public void onCompleteEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "adRequestStatus",
					"VAST onCompleteEvent triggered");
		}

		// Completion is the point at which the mediator listener is told the ad was displayed;
		// this happens before the complete trackers fire.
		if (mMediatorListener != null) {
			mMediatorListener
					.OnMediatorDidDisplayedAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_VAST2);
		}
		
		triggerTrackingEvent("complete");
	}

	@Override
	public void onPauseEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "userinteraction",
					"VAST onPauseEvent triggered");
		}
		triggerTrackingEvent("pause");
	}

	@Override
	public void onResumeEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "userinteraction",
					"VAST onResumeEvent triggered");
		}
		triggerTrackingEvent("resume");
	}

	@Override
	public void onExpandEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "userinteraction",
					"VAST onExpandEvent triggered");
		}
		triggerTrackingEvent("expand");
	}

	@Override
	public void onCollapseEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "userinteraction",
					"VAST onCollapseEvent triggered");
		}
		triggerTrackingEvent("collapse");
	}

	@Override
	public void onVideoClickEvent() {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "userinteraction",
					"VAST onVideoClickEvent triggered");
		}

		// The last non-empty click-through URL in list order wins; the InLine's VideoClicks are
		// added last, so a wrapper's URL is used only when the InLine has none.
		String ctaurl = null;
		// open click through url.Pick the non null value from list.
		for (VideoClicks videoClick : videoClicks) {
			// track clickTracking url
			for (ClickTracking clickTracking : videoClick.getClickTrackingList()) {
				// Click trackers from every level fire, not only those of the level that supplied
				// the click-through URL.
				TriggerTrackingTask triggerTrackingTask = new TriggerTrackingTask();
				triggerTrackingTask.execute(clickTracking.getClickTrackingUrl(), baseAdView.getUserAgent());
			}

			String tempCtaUrl = videoClick.getClickThroughUrl();
			if (tempCtaUrl != null && !tempCtaUrl.isEmpty()) {
				ctaurl = tempCtaUrl;
			}
		}

		// open browser for cta url
		if (ctaurl != null && !ctaurl.isEmpty()) {
			// FLAG_ACTIVITY_NEW_TASK lets the view's context start the browser even when it is not
			// an Activity; a launch failure is logged, not thrown.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ctaurl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				baseAdView.getContext().startActivity(intent);
			} catch (Exception e) {
				RFMLog.e(LOG_TAG, "error", "Failed to launch browser from vast ad" + e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void onAdLoadFailed(String errMsg, boolean resetAdview) {
		// After reset, load and display failures are dropped instead of reaching the listener.
		if(isReset){
			return;
		}
		
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorDidFailToLoadAd(errMsg,resetAdview);
		}
	}

	@Override
	public void onAdFailedToDisplay(String errMsg, boolean resetAdView) {
		if(isReset){
			return;
		}
		
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorDidFailedToDisplayAd(errMsg,resetAdView);
		}
	}

	@Override
	public void onAdLoaded() {
		if(isReset){
			return;
		}
		if (mMediatorListener != null) {
			mMediatorListener
					.OnMediatorDidFinishLoadingAd(RFMMediatorConstants.RFM_MEDIATION_TYPE_VAST2);
		}
		// An ad loaded into a visible view is displayed now; a hidden or cached one waits for
		// displayAd.
		AdState.AdViewState state = baseAdView.getAdStateRO().getCurrentState();
		if (state == AdState.AdViewState.BANNER_DISP || state == AdState.AdViewState.INTERSTITIAL_DISP) {
			displayCreative();
		}
	}

	@Override
	public void onInterstitialAdDismissed() {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorDidDismissInterstitialAd();
		}
	}

	@Override
	public void onInterstitialAdWillDismiss() {
		if (mMediatorListener != null) {
			mMediatorListener.OnMediatorWillDismissInterstitialAd();
		}
	}
	
	/**
	 * Cancels each recorded tracking task and keeps the list; one task failing to cancel does not
	 * stop the rest.
	 */
	private void cleanTrackingTasks(){
		if(trackingTasks != null){
			for (TriggerTrackingTask trackingTask : trackingTasks) {
				try{
					if(trackingTask != null){
						trackingTask.clean();
					}
				} catch(Exception ex){
					if(RFMLog.canLogVerbose()){
						RFMLog.v(LOG_TAG, "error", "Failed to clean trigger tracking tasks");
					}
				}
			}
		}
	}
}
