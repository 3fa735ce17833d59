package com.syrodex.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import com.syrodex.sdk.adissue.AdIssueManager;
import com.syrodex.sdk.adissue.RFMAdForensicsStatusListener;
import com.syrodex.sdk.ui.mediator.RFMAdForensicsTouchGesture;
import com.syrodex.sdk.vast.views.VASTLinearCreativeView;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * RFMAdView is the view that requests ads through AdManager and displays them.
 */
public class RFMAdView extends FrameLayout {

    /**
     * Replaced by setContext(), which also reports ACTION_SET_CONTEXT to AdManager. initDefaults() uses it
     * to create the WebView that supplies the user agent, so it must be set before initDefaults()
     * runs.
     */
    private Context context;

    /** Interface to communicate with the app by firing callback events. */
    private RFMAdViewListener listener;

    /** Volatile for thread safety */
    private volatile long requestedTimeStamp = 0;

    /** Windows Density for default pixels and screen density */
    private float density;

    /** Flag to indicate if user requested interstitial is full screen or not */
    private boolean interstitialFullScreen;


    /** Flag to indicate if ad request made was cacheable . */
    private boolean cacheableAd;

    protected String mCurrentRequestServerUrl;

    private String userAgent;

    private AdStateReader adStateReader;

    private AdState adState;

    private RFMAdRequest adRequest;

    /** enable/disable ad issue auto report*/
    private boolean adIssueAutoRedirectReportEnabled = false;

    private AdIssueManager adIssueManager;

    public String getCurrentRequestServerUrl() {
        return mCurrentRequestServerUrl;
    }

    public RFMAdView(Context context) {
        this(context, null, null);
    }

    public RFMAdView(Context context, AttributeSet attrSet) {
        this(context, attrSet, null);
    }

    public RFMAdView(Context context, RFMAdViewListener listener) {
        this(context, null, listener);
    }

    /**
     * setContext() runs before the WebView database check, so AdManager receives ACTION_SET_CONTEXT even for
     * a view that is then left disabled.
     */
    public RFMAdView(Context context, AttributeSet attrSet, RFMAdViewListener listener) {
        super(context, attrSet);
        setContext(context);

        if (WebViewDatabase.getInstance(context) == null) {
            if (RFMLog.canLogErr()) {
                RFMLog.e("RFMAdView", "adinitialization",
                        "Disabling ad webview because local cache file is inaccessbile."
                                + "see bug : http://code.google.com/p/android/issues/detail?id=10789" );
            }
            // On this path the listener, adState and adStateReader are never assigned. Methods
            // that read adState (request, display, destroy, visibility handling) rely on the
            // normal path below.
            return; // will prevent app from crashing, but effectively disables RFMAd.
        }
        setRFMAdViewListener(listener);
        initDefaults();
    }

    /**
     * Idempotent: only the first call creates the manager. The wrapper reads
     * forensicsStatusListener when each callback fires, so a listener set after creation still
     * receives events.
     */
    private void initAdIssueManager() {
        if (adIssueManager != null) {
            return;
        }

        adIssueManager = new AdIssueManager(context,
                new RFMAdForensicsStatusListener() {

                    @Override
                    public void rfmAdForensicsReportStarted() {
                        if (forensicsStatusListener != null) {
                            forensicsStatusListener.rfmAdForensicsReportStarted();
                        }
                    }

                    @Override
                    public void rfmAdForensicsReportCompleted(boolean isSuccess, String adForensicsServer) {
                        if (forensicsStatusListener != null) {
                            forensicsStatusListener.rfmAdForensicsReportCompleted(isSuccess, adForensicsServer);
                        }
                    }
                });
    }

    private RFMAdForensicsStatusListener forensicsStatusListener;
    public void setRFMAdForensicsStatusListener(RFMAdForensicsStatusListener rfmAdForensicsListener) {
        forensicsStatusListener = rfmAdForensicsListener;
    }

    /**
     * This API is for SDK itself to provide Ad Issue data to BE for debug.
     */
    protected void sendAdIssueData() {
        // No-op until a manager exists and has collected a request, so calling it early sends
        // nothing.
        if (adIssueManager == null || adIssueManager.getAdIssueRequest() == null) {
            return;
        }

        adIssueManager.captureSnapshot(this, adStateReader);
        adIssueManager.sendAdIssueData();
    }

