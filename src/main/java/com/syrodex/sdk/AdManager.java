/*
 * Coordinates ad requests for ad views and for cache-warming FastLane requests, and routes each
 * server response back to whoever asked for it. One shared instance keeps two int-keyed
 * registries: pendingRequests maps an id to either a FastLaneRequest or the UI manager created for
 * a view, and requestTasks maps an id to the running network or parse task so it can be cancelled.
 * A view request registers the view under its hash code and starts an AdRequestTask. The response
 * reaches processAdResponse, which parses it in a separate task when needed, and handleAdResponse
 * then picks the FastLane or UI branch by the type of the registered entry. A successful FastLane
 * response is cached per app id, and the next view request for that app id reads and removes it
 * instead of going to the network.
 */
package com.syrodex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.WebView;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.adissue.AdIssueManager;
import com.syrodex.util.RFMAsyncTask;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;
import com.syrodex.util.image.RFMImageManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as the entry point for view actions and as the callback target for request and parse
 * tasks, which hand results back through processAdResponse and onParseComplete. Entries leave
 * pendingRequests and requestTasks only through cleanUpAdView, removeRegisteredAd,
 * cancelRequestTask, cancelAllRequestTasks or clearAllAds; until then the singleton keeps them
 * reachable.
 */
public class AdManager implements AdParseTaskHandler, AdResponseHandler {
    public static final String LOG_TAG = "AdManager";

    /**
     * SDK trigger Request to server
     */
    public static final int ACTION_ADREQUEST = 0;
    /**
     * SDK trigger external UI to display Ad
     */
    public static final int ACTION_ADDISPLAY = 1;
    /**
     * Internal SDK trigger notification to handle orientation changes
     */
    public static final int ACTION_ADORIENTATION_CHANGE = 2;
    /**
     * Internal SDK trigger notification to handle Ad reset
     */
    public static final int ACTION_ADRESET = 3;
    /**
     * Internal SDK trigger notification to handle position changes
     */
    public static final int ACTION_ADPOSITION_CHANGED = 4;
    /**
     * Internal SDK trigger notification to set a new context for the Ad
     */
    public static final int ACTION_SET_CONTEXT = 5;

    /**
     *  Since SDK can process ads simultaneously i.e interstitial and multiple banners
     *  At any time, will be more than one UIManagers
     */
    private volatile SparseArray<Object> pendingRequests
            = new SparseArray<Object>(10);

    /**
     * manage request tasks for each ad view separately.
     * in case a task requested but set view state as other than request
     * cancel task so we dont get result back and not do wasteful work.
     * tasks are essentially AsyncTasks.
     */
    private volatile SparseArray<CancelableTask> requestTasks
            = new SparseArray<CancelableTask>(10);
    
    /**
     * Volatile so that a thread reading it without the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile AdManager instance = null;
    
    /**
     * Private constructor, this class is a singleton.
     */
    private AdManager() {
    }

    /**
     * Double-checked creation: the first null test skips the lock once the instance exists, and
     * the second test inside the lock stops two racing threads from each creating one, so at most
     * one instance is ever built.
     */
    protected static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     *  Clear all pending Ads in the SDK
     *  Needs to be called only when the application process is not required anymore,
     *  therefore this can cause pending Ad requests to be cancelled, rendering no ads.
     */
    protected synchronized void reset() {
    	
    	// Because reset runs on the object getInstance returned, instance is non-null here and is
    	// that same object. All registered entries and tasks are dropped, so a response that still
    	// arrives later finds no entry in handleAdResponse and is ignored.
    	if(instance!=null){
    		instance.clearAllAds();
    	}
    }
    
    /**
     * Single synchronized dispatcher for view actions, so two actions that come through here never
     * interleave on the shared registries. The result is whatever the chosen handler returns;
     * ACTION_ADORIENTATION_CHANGE has no case and ACTION_ADRESET ignores its outcome, so both give
     * false, as does any unknown code. Only ACTION_ADPOSITION_CHANGED reads args.
     */
    protected synchronized boolean handleAction(int actionCode, RFMAdView adView, HashMap<String, Object> args) {
        boolean result = false;
        switch (actionCode) {
            case ACTION_ADREQUEST:
                result = requestAdForView(adView);
                break;
            case ACTION_ADDISPLAY:
                result = displayAdView(adView);
                break;
            case ACTION_ADRESET:
                resetAdView(adView);
                break;
            case ACTION_ADPOSITION_CHANGED:
                result = notifyAdPositionChanged(adView, args);
                break;
            case ACTION_SET_CONTEXT:
                result = setViewContext(adView);
                break;
        }

        return result;
    }