    /**
     * Unlike the other overloads, this one has no null check. adIssueManager must already exist,
     * either from startRequest() with reporting enabled or from setForensicServer().
     */
    protected void collectAdIssueData(RFMAdRequest adRequest, AdResponse adResp) {
        adIssueManager.collectAdIssueData(adRequest, adResp);
    }

    protected void collectAdIssueData(AdIssueManager.REPORT_TYPE type, String debugInfo) {
        if (adIssueManager != null) {
            adIssueManager.collectAdIssueData(type, debugInfo);
        }
    }

    protected void collectAdIssueData(String key, String value) {
        if (adIssueManager != null) {
            adIssueManager.collectAdIssueData(key, value);
        }
    }

    /**
     * Creates the manager on demand, so a server can be set before any ad request.
     */
    protected void setForensicServer(String forensicServer) {
        initAdIssueManager();
        adIssueManager.setForensicServer(forensicServer);
    }

    /** enable/disable adIssue report*/
    private boolean adIssueReportEnabled = false;
    protected void enableAdIssueReport(boolean isEnabled) {
        adIssueReportEnabled = isEnabled;
    }

    public boolean isAdIssueReportEnabled() {
        return adIssueReportEnabled;
    }

    protected void enableAdIssueAutoRedirectReport(boolean isEnabled) {
        adIssueAutoRedirectReportEnabled = isEnabled;
    }

    public boolean isAdIssueAutoRedirectReportEnabled() {
        return adIssueAutoRedirectReportEnabled;
    }



    /**
     * setX, setY and every measure pass all report the position to AdManager, so it sees each move
     * or resize.
     */
    @Override
    public void setX(float x) {
        super.setX(x);
        reportPosition();
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        reportPosition();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        reportPosition();
    }

    /** Reports the current position and size of this view to AdManager (ACTION_ADPOSITION_CHANGED). */
    private void reportPosition() {
        Rect boundsInScreen = new Rect();
        // getX()/getY() need API 11. Older devices use the layout position, which has no
        // translation applied.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            boundsInScreen.set(this.getLeft(), this.getTop(),
                    getWidth(), getHeight());
        } else {
            // Coordinates are relative to the parent, and right/bottom carry width and height
            // rather than edges. Example: a 320x50 view at (0, 100) gives Rect(0, 100, 320, 50).
            boundsInScreen.set((int)this.getX(), (int)this.getY(),
                    getWidth(), getHeight());

        }
        HashMap<String, Object> positionArgs = new HashMap<String, Object>();
        positionArgs.put("AdPosition", boundsInScreen);
        // A new map is built on each call, including every onMeasure pass.
        AdManager.getInstance().handleAction(AdManager.ACTION_ADPOSITION_CHANGED, this, positionArgs);
    }

    public void setFullScreenForInterstitial(boolean isFullScreen) {
        interstitialFullScreen = isFullScreen;
    }

    public boolean isInterstitialFullScreen() {
        return interstitialFullScreen;
    }

    /**
     * <p>
     * <b>rfmAdViewDestroy</b> performs clean up operation for RFMAdView: the ad state is
     * reset and AdManager is asked to reset this ad view. Should be called by application
     * from onDestroy() before releasing this instance.
     * </p>
     */
    public void rfmAdViewDestroy() {
        if (RFMLog.canLogInfo()) {
            RFMLog.i("RFMAdView", "cleanUp", "Clean up Ad View");
        }
        resetAdView();
    }

    /**
     * Does nothing.
     * @param newConfig
     * @deprecated
     */
    @Deprecated
    public void activityConfigurationChanged(Configuration newConfig) {
    }

    public void setRFMAdViewListener(RFMAdViewListener listener) {
        setmRFMAdViewListener(listener);
    }

    public void setRFMAdViewListener(RFMInterstitialAdViewListener listener) {
        setmRFMAdViewListener(listener);
    }

    private RFMAdForensicsTouchGesture forensicsTouchGesture;
    public void setRFMAdForensicsTouchGesture(RFMAdForensicsTouchGesture touchGesture) {
        forensicsTouchGesture = touchGesture;
    }

    public RFMAdForensicsTouchGesture getRFMAdForensicsTouchGesture() {
        return forensicsTouchGesture;
    }

    /**
     * The application should set an RFMAdRequest object which contains information
     * about the user to be passed in the Ad server call using this method before
     * calling requestRFMAd method for fetching ad. If this
     * application knows nothing about user, application can create empty
     * RFMAdRequest object and invoke this method.
     *
     *
     * @param adRequest
     */
    public void setRFMAdRequest(RFMAdRequest adRequest) {
        this.adRequest = adRequest;
    }

    /**
     * This method provides the common mechanism for fetching ad.
     *
     * @param adRequest
     *            contains information about the user which programmer sets
     */
    public boolean requestRFMAd(RFMAdRequest adRequest) {
        cacheableAd = false;
        return this.startRequest(adRequest);
    }

    /**
     * The caller sets cacheableAd before this runs; destroying the previous ad does not reset it.
     * Order matters: tear down any banner or interstitial ad, reset issue data, then store the
     * request and ask AdManager for an ad (ACTION_ADREQUEST).
     */
    private boolean startRequest(RFMAdRequest request) {
        /*SPECIFIC CASE: If you are using expanded AdView in the same RFMAdView
         * then expanded AdView is collapserd and inialized at start of request
         */
        if(adState.isAdInBannerView() ||
                adState.getCurrentState() == AdState.AdViewState.INTERSTITIAL_DISP ||
                adState.getmRFMAdViewPrevState() == AdState.AdViewState.INTERSTITIAL_DISP
                ) {
            // Runs when an ad is in the banner view, or when an interstitial is shown now or was
            // shown last.
            rfmAdViewDestroy();
        }

        // Either report flag creates the manager and clears data from the previous request.
        if (isAdIssueReportEnabled() || isAdIssueAutoRedirectReportEnabled()) {
            initAdIssueManager();
            adIssueManager.clearAdIssueData();
        }

        // request is dereferenced here, so a null request throws only when a listener is set and
        // reporting is enabled.
        if (getRFMAdViewListener() != null && isAdIssueReportEnabled()) {
            collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SDK_REQ, request.getDebugUrl());
        }

        // Stored before ACTION_ADREQUEST so the new request is in place when AdManager handles it.
        this.adRequest = request;

        return AdManager.getInstance().handleAction(AdManager.ACTION_ADREQUEST, RFMAdView.this, null);
    }

    /**
     * Requests an ad that is kept cached until the application displays it
     * with showCachedAd().
     *
     * @param adRequest
     */
    public boolean requestCachedRFMAd(RFMAdRequest adRequest) {
        // Unlike requestRFMAd, a cacheable ad is not shown automatically when the view becomes
        // visible; showCachedAd() displays it.
        cacheableAd = true;
        return this.startRequest(adRequest);
    }

    /**
     * If the Ad request is done using requestCachedRFMAd() method, then
     * isCacheableAd() will return true. By default this property is set to
     * false.
     */
    public boolean isCacheableAd() {
        return cacheableAd;
    }

    public RFMAdRequest getAdRequest() {
        return adRequest;
    }

    protected long getRequestedTimeStamp() {
        return requestedTimeStamp;
    }

    public void enableHWAcceleration(boolean enabled) {
        RFMUtils.setHwAccelerationAllowed(enabled);
    }

    /**
     * Sets up the default Ad view properties. Available for reference.
     * 1. Background color - transparent
     * 2. Focus - enabled
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initDefaults() {
        setBackgroundColor(Color.TRANSPARENT);
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);

        // adState and its reader are created only here. A view that skipped initDefaults() has
        // neither.
        adState = new AdState();
        adState.resetAdStateToInit("RFMAdView");

        adStateReader = new AdStateReader();

        // get window density
        setmDensity(this.getResources().getDisplayMetrics().density);

        // Focusing to consume key events when Ad view is expanded
        setFocusable(true);

        mCurrentRequestServerUrl = "http://adserver.example";

        // Creating a WebView needs the UI thread, so the constructor must run there.
        userAgent = new WebView(context).getSettings().getUserAgentString();
        CookieManager.getInstance().setAcceptCookie(true);

        cacheableAd = false;

        // Set once at initialization; this file does not update it when an ad is requested.
        requestedTimeStamp = System.currentTimeMillis();
    }

    /**
     * Clears the layer type of this view when a VAST video view is added.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // setLayerType exists from API 11, hence the version guard. All four addView overloads
        // apply the same rule.
        if (child instanceof VASTLinearCreativeView) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
        super.addView(child, index, params);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (child instanceof VASTLinearCreativeView) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
        super.addView(child, params);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addView(View child, int index) {
        if (child instanceof VASTLinearCreativeView) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
        super.addView(child, index);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addView(View child) {
        // Only this overload returns early on null; the others pass null on to FrameLayout.
        if (child == null) {
            return;
        }
        if (child instanceof VASTLinearCreativeView) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
        super.addView(child);
    }

    /**
     * This method resets the ad state and asks AdManager to reset this ad view
     */
    private void resetAdView() {

        // The state is reset before AdManager is asked to reset the view (ACTION_ADRESET).
        adState.resetAdStateToInit("RFMAdView");

        if (RFMLog.canLogVerbose()) {
            RFMLog.v("RFMAdView", "cleanUp", "Requesting AdManager for resetAdView" );
        }

        AdManager.getInstance().handleAction(AdManager.ACTION_ADRESET, RFMAdView.this, null);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //BACK key is consumed while the ad is expanded
        if (keyCode == KeyEvent.KEYCODE_BACK && getAdStateRO().isAdInLandingView()) {
            // While the ad is expanded, BACK never reaches the activity through this view.
            return true;
        } else {
            //Default behaviour
            return super.onKeyDown(keyCode, event);
        }
    }


    public Context getmContext() {
        return context;
    }



    /**
     * Any app intending to use RFMAdView must set the context to context of application activity which uses
     * RFMAdView.
     * Call this method inside app activity's onCreate() method to set context of RFMAdView application context.
     * Call this method inside onNewIntent(Intent intent) method, to set current activity invoking RFMAdView.
     * @param context  Context of the application activity which uses RFMAdView.
     */
    public void setContext(Context context) {
        // Each call notifies AdManager with ACTION_SET_CONTEXT, including the call from the constructor.
        this.context = context;
        AdManager.getInstance().handleAction(AdManager.ACTION_SET_CONTEXT, this, null);
    }


    protected RFMAdViewListener getRFMAdViewListener() {
        return listener;
    }

    private void setmRFMAdViewListener(RFMAdViewListener mRFMAdViewListener) {
        listener = mRFMAdViewListener;
    }

    public float getmDensity() {
        return density;
    }

    public void setmDensity(float mDensity) {
        this.density = mDensity;
    }


    /* Initialize layout params for fullscreen expansion */
    static final FrameLayout.LayoutParams fullScreenLayoutParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);

    /**
     * Synchronized; setmAdDownloadStatus is not.
     */
    protected synchronized void changeStateToNew(AdState.AdViewState newState, String logTag) {
        adState.changeStateToNew(newState, logTag);
    }

    protected void setmAdDownloadStatus(AdState.AdDownloadState mAdDownloadStatus, String logTag) {
        adState.setmAdDownloadStatus(mAdDownloadStatus, logTag);
    }

    /**
     * The view state moves to INIT first, then the download status moves to DOWNLOAD_INIT. Each
     * change is tagged with the caller's logTag.
     */
    protected void resetAdStateToInit(String logTag){
        changeStateToNew(AdState.AdViewState.INIT, logTag);
        setmAdDownloadStatus(AdState.AdDownloadState.DOWNLOAD_INIT, logTag);
    }

    public AdState.AdStateRO getAdStateRO() {
        return adStateReader;
    }

    /**
     * A live read-only view over adState. Each call reads the current state; nothing is copied.
     */
    class AdStateReader implements AdState.AdStateRO {

        @Override
        public AdState.AdViewState getRFMAdViewState() {
            return adState.getmRFMAdViewState();
        }

        @Override
        public AdState.AdViewState getRFMAdViewPrevState() {
            return adState.getmRFMAdViewPrevState();
        }

        @Override
        public AdState.AdViewState getCurrentState() {
            return adState.getCurrentState();
        }

        @Override
        public AdState.AdDownloadState getmAdDownloadStatus() {
            return adState.getmAdDownloadStatus();
        }

        @Override
        public boolean isTransitionFromBrowserToLanding() {
            return adState.isTransitionFromBrowserToLanding();
        }

        @Override
        public boolean isTransitionFromBrowserToInterstitial() {
            return adState.isTransitionFromBrowserToInterstitial();
        }

        @Override
        public boolean isAdInLandingView() {
            return adState.isAdInLandingView();
        }

        @Override
        public boolean isAdInBannerView() {
            return adState.isAdInBannerView();
        }

        @Override
        public boolean isAdInInit() {
            return adState.isAdInInit();
        }

        @Override
        public boolean isAdInWaiting() {
            return adState.isAdInWaiting();
        }

        @Override
        public boolean isAdInterstitial() {
            return adState.isAdInterstitial();
        }

        @Override
        public boolean isAdResized() {
            return adState.isResizedAd();
        }

        @Override
        public boolean isAdInPreCacheState() {
            return adState.isAdInPreCachedState();
        }

        @Override
        public boolean isAdReadyToDisplay() {
            return adState.isAdReadyToDisplay();
        }
    }

    /**
     * Checks only getCurrentState(), not the wider isAdReadyToDisplay() used by the display
     * methods.
     */
    public boolean isAdAvailableToDisplay(){
        if(adState.getCurrentState() == AdState.AdViewState.READY_TO_DISPLAY){
            return true;
        }
        return false;
    }

    /**
     * <b>showCachedAd</b> displays an ad fetched with requestCachedRFMAd(RFMAdRequest).
     *
     * @return boolean true if AdManager accepted the display request; false if the cached ad
     * is neither ready to display nor pre-cached
     * @throws RFMException if the last ad request was not cacheable
     */
    public boolean showCachedAd() throws RFMException {

        // Only ads requested through requestCachedRFMAd() may be shown here; otherwise the call
        // throws.
        if(cacheableAd){

            if (adState.isAdReadyToDisplay()) {

                // Both the ready and the pre-cached states send the same ACTION_ADDISPLAY to AdManager.
                return AdManager.getInstance().handleAction(AdManager.ACTION_ADDISPLAY, this, null);


            } else if(adState.isAdInPreCachedState()){

                return AdManager.getInstance().handleAction(AdManager.ACTION_ADDISPLAY, this, null);

            } else {
                if(RFMLog.canLogInfo()) {
                    RFMLog.i("RFMAdView", "adRequestStatus", "Cached Ad cannot be displayed");
                }

                return false;
            }

        }else{

            throw new RFMException(RFMException.NON_CACHEABLE_AD_ERROR, RFMException.NON_CACHEABLE_AD_ERROR_DETAIL);
        }
    }


    /**
     * <p>
     * <b>displayAd</b> displays an ad that is ready to display.
     * </p>
     *
     * @return boolean true if AdManager accepted the display request; false if the ad is not
     * ready to display
     * @deprecated use showCachedAd()
     */
    @Deprecated
    public boolean displayAd() {
        // Does not check cacheableAd, so it also acts on cacheable ads that are ready.
        if (adState.isAdReadyToDisplay()) {
            return AdManager.getInstance().handleAction(AdManager.ACTION_ADDISPLAY, this, null);
        } else {
            // Logs only when no ad is in the banner view or in an interstitial.
            if (!adState.isAdInBannerView() && !adState.isAdInterstitial()) {
                if (RFMLog.canLogInfo()) {
                    RFMLog.i("RFMAdView", "adRequestStatus","Ad cannot be displayed, Ad is in "+getAdStateRO().getCurrentState().name()+" state." );
                }
            }
        }

        return false;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Resets the shared AdManager instance, which affects every RFMAdView, not only one.
     */
    public static void clearAds() {
        AdManager.getInstance().reset();
    }

    protected void setHasDetectedUserTouch(boolean hasDetectedUserTouch) {
        this.hasDetectedUserTouch = hasDetectedUserTouch;
    }

    /** Flag indicates user's first touch*/
    protected boolean hasDetectedUserTouch;

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (RFMLog.canLogVerbose()) {
            Map<String, String> layoutLog = new WeakHashMap<String, String>();
            layoutLog.put("type", "visibility");
            layoutLog.put("desc", "Visibility changed: " + visibility + " from Class = " + changedView.getClass().getName());
            RFMLog.formatLog("RFMAdView", "error", layoutLog, RFMLog.VERBOSE);
        }

        // Cacheable ads are never auto-displayed here; the app must call showCachedAd().
        if(cacheableAd){
            return;
        }

        // visibility belongs to changedView, which may be an ancestor rather than this view.
        if (visibility == View.VISIBLE) {
            if (adState.isAdReadyToDisplay()) {
                AdManager.getInstance().handleAction(AdManager.ACTION_ADDISPLAY, this, null);

            } else {
                if (RFMLog.canLogVerbose()) {
                    RFMLog.v("RFMAdView", "adEvent", "onVisibilityChanged: Could not display, Ad is not in ready state" );
                }
            }
        }


    }

    public String getSDKVersion(){
        return RFMConstants.getRFMSDKVersion();
    }

}