    /**
     * Resolves an optional request class by name and returns null when the name is null or the
     * class cannot be loaded, so callers treat null as the feature being absent. Each failure is
     * only logged at verbose level and never rethrown.
     */
    private Class<? extends RFMAdRequest> loadRequestClass(String name) {
        if(name == null) {
            return null;
        }

        try {
            // The cast is unchecked, so a loadable class with this name is returned whatever its
            // type; callers only test for null or compare its canonical name.
            return (Class<? extends RFMAdRequest>) Class.forName(name);
        } catch (NoClassDefFoundError e) {
            if (RFMLog.canLogVerbose()) {
                Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                adRequestStatusHashMap.put("type", "custom request");
                adRequestStatusHashMap.put("desc", "Custom Ad Request is not available");

                RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatusHashMap, RFMLog.VERBOSE);
            }
        } catch (ClassNotFoundException e) {
            if (RFMLog.canLogVerbose()) {
                RFMLog.v(LOG_TAG, "adRequestStatus", "Custom Ad Request is not available");
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Request an ad from RFM server and cache the response locally for faster display
     *
     * @param context
     * @param request
     * @param listener
     * @return true if the request was started
     */
    protected boolean requestAd(Context context, RFMAdRequest request,
                                RFMFastLane.RFMFastLaneAdListener listener) {
        // Both a request and a listener are required, because the listener is the only way a
        // FastLane result is delivered; with either missing nothing starts and no callback fires.
        if (request == null || listener == null) {
            return false;
        }

        //When starting FastLane request, also check for internet availability
        if (!RFMUrlConnection.isNetworkAvailable(context)) {
            if (RFMLog.canLogInfo()) {
                Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                adRequestStatusHashMap.put("type", "network error");
                adRequestStatusHashMap.put("desc", "network not available, device may be offline");

                RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatusHashMap, RFMLog.INFO);
            }
            // Unlike the view path, the offline case is reported to the listener through
            // onAdFailed as well as through the false return.
            listener.onAdFailed("Ad Request Denied:Network not available");
            return false;
        }


        boolean result = false;
        try {
            result = startAdRequest(context, request, listener);
            // Set once startAdRequest returns, even when it returned false, but not when it threw;
            // from then on every view request looks in the FastLane cache first.
            fastLaneRequested = true;
        } catch (Exception ex) {
            if (RFMLog.canLogErr()) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Registers a FastLaneRequest under a fresh id instead of a view hash code, since no view
     * exists, then starts the network task with that id so the response can be matched back
     * through pendingRequests. Returns false only when the task could not be submitted.
     */
    private boolean startAdRequest(Context context, RFMAdRequest request,
                                   RFMFastLane.RFMFastLaneAdListener listener) {
        boolean result = true;
        FastLaneRequest fastLaneRequest = new FastLaneRequest();
        fastLaneRequest.context = context;
        fastLaneRequest.appId = request.getRFMAppId();
        fastLaneRequest.listener = listener;

        // The int id widens to long here; every later lookup narrows it back to int, so the key
        // round-trips unchanged.
        long requestId = registerFastLaneRequest(fastLaneRequest);

        String baseServerUrl = request.getRFMServerName();
        List reqParams = request.createRFMRequestParamsList(context);

        // Just before request, start timer to capture network latency for Ad Request
        requestStartTimes.put(requestId, System.currentTimeMillis());

        // A throwaway WebView is built only to read the default user agent string, which is passed
        // to the request task, and is destroyed at once.
        WebView tmp = new WebView(context);
        String userAgent = tmp.getSettings().getUserAgentString();
        tmp.destroy();

        // Passes false as the last argument, where startViewAdRequest passes true for view
        // requests.
        AdRequestTask adRequestTask = new AdRequestTask(this, userAgent,
                new WeakReference<Context>(context), requestId, false);

        try {
            RFMAsyncTask.executeOnExecutor(adRequestTask, baseServerUrl + "ad_request", reqParams);

            // add task to in-progress tasks to closed while stopping the sdk if needed.
            trackRequestTask(adRequestTask, requestId);
        } catch (Exception ex) {
            // Submission failed, so no task is tracked and no response callback will come; the
            // caller just receives false.
            result = false;

            if (RFMLog.canLogInfo()) {
                RFMLog.i(LOG_TAG, "adRequest", "Failed to request Ad, " + ex.toString());
            }
        }

        return result;
    }

    /**
     * Registry entry for a FastLane request. handleAdResponse tells it apart from a view's UI
     * manager by type alone, and processFastLaneResponse uses the context and app id to key the
     * cache and the listener to report the outcome.
     */
    private class FastLaneRequest {
        Context context;
        String appId;
        RFMFastLane.RFMFastLaneAdListener listener;
    }
    
    /**
     * Ids come from RFMUtils.generateUniqueId rather than from a hash code and share the
     * pendingRequests key space with view hash codes. The logged count is read before the
     * insertion, so it shows the size without this entry.
     */
    private int registerFastLaneRequest(FastLaneRequest fastLaneRequest) {
        int requestId = RFMUtils.generateUniqueId();

        if (RFMLog.canLogVerbose()) {
            Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
            adRequestStatusHashMap.put("adidentify", Long.toString(requestId));
            adRequestStatusHashMap.put("count",Integer.toString(pendingRequests.size()));
            adRequestStatusHashMap.put("desc", "Adding adds to list");
            adRequestStatusHashMap.put("type", "manageads");

            RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatusHashMap, RFMLog.VERBOSE);
        }

        synchronized (pendingRequests) {
            pendingRequests.put(requestId, fastLaneRequest);
        }

        return requestId;
    }
    
    /**
     * Handle Ad Request
     *
     * @param adView
     */
    private boolean requestAdForView(RFMAdView adView) {
        // Checks run in a fixed order, each denial going to onAdRequested with a reason and
        // returning false: busy view, missing request, then missing server name, publisher id or
        // app id, then no network. A custom request class branches off to handleCustomAdRequest
        // before the id and network checks. An exception from startViewAdRequest is reported as a
        // failed request.
        boolean result = false;

        if (adView == null) {
            return result;
        }

        boolean ignoreWrapper = false;
        RFMAdRequest request = adView.getAdRequest();
        RFMAdViewListener listener = adView.getRFMAdViewListener();
        // check if an ad is on hold
        // when not-resizable ad is in landing page,
        // we don't want to ad from fetching new ads because new ads will pop up
        // on top of landing page
        boolean isAdHold = adView.getAdStateRO().isAdInWaiting()
                || adView.getAdStateRO().isAdInLandingView()
                || adView.getAdStateRO().isAdResized();
        // Waiting, showing the landing page, or resized all count as busy, because a newly fetched
        // ad would appear over what the user is looking at.
        if (isAdHold) {
            // show "ad view is busy" and don't fetch new ads
            if(null != listener) {
                listener.onAdRequested(adView, "Ad Request Denied: Ad View is busy, ", ignoreWrapper);
            }
            return false;
        }

        // A null request is reported, then falls through to the final return with result still
        // false.
        if (request == null) {
            if (listener != null) {
                listener.onAdRequested(adView, "Ad Request Denied: Request information is missing", ignoreWrapper);
            }
        } else {

            //Check whether current request is custom or not
            try {
                // When the custom class loads and the request's canonical class name matches it,
                // ignoring case, the request skips the server name, id and network checks below
                // and goes to handleCustomAdRequest.
                Class<? extends RFMAdRequest> requestCls = loadRequestClass("com.syrodex.sdk.extension.RFMCustomAdRequest");

                if (requestCls != null) {
                    if (request.getClass().getCanonicalName().equalsIgnoreCase(requestCls.getCanonicalName())) {
                        return handleCustomAdRequest(adView);
                    }
                }
            } catch (Exception e) {
                if (RFMLog.canLogVerbose()) {
                    RFMLog.v(LOG_TAG, "adRequestStatus", "SDK does not support Custom Ad Request");
                }
            }

            String baseServerUrl = request.getRFMServerName();
            String publisherId = request.getRFMPubId();
            String appId = request.getRFMAppId();

            // Only null fails this check; empty strings pass on to the request.
            if (baseServerUrl == null || publisherId == null || appId == null) {
                if (listener != null) {
                    listener.onAdRequested(adView, "Ad Request Denied: Set ServerName, Pub Id and App Id for RFM Ads", ignoreWrapper);
                }
                return false;
            }

            if (!RFMUrlConnection.isNetworkAvailable(adView.getContext())) {
                if (RFMLog.canLogInfo()) {
                    Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                    adRequestStatusHashMap.put("type", "network error");
                    adRequestStatusHashMap.put("desc", "network not available, device may be offline");

                    RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatusHashMap, RFMLog.INFO);
                }
                if (listener != null) {
                    listener.onAdRequested(adView, "Ad Request Denied:Network not available", ignoreWrapper);
                }
                return false;
            }

            // Exceptions from startViewAdRequest, such as a failed Activity cast during the cache
            // read, are reported to the listener here, and result stays false.
            try {
                result = startViewAdRequest(adView);
            } catch (Exception ex) {
                if (RFMLog.canLogErr()) {
                    ex.printStackTrace();
                }
                if (listener != null) {
                    listener.onAdRequested(adView, "Ad Request Denied: Failed to Request Ad", ignoreWrapper);
                }
            }


        }

        return result;
    }
    
    /**
     * Registers a fresh UI manager for the view, then either serves a cached FastLane response or
     * starts a network request. The id equals adView.hashCode(), so the start time, the tracked
     * task and the later response all share one key. Returns false only when the network task
     * cannot be submitted; the cached branch keeps true.
     */
    private boolean startViewAdRequest(RFMAdView adView) {
        boolean ignoreWrapper = false;
        boolean result = true;
        long requestId = registerAdView(adView);

        RFMAdRequest request = adView.getAdRequest();

        String baseServerUrl = request.getRFMServerName();
        List reqParams = request.createRFMRequestParamsList(adView.getContext());

        // Just before request, start timer to capture network latency for Ad Request
        requestStartTimes.put(requestId, System.currentTimeMillis());

        // check FastLane Cache
        String cachedAdResponse = null;
        // The cache is consulted only after some FastLane request has started. It is keyed by app
        // id, so a FastLane response fetched for one app id serves the next view request with that
        // same app id.
        if (fastLaneRequested) {
            RFMCacheManager cache = RFMCacheManager.instance(adView.getContext());
            // The view's context is cast to Activity for the cache call, so a view with any other
            // context throws here and requestAdForView reports the request as failed.
            cachedAdResponse = cache.getString((Activity) adView.getContext(), adView.getAdRequest().getRFMAppId());
            if (RFMLog.canLogVerbose()) {
                RFMLog.v(LOG_TAG, "fastlane", "Reading ad response from cache for app id " + adView.getAdRequest().getRFMAppId());
            }
        }
        // An empty cached string counts as no cache, and the request goes to the network.
        if (cachedAdResponse != null && !TextUtils.isEmpty(cachedAdResponse)) {
            handleCachedResponse(adView, cachedAdResponse);
            // Removed right after it is handed on, so each cached FastLane response serves at most
            // one view request.
            RFMCacheManager.instance(adView.getContext()).removeString((Activity) adView.getContext(), adView.getAdRequest().getRFMAppId());
            if (RFMLog.canLogVerbose()) {
                RFMLog.v(LOG_TAG, "fastlane", "Got ad response from cache");
            }
        } else {
            // Uses the view's own user agent, unlike the WebView lookup in startAdRequest.
            AdRequestTask adRequestTask = new AdRequestTask(this, adView.getUserAgent(),
                    new WeakReference<Context>(adView.getContext()), requestId, true);

            try {
                // Tracked under the view's hash code, which equals requestId, so resetAdView and
                // handleAdResponse can both find and cancel it by that key.
                RFMAsyncTask.executeOnExecutor(adRequestTask, baseServerUrl + "ad_request", reqParams);

                // add task to in-progress tasks to closed while stopping the sdk if needed.
                // AdManager singleton so can store this mapping using hash code framework provides.
                trackRequestTask(adRequestTask, adView.hashCode());
            } catch (Exception ex) {
                result = false;

                if (RFMLog.canLogInfo()) {
                    RFMLog.i(LOG_TAG, "adRequest", "Failed to request Ad, " + ex.toString());
                }
            }

            // The state moves to a request state only after the task was submitted, so a failed
            // submission leaves the view's state as it was.
            if (result) {
                // Resetting to init first means the banner or interstitial request state is
                // entered from the same starting state whatever the view was doing.
                adView.resetAdStateToInit(LOG_TAG);
                // Start of adding new state machine
                if (!request.isAdInterstitial()) {
                    adView.changeStateToNew(AdState.AdViewState.BANNER_REQ, LOG_TAG);
                } else {
                    adView.changeStateToNew(AdState.AdViewState.INTERSTITIAL_REQ, LOG_TAG);
                }
                if (adView.getRFMAdViewListener() != null) {

                    if (adView.isAdIssueReportEnabled()) {
                        adView.collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SDK_REQ, request.getDebugUrl());
                    }
                    if (RFMLog.canLogInfo()) {
                        RFMLog.i(LOG_TAG, "adRequestStatus", "Requesting ad from RFM ...");
                    }
                    adView.getRFMAdViewListener().onAdRequested(adView, request.getDebugUrl(), ignoreWrapper);

                }
            }
        }

        return result;
    }

    /**
     * Replays a FastLane response as if it came from the server: re-registers the view, moves it
     * to the banner or interstitial request state, notifies the listener with a null debug URL,
     * and feeds the string to processAdResponse, which parses it in a separate task. It returns
     * true even when an exception was caught.
     */
    private boolean handleCachedResponse(RFMAdView adView, String response) {
        if (adView == null) {
            return false;
        }
        boolean ignoreWrapper = false;
        if (RFMLog.canLogVerbose()) {
            RFMLog.v(LOG_TAG, "adRequest", "Handle FastLane cached Ad Response");
        }

        try {
            // Registering again replaces the UI manager created in startViewAdRequest with a new
            // one under the same hash code key, and that new one is what the response reaches.
            long requestId = registerAdView(adView);
                RFMAdRequest request = adView.getAdRequest();
                adView.resetAdStateToInit(LOG_TAG);
                if (!request.isAdInterstitial()) {
                    adView.changeStateToNew(AdState.AdViewState.BANNER_REQ, LOG_TAG);
                } else {
                    adView.changeStateToNew(AdState.AdViewState.INTERSTITIAL_REQ, LOG_TAG);
                }
                if (adView.getRFMAdViewListener() != null) {
                    // The lock on this is reentrant; when reached through handleAction the thread
                    // already holds it.
                    synchronized (this) {
                        adView.getRFMAdViewListener().onAdRequested(adView, null, ignoreWrapper);
                    }
                    if (adView.isAdIssueReportEnabled() || adView.isAdIssueAutoRedirectReportEnabled()) {
                        adView.collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SDK_REQ, request.getDebugUrl());
                    }
                }

                // With a null list, processAdResponse starts a parse task on the cached string,
                // and the start time stored under this id in startViewAdRequest gives the latency.
                try {
                    processAdResponse(response, null, null, requestId, null);

                } catch (Exception ex) {

                    if (RFMLog.canLogVerbose()) {
                        ex.printStackTrace();
                    }

                    // If the hand-off throws, the error message is passed with null data instead,
                    // and processAdResponse routes that through its parse branch as well.
                    processAdResponse(null, null, null, requestId, ex.getMessage());
                }


        } catch (Exception ex) {

            if (RFMLog.canLogVerbose()) {
                ex.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Handles a request whose class is the custom request type: registers the view, moves it to a
     * request state, notifies the listener, then lets the request object run its own fetch with
     * this manager as response handler and the view hash code as id. No start time is recorded, so
     * processAdResponse finds none and reports zero latency.
     */
    private boolean handleCustomAdRequest(RFMAdView adView) {
        if (adView == null) {
            return false;
        }
        boolean ignoreWrapper = false;
        if (RFMLog.canLogVerbose()) {
            RFMLog.v(LOG_TAG, "adRequest", "Handle Custom Ad Request");
        }

        try {
            long requestId = registerAdView(adView);
            RFMAdRequest request = adView.getAdRequest();
                adView.resetAdStateToInit(LOG_TAG);
                if (!request.isAdInterstitial()) {
                    adView.changeStateToNew(AdState.AdViewState.BANNER_REQ, LOG_TAG);
                } else {
                    adView.changeStateToNew(AdState.AdViewState.INTERSTITIAL_REQ, LOG_TAG);
                }
                if (adView.getRFMAdViewListener() != null) {
                    synchronized (this) {
                        adView.getRFMAdViewListener().onAdRequested(adView, null, ignoreWrapper);
                    }
                }

                if (loadRequestClass("com.syrodex.sdk.extension.RFMCustomAdRequest") != null) {
                    // The class is checked again before the call. The int cast loses nothing,
                    // since the id came from an int hash code.
                    request.performRequest(this, (int) requestId);
                }

        } catch (Exception ex) {
            if (RFMLog.canLogVerbose()) {
                ex.printStackTrace();
            }
        }

        // Returns true whether or not the request ran or an exception was caught.
        return true;
    }

    /**
     * Handle Ad Display
     *
     * @param adView
     */
    private boolean displayAdView(RFMAdView adView) {
        boolean result = false;

        if (adView == null) {
            return result;
        }

        // Display works only when the view's registered entry is an AdUIManager; with no entry,
        // for example after cleanUpAdView, the result is false.
        Object registeredObj = getRegisteredObject(adView.hashCode());
        AdUIManager uiMgr = null;

        if(registeredObj instanceof AdUIManager){
            uiMgr = (AdUIManager) registeredObj;
        }
        
        if (uiMgr != null) {
            result = uiMgr.displayAd();
        }

        return result;
    }

    /**
     * Handle Ad Reset
     *
     * @param adView
     */
    private void resetAdView(RFMAdView adView) {
        if (adView == null) {
            return;
        }

        // Resets the UI manager's views, then cancels the view's request task and drops its
        // registry entry, so a response arriving afterwards finds no entry and is ignored in
        // handleAdResponse.
        Object registeredObj = getRegisteredObject(adView.hashCode());
        AdUIManager uiMgr = null;

        if(registeredObj instanceof AdUIManager){
            uiMgr = (AdUIManager) registeredObj;
        }
        
        if (uiMgr != null) {
        	if(RFMLog.canLogVerbose()) {
                RFMLog.v(LOG_TAG, "cleanUp", "reset ad view");
            }
            uiMgr.resetAdViews();
        }

        cancelRequestTask(adView.hashCode());
        cleanUpAdView(adView);
    }

    /**
     * Handle ad View context change
     *
     * @param adView
     * @return true if the context was passed to the UI manager
     */
    private boolean setViewContext(RFMAdView adView) {
        if (adView == null) {
            return false;
        }

        Object registeredObj = getRegisteredObject(adView.hashCode());
        AdUIManager uiMgr = null;

        if(registeredObj instanceof AdUIManager){
            uiMgr = (AdUIManager) registeredObj;
        }
        if (uiMgr != null) {
            // Passes the view's current context to its UI manager; false means no UI manager was
            // registered, so nothing changed.
            uiMgr.setContext(adView.getmContext());
        } else {
            return false;
        }

        return true;
    }

    /**
     * Handle view position change
     *
     * @param adView
     * @param args
     * @return true if the UI manager was notified
     */
    private boolean notifyAdPositionChanged(RFMAdView adView, HashMap<String, Object> args) {
        if (adView == null) {
            return false;
        }

        Rect newRect = null;
        // The position must arrive under the key AdPosition as a Rect; a value of another type
        // makes the cast throw and the method return false, and without the key nothing happens
        // and false is returned.
        if (args != null && args.containsKey("AdPosition")) {
            try {
                newRect = (Rect) args.get("AdPosition");
            } catch (Exception ex) {
                if (RFMLog.canLogErr()) {
                    RFMLog.e(LOG_TAG, "error", "Failed to handle ad position change request, " + ex.toString());
                }
                return false;
            }

            Object registeredObj = getRegisteredObject(adView.hashCode());
            AdUIManager uiMgr = null;

            if(registeredObj instanceof AdUIManager){
                uiMgr = (AdUIManager) registeredObj;
            }
            
            if (RFMLog.canLogVerbose()) {
                Map<String, Object> adEventStatusMap = new WeakHashMap<String, Object>();
                adEventStatusMap.put("type", "position change");
                adEventStatusMap.put("desc", "current::newRect.top:"+newRect.top+" newRect.left:"+newRect.left);

                RFMLog.formatLog(LOG_TAG, "adEvent", adEventStatusMap, RFMLog.VERBOSE);
            }

            // True only when a UI manager is registered for the view and has received the new
            // rectangle.
            if (uiMgr != null) {
                uiMgr.activityAdPositionChanged(newRect);
                return true;
            }
        }

        return false;
    }

    /**
     * Fetch Ad-Config by Ad View hash code
     *
     * @param adViewId
     * @return the registered object, or null
     */
    private Object getRegisteredObject(long adViewId) {
        // Narrows the long id to int to match the SparseArray keys; ids start out as ints, so
        // nothing is lost. An absent id gives null, and any exception is logged and also gives
        // null.
        try {
        	Object adObject=null;
        	synchronized (pendingRequests) {
                if (RFMLog.canLogVerbose()) {
                    Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                    adRequestStatusHashMap.put("adidentify", Long.toString(adViewId));
                    adRequestStatusHashMap.put("count",Integer.toString(pendingRequests.size()));
                    adRequestStatusHashMap.put("type", "manageads");

                    RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatusHashMap, RFMLog.VERBOSE);
                }
                
                adObject=pendingRequests.get((int) adViewId);
                
			}

            return adObject;

        } catch (Exception ex) {
            // Do not throw an exception when trying to fetch the Ad Config
            if(RFMLog.canLogVerbose()) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Register Ad View hash code for identification further
     * @param adView
     * @return the ad view id, or -1 if the view is null
     */
    private int registerAdView(RFMAdView adView) {
        // Creates a new mediation manager on every call and stores it under the view's hash code,
        // replacing any entry that key held, so only the newest manager for a view receives
        // responses. The view must have a request, since its server name is read here; a null view
        // returns -1 without registering.
        if (adView == null) {
            return -1;
        }

        int adViewId = adView.hashCode();

        RFMMediationManager uiMgr = new RFMMediationManager(adView,
                adView.getRFMAdViewListener(), adView.getAdRequest().getRFMServerName());

        if (RFMLog.canLogVerbose()) {
            Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
            adRequestStatusHashMap.put("adidentify", Long.toString(adViewId));
            adRequestStatusHashMap.put("count",Integer.toString(pendingRequests.size()));
            adRequestStatusHashMap.put("desc", "Adding adds to list");
            adRequestStatusHashMap.put("type", "manageads");

            RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatusHashMap, RFMLog.VERBOSE);
        }

        synchronized (pendingRequests) {
        	pendingRequests.put(adViewId, uiMgr);
        }
        
        return adViewId;
    }

    /**
     * For clean up into Ad Config by Ad View hash code
     *
     * @param requestId
     * @return true if removed
     */
    private boolean removeRegisteredAd(int requestId) {
        try {

        	synchronized (pendingRequests) {
            	// SparseArray.remove does nothing for an absent key, so the method returns true
            	// whether or not an entry existed, and false only when an exception was caught.
            	pendingRequests.remove(requestId);
			}           
        } catch (Exception ex) {
            if(RFMLog.canLogVerbose()){
                ex.printStackTrace();
            }
            if (RFMLog.canLogDebug()) {
                RFMLog.d(LOG_TAG, "cleanUp", "Failed to clean up Ads in SDK " + ex.toString());
            }

            return false;
        }

        return true;
    }

     
    /** The start time of each request in flight, by request id, for its own network latency. */
    private final Map<Long, Long> requestStartTimes = new ConcurrentHashMap<Long, Long>();
    /**
     * Set by requestAd and never cleared in this class; once set, every view request checks the
     * FastLane cache before the network.
     */
    private boolean fastLaneRequested;
    /**
     * Finishes a FastLane request: clears the previously cached response for the app id, caches
     * the raw JSON only when the first ad has status ok and a creative API, and reports success
     * with the FastLane key and value, or failure with a reason. Only the first list element is
     * examined. The entry and its task are then removed, so each FastLane id is used once.
     */
    private void processFastLaneResponse(Object requestObject, String jsondata, long aRequestId, String aErrorMsg, List<AdResponse> listAdsResponse) {
        if (RFMLog.canLogVerbose()) {
            RFMLog.v(LOG_TAG, "fastlane", "process fastlane response");
        }

        FastLaneRequest fastLaneRequest = (FastLaneRequest) requestObject;

        // Blanking before checking means a failed or empty response leaves nothing cached, so the
        // next view request goes to the network instead of reusing an older response.
        RFMCacheManager cache = RFMCacheManager.instance(fastLaneRequest.context);
        // blank out last response
        cache.removeString(fastLaneRequest.context, fastLaneRequest.appId);

        RFMFastLane.RFMFastLaneAdListener listener = fastLaneRequest.listener;
        Map<String, String> resultMap = new HashMap<String, String>();
        if (listAdsResponse != null) {
            if (listAdsResponse.size() > 0) {
                AdResponse adResponse = listAdsResponse.get(0);
                // The status must equal the lowercase literal ok exactly; any other status, or a
                // missing creative API, counts as failure and nothing is cached.
                if ("ok".equals(adResponse.getStatus()) && adResponse.getCreativeApi() != null ) {
                    // save to cache
                    RFMCacheManager.instance(fastLaneRequest.context).cacheString(fastLaneRequest.context, fastLaneRequest.appId, jsondata);
                    if (RFMLog.canLogVerbose()) {
                        RFMLog.v(LOG_TAG, "fastlane", "saved ad response to cache for app id " + fastLaneRequest.appId);
                    }
                    resultMap = buildFastLaneMap(adResponse);
                    if (listener != null) {
                        listener.onAdReceived(resultMap);
                    }
                } else {
                    notifyFastLaneFailed(listener, "ad response with failure status");
                }

            } else {
                notifyFastLaneFailed(listener, "no ads in ad response");
            }
        } else {
            notifyFastLaneFailed(listener, "ad response is null or empty");
        }

        // Remove this ad from UI manager so it can clean up resources if needed
        removeRegisteredAd((int) aRequestId);
        // startAdRequest tracked the request task under this same id, so this removes it from the
        // registry and cancels it.
        cancelRequestTask(aRequestId);
    }

    private void notifyFastLaneFailed(RFMFastLane.RFMFastLaneAdListener listener, String msg) {
        if (listener != null) {
            listener.onAdFailed(msg);
        }
    }

    /**
     * Pass on Ad-Response to UI Manager to process
     *
     * @param jsondata
     * @param aErrorMsg
     */
    @Override
    public void processAdResponse(String jsondata, List<AdResponse> listAdsResponse, Map<String, String> result, long requestId, String aErrorMsg) {

        long currentTime = System.currentTimeMillis();
        Long requestStartTime = requestStartTimes.remove(requestId);
        // Latency is now minus the start time stored for this id, which is removed so the key
        // starts fresh next time; a start at 1000 ms and a response at 1350 ms give 350. Without a
        // stored start, as on the custom request path, the start is taken as now and latency is 0.
        long networkLatency = (currentTime - (requestStartTime != null ? requestStartTime : currentTime));
        if (RFMLog.canLogVerbose()) {
            Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
            adRequestStatusHashMap.put("adrequest", "RFM response received");
            adRequestStatusHashMap.put("responsetime", Long.toString(currentTime));
            adRequestStatusHashMap.put("nwlatency", Long.toString(networkLatency));

            RFMLog.formatLog(LOG_TAG, "error", adRequestStatusHashMap, RFMLog.VERBOSE);
        } else if (RFMLog.canLogInfo()) {
            Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
            adRequestStatusHashMap.put("desc", "RFM response received");

            RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatusHashMap, RFMLog.DEBUG);
        }

        try {
            // Latency goes into issue data only for view requests; FastLane entries are not
            // AdUIManager and are skipped.
            Object registeredObj = getRegisteredObject(requestId);
            if (registeredObj instanceof AdUIManager) {
                AdUIManager uiManager = (AdUIManager) registeredObj;
                if (uiManager.getAdView() != null &&
                        (uiManager.getAdView().isAdIssueReportEnabled() ||
                                uiManager.getAdView().isAdIssueAutoRedirectReportEnabled())) {
                    uiManager.getAdView().collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SERVER_LATENCY, Long.toString(networkLatency));
                }
            }
        } catch (Exception ex) {
            if (RFMLog.canLogVerbose()) {
                ex.printStackTrace();
            }
        }

        // A null list means the raw text still needs parsing, so an AdParseAsyncTask parses it and
        // calls onParseComplete with the same request id; an already parsed list goes straight to
        // handleAdResponse.
        if(listAdsResponse == null) {
            // parse in different task to avoid blocking ui thread
            // if application is interracting with ads and new ads come in.
            AdParseAsyncTask adParseTask = new AdParseAsyncTask(requestId, this);

            try {
                // The parse task is tracked under the response text's hash code because the
                // request task already holds the request id key.
                RFMAsyncTask.executeOnExecutor(adParseTask, jsondata);

                // use different hashs coz each async task is only used once.
                trackRequestTask(adParseTask, jsondata.hashCode());
            } catch (Exception ex) {

                if (RFMLog.canLogInfo()) {
                    RFMLog.i(LOG_TAG, "adRequest", "Failed to parse Ad response, " + ex.toString());
                }
            }
        } else {
            // already parsed, handle directly
            handleAdResponse(jsondata, requestId, aErrorMsg, listAdsResponse);
        }
    }

    /**
     * Callback from the parse task with the id it was created with; the parsed list and any parse
     * error are handled exactly like a response that arrived already parsed.
     */
    @Override
    public void onParseComplete(long parseRequestId, String jsondata, List<AdResponse> listAdsResult, String aErrorMsg) {
        // invoked when parse task is complete.
        handleAdResponse(jsondata, parseRequestId, aErrorMsg, listAdsResult);
    }

    /**
     * Routes a response by the type of the entry under the id: a FastLaneRequest goes to
     * processFastLaneResponse, and a UI manager either gets the response after a short delay or,
     * when an error message is present, is failed and cleaned up. A missing entry, as after a
     * reset or cleanup, drops the response with only a debug log. View responses end by removing
     * the request and parse tasks from the task registry.
     */
    public void handleAdResponse(String jsondata, long requestId, String aErrorMsg, List<AdResponse> listAdsResponse) {
        Object registeredObj = getRegisteredObject(requestId);
        
        if(registeredObj instanceof FastLaneRequest) {
            processFastLaneResponse(registeredObj, jsondata, requestId, aErrorMsg, listAdsResponse);
            return;
        }
        
        // The cast assumes any entry other than a FastLaneRequest is an AdUIManager; a missing
        // entry gives null and is handled next.
        AdUIManager uiManager = (AdUIManager) registeredObj;

        if (uiManager == null) {
            if (RFMLog.canLogDebug()) {
                Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                adRequestStatusHashMap.put("desc", "Failed to handle ad response, UIManager is missing");


                RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatusHashMap, RFMLog.DEBUG);
            }
            return;
        }

        // A non-empty error message takes priority over any data: the listener gets onAdFailed and
        // the view is reset and unregistered.
        if (aErrorMsg != null && aErrorMsg.length() > 0) {
            if (RFMLog.canLogErr()) {
                Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                adRequestStatusHashMap.put("error", aErrorMsg);
                adRequestStatusHashMap.put("desc", "Failed to handle ad response");
                adRequestStatusHashMap.put("type", "adresponse");

                RFMLog.formatLog(LOG_TAG, "error", adRequestStatusHashMap, RFMLog.ERROR);
            }

            if (uiManager.getAdView() != null && uiManager.getAdView().getRFMAdViewListener() != null) {
                uiManager.getAdView().getRFMAdViewListener().onAdFailed(uiManager.getAdView());
            }

            cleanUpAdView(uiManager.getAdView());
        } else {


            if (RFMLog.canLogVerbose() && jsondata != null) {
                // Print the formatted JSON.
                Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                adRequestStatusHashMap.put("response", jsondata);
                adRequestStatusHashMap.put("type", "adresponse");

                RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatusHashMap, RFMLog.VERBOSE);
            }

            try {
                if (uiManager.getAdView() != null) {
                    if (uiManager.getAdView().isAdIssueReportEnabled()) {
                        uiManager.getAdView().collectAdIssueData(AdIssueManager.REPORT_TYPE.REVV_RESP, jsondata);
                    }
                }

                // have to add some delay so first setAdView can get called and then handleAdResponse.
                Handler aHandler = new Handler();
                // The no-argument Handler binds to the calling thread's Looper, so this must run
                // on a thread that has one; the ResponseTask runs on that thread about 25 ms
                // later.
                aHandler.postDelayed(new ResponseTask(jsondata, uiManager, listAdsResponse), 25);

            } catch (Exception ex) {
                if (RFMLog.canLogDebug()) {
                    Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                    adRequestStatusHashMap.put("error", ex.toString());
                    adRequestStatusHashMap.put("desc", "failed to handle rfm server response");
                    adRequestStatusHashMap.put("type", "adresponse");


                    RFMLog.formatLog(LOG_TAG, "error", adRequestStatusHashMap, RFMLog.DEBUG);
                }

                if (RFMLog.canLogVerbose()) {
                    ex.printStackTrace();
                }

                // Reached when issue collection or posting throws; the view is failed and cleaned
                // up just as for an error message.
                if (uiManager.getAdView() != null && uiManager.getAdView().getRFMAdViewListener() != null) {
                    uiManager.getAdView().getRFMAdViewListener().onAdFailed(uiManager.getAdView());
                }

                cleanUpAdView(uiManager.getAdView());
            }
        }

        // call cleanup to remove async task Ad request from the registry.
        try {
            // Both keys are cleared because the request task sits under the request id and the
            // parse task, if any, under the response text's hash code; null response text throws
            // here and is caught.
            cancelRequestTask(requestId);

            // if work is complete also remove this from async task list coz object will be garbage collected
            cancelRequestTask(jsondata.hashCode());
        } catch (Exception ex) {
            if (RFMLog.canLogVerbose()) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a map with at most one entry, the response's FastLane key mapped to its value; a null
     * or empty key yields an empty map, and the value may be null.
     */
    private Map<String, String> buildFastLaneMap(AdResponse aAdResponse) {
        Map<String, String> map = new HashMap<String, String>();

        try {
            String key = null;
            String value = null;

            if (aAdResponse.getFastLaneKey() != null
                    && !TextUtils.isEmpty(aAdResponse.getFastLaneKey())) {
                key = aAdResponse.getFastLaneKey();
                value = aAdResponse.getFastLaneValue();
            }

            if (key != null) {
                map.put(key, value);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return map;
    }

    /**
     * Handling ad-response JSON string as Runable task
     *
     */
    class ResponseTask implements Runnable{

        /**
         * Captured when the task is posted and read on the handler's thread after the delay.
         */
        String jsondata = null;
        AdResponse adResponse = null;
        AdUIManager uiManager = null;
        List<AdResponse> listAdsResponse = null;

        public ResponseTask(String jsondata, AdUIManager uiManager, List<AdResponse> listAdsResponse){
            this.jsondata = jsondata;
            this.uiManager = uiManager;
            this.listAdsResponse = listAdsResponse;
        }

        @Override
        public void run() {
        	boolean adFound = false;

            // An ad counts as found once non-empty text reaches a UI manager; whether the text
            // holds a usable ad is left to processResponse.
            if (jsondata != null && jsondata.length() > 0) {
                if (uiManager != null) {
                    uiManager.processResponse(jsondata, listAdsResponse);
                    adFound = true;
                }
            }

            // Null or empty text is treated as no ads: the listener gets onAdFailed and the view
            // is reset and unregistered.
            if (!adFound) {
                if (RFMLog.canLogDebug()) {
                    Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                    adRequestStatusHashMap.put("desc", "no ads found for the given criteria");
                    adRequestStatusHashMap.put("type", "adresponse");

                    RFMLog.formatLog(LOG_TAG, "adRequestStatus", adRequestStatusHashMap, RFMLog.DEBUG);
                }

                if(uiManager != null){
                    if (uiManager.getAdView().getRFMAdViewListener() != null) {
                        uiManager.getAdView().getRFMAdViewListener().onAdFailed(uiManager.getAdView());
                    }

                    cleanUpAdView(uiManager.getAdView());
                }
            }
        }
    }
    
    /**
     * Reset the ad view state and remove it from the pending requests
     *
     * @param adView
     */
    private boolean cleanUpAdView(RFMAdView adView) {
        // Resets the view to init when it is not already there, then removes its pendingRequests
        // entry by hash code. The steps have separate catches, so a failed state reset still
        // unregisters the view; the result is true whenever the removal did not throw, including
        // when no entry existed.
        boolean result = false;

        if (adView == null) {
            return result;
        }

        int adViewId = adView.hashCode();

        // ad clean up only if necessary
        try {
            if (!adView.getAdStateRO().isAdInInit()) {
                adView.resetAdStateToInit(LOG_TAG);
            }
        } catch (Exception ex) {
            if (RFMLog.canLogVerbose()) {
                ex.printStackTrace();
            }
            if (RFMLog.canLogDebug()) {
                RFMLog.d(LOG_TAG, "cleanUp", "Failed to clean up Ad view " + ex.toString());
            }
        }

        // remove from pending queue
        try {
            synchronized (pendingRequests) {            	
            	pendingRequests.remove(adViewId);
			}  

            result = true;
        } catch (Exception ex) {
            if (RFMLog.canLogVerbose()) {
                ex.printStackTrace();
            }
            if (RFMLog.canLogDebug()) {
                RFMLog.d(LOG_TAG, "cleanUp", "Failed to clean up Ads in SDK " + ex.toString());
            }
        }

        return result;
    }

    /**
     * Add cancelable task for cleaning up later
     *
     * @param requestTask
     * @param requestId
     */
    private void trackRequestTask(CancelableTask requestTask, long requestId) {
        try {
            synchronized (requestTasks) {            	
            	// Keys are narrowed to int for the SparseArray; a task put under a key already in
            	// use replaces the earlier one in the registry without cancelling it.
            	requestTasks.put((int) requestId, requestTask);
			}          
        } catch (Exception ex) {

            if (RFMLog.canLogErr()) {

                Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                adRequestStatusHashMap.put("error", ex.toString());
                adRequestStatusHashMap.put("desc", "Failed to manage Ad request tasks");
                adRequestStatusHashMap.put("type", "adrequesttask");

                RFMLog.formatLog(LOG_TAG, "error", adRequestStatusHashMap, RFMLog.ERROR);
            }
        }
    }

    /**
     * cancel task by passing the ad view id
     *
     * @param adRequestId
     */
    private void cancelRequestTask(long adRequestId) {
        try {
            CancelableTask requestTask = null;
            
            synchronized (requestTasks) {
            	
            	// Lookup, removal and cancel all happen under the lock, so a second cancel for the
            	// same id finds nothing and cancelTask runs at most once per tracked task; an
            	// unknown id returns quietly.
            	requestTask = requestTasks.get((int) adRequestId);
                if (requestTask == null) {
                    return;
                }	    
                requestTasks.remove((int) adRequestId);

                requestTask.cancelTask();
			}                        

        } catch (Exception ex) {

            if (RFMLog.canLogErr()) {

                Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                adRequestStatusHashMap.put("error", ex.toString());
                adRequestStatusHashMap.put("desc", "Failed to close Ad request tasks");
                adRequestStatusHashMap.put("type", "adrequesttask");

                RFMLog.formatLog(LOG_TAG, "error", adRequestStatusHashMap, RFMLog.ERROR);
            }
        }
    }

    /**
     * When SDK destroyed by the application, it needs to clean up cached ads and cancel open tasks.
     */
    private void cancelAllRequestTasks() {
        try {
            synchronized (requestTasks) {
                if (requestTasks.size() > 0) {
                    int key = 0;

                    // Every task is cancelled before the array is cleared, all under the lock, so
                    // no task can be tracked between the two steps and then lost by the clear.
                    for (int i = 0;i < requestTasks.size();i++) {
                	
                    	key = requestTasks.keyAt(i);
                    
                        requestTasks.get(key).cancelTask();
                    }
                    requestTasks.clear();
                }
            }
        } catch (Exception ex) {

            if (RFMLog.canLogErr()) {

                Map<String, Object> adRequestStatusHashMap = new WeakHashMap<String, Object>();
                adRequestStatusHashMap.put("error", ex.toString());
                adRequestStatusHashMap.put("desc", "Failed to clean up all Ad request tasks");
                adRequestStatusHashMap.put("type", "adrequesttask");

                RFMLog.formatLog(LOG_TAG, "error", adRequestStatusHashMap, RFMLog.ERROR);
            }
        }
    }

    /**
     * clear cache an unfreed resources when stopSDK is called by the user
     */
    private void clearAllAds() {
        // Called only from reset. Resets each registered UI manager's views and empties the
        // registry under its lock, then cancels every tracked task under the task lock, then
        // clears the image cache.
        if (RFMLog.canLogDebug()) {
            RFMLog.d(LOG_TAG, "cleanUp", "Clearing all Ads from SDK");
        }

        try {
            synchronized (pendingRequests) {
                if (pendingRequests.size() > 0) {
                    int key = 0;


                    for (int i = 0;i < pendingRequests.size(); i++) {
                	
                    	 key = pendingRequests.keyAt(i);
                         Object registeredObj = pendingRequests.get(key);
                         // pending FastLane requests have no UI manager to reset
                         if (registeredObj instanceof AdUIManager) {
                             ((AdUIManager) registeredObj).resetAdViews();
                         }
                    }
                    // Cleared only after the loop, since removing entries while indexing with
                    // keyAt would shift the positions still to be visited.
                    pendingRequests.clear();
                }
            }
        } catch (Exception ex) {

            if (RFMLog.canLogErr()) {
                RFMLog.e(LOG_TAG, "cleanUp", "Failed to clean up ads "+ex.toString());
            }
        }
        cancelAllRequestTasks();

        RFMImageManager.clear();
    }

    /**
     * Marker annotation for the action codes; with SOURCE retention it exists only in source, is
     * dropped from compiled classes, and declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ACTION {
    }
}
