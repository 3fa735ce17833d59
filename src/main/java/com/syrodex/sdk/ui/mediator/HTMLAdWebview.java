/*
 * Renders an HTML ad creative and decides where each link or request inside it goes. Requests to
 * the RFM JS host go to an RFMJSSDKBridge, tel links open the dialer, special app and video links
 * go to ACTION_VIEW, http(s) links open HTMLBrowserView, and other schemes load in place. Page
 * finish and page errors, plus full-screen open and close, are reported through
 * HTMLAdWebViewListener. A receiver registered during init pairs with the browserOpened flag to
 * report when the browser closes. release() must be called to unregister that receiver and close
 * any advertising-info task started for the bridge.
 */
package com.syrodex.sdk.ui.mediator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.HTMLBrowserView;
import com.syrodex.util.GooglePlayServiceHandler;
import com.syrodex.util.GooglePlayServicesTask;
import com.syrodex.util.RFMJSSDKBridge;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.util.HashMap;

public class HTMLAdWebview extends WebView implements GooglePlayServiceHandler, RFMJSSDKBridge.RFMJSCommandHandler {
	
	/** Host of the RFM JS requests that the SDK answers itself. */
	static final String RFM_JS_HOST = "rfm_js.rfm.rubiconproject";

	/**
	 * May be null; every call on it is guarded, so events that arrive before a listener is set are
	 * dropped.
	 */
	private HTMLAdWebViewListener listener;
	
	
	private AdChromeClient chromeClient;
	private AdWebViewClient webViewClient;
	private DismissReceiver dismissReceiver;
	/** Set while a browser that this view opened is open. */
	private boolean browserOpened = false;
	/**
	 * Built at the end of initWebView from this view, which implements RFMJSCommandHandler, so
	 * bridge commands such as device info come back to processGetDeviceInfo.
	 */
	private RFMJSSDKBridge jsBridge;
	/**
	 * Read-only ad state. Browser open and close events are reported only when the ad is in a
	 * banner view (on open) or a landing view (on dismiss).
	 */
	private AdState.AdStateRO adState;
	
	public HTMLAdWebview(Context context, AdState.AdStateRO adState) {
		this (context, null, adState);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public HTMLAdWebview(Context context, AttributeSet attrs, AdState.AdStateRO adState) {
		super(context, attrs);
	
		// Paired with DisplayUtils.release() in release().
		DisplayUtils.init(context);
		
		this.adState = adState;
		
		// Initialize WebSettings
		initWebView(context, attrs);
		// setLayerType exists only from Honeycomb on, hence the version check; software rendering
		// is used when RFMUtils disallows hardware acceleration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !RFMUtils.isHwAccelerationAllowed()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The view is still set up when the database is unavailable; the condition only produces
		// an error log.
		if(WebViewDatabase.getInstance(context) == null && RFMLog.canLogErr()) {
			RFMLog.e("HTMLAdWebview", "adinitialization", "Disabling ad webview because local cache file is inaccessbile.see bug : http://code.google.com/p/android/issues/detail?id=10789");
		}
		// On finger release the view takes focus if it lacks it; returning false leaves the event
		// to the WebView's own touch handling.
		setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Request focus when the touch is released
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	
	/**
	 * Initialize webview with required setting
	 * @param context
	 * @param attrs
	 */
	@SuppressLint("SetJavaScriptEnabled") 
	protected void initWebView(Context context, AttributeSet attrs) {
		// The transparent background lets the parent show through wherever the creative draws
		// nothing.
		setBackgroundColor(Color.TRANSPARENT);
		WebSettings settings = getSettings();

		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setJavaScriptEnabled(true);	
		// CookieManager is a process-wide singleton, so this turns on cookie acceptance for every
		// WebView in the app, not just this one.
		CookieManager.getInstance().setAcceptCookie(true);
		
		setScrollbarFadingEnabled(true);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// The null checks keep clients that already exist, so a repeat call to initWebView
		// reinstalls the same instances.
		if(webViewClient == null)
		{
			webViewClient =  new AdWebViewClient();
		}
		
		setWebViewClient(webViewClient);
		
		if(chromeClient == null){
			chromeClient = new AdChromeClient();
		}
		
		setWebChromeClient(chromeClient);

		setFocusable(true);
		// Each call registers the receiver again; release() unregisters it once.
		registerDismissReceiver();
		jsBridge = new RFMJSSDKBridge(this);
	}
	
	private void registerDismissReceiver() {
		if (dismissReceiver == null) {
			dismissReceiver = new DismissReceiver();
		}
		// The filter's action is the same string DismissReceiver checks, so only browser-dismissed
		// broadcasts reach it.
		getContext().registerReceiver(dismissReceiver,
				new IntentFilter("com.syrodex.sdk.rfmad.htmlbrowser.dismissed"));
	}
	
	/**
	 * Loads the creative code as text/html with baseUrl as its origin, so relative resources in
	 * the creative resolve against the ad server URL; a null response loads nothing.
	 */
	protected void loadAdResponse(AdResponse adResponseObj, String baseUrl) {
		if (adResponseObj != null) {
			String script = adResponseObj.getCreativeCode().toString();
			if(script != null) {
				this.loadDataWithBaseURL(baseUrl, script, "text/html", "utf-8",null);
			}			
		}
			
		
	}
	
	
	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, so failures
	 * are caught and logged rather than aborting the rest of the cleanup.
	 */
	protected void release() {
		if (dismissReceiver != null) {
			try {
				getContext().unregisterReceiver(dismissReceiver);
			} catch (Exception e) {
				RFMLog.e("HTMLAdWebview","error","exception in unregisterReceiver:"+e.getLocalizedMessage());
			}
		}
		try{
			DisplayUtils.release();
		}
		catch(Exception e){
			//left intentionally blank
		}
		// Closes the task last started by processGetDeviceInfo, if there is one.
		if(advertisingTask != null) {
			advertisingTask.close();
		}
	}
	
	/**
	 * Returning true from shouldOverrideUrlLoading keeps the WebView from navigating to the URL
	 * itself.
	 */
	protected class AdWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isHandled = false;
			// about: urls are left to the webview
			if (URLUtil.isAboutUrl(url)) {
				return isHandled;
			}

			// handle tel:
			if (url.startsWith("tel:")) {
				// FLAG_ACTIVITY_NEW_TASK is needed because the view's context may not be an
				// Activity.
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					getContext().startActivity(dialIntent);
				} catch (Exception e) {
					//eating up the event as we are unable to handle
					RFMLog.e("HTMLAdWebview","error","exception in launching phone activity "+e.getLocalizedMessage());
				}
				// Reports the URL as handled even when the dialer cannot start, so the WebView
				// never tries to load the tel URL.
				return true;
			}
			
			// Handle RFMJS here
			if (url.contains(RFM_JS_HOST)) {
				jsBridge.processRFMJSRequest(url);
				isHandled = true;
				
			} else {	
				if (RFMUtils.isRequestSpecialAppLink(url) ||
					RFMUtils.isRequestVideoLink(url)) {
					launchViewIntent(url);
					isHandled = true;
				} else if (RFMUtils.isRequestVideoLink(url)) {
					launchViewIntent(url);
					isHandled = true;
				}else if (isHttpUrl(url)) {
					// openInBrowserActivity always returns true, so http(s) pages never navigate
					// inside the ad view, even when the launch fails.
					isHandled = openInBrowserActivity(url);
				} else {
					// This will handle other intents
					view.loadUrl(url);
					// Because the URL was loaded explicitly, onPageFinished fires again for it and
					// reports onAdLoaded a second time.
					isHandled = true;
				}
			}
			return isHandled;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// shouldInterceptRequest is not called before Honeycomb, so RFM JS requests are
			// processed here on those versions only; newer versions handle them in
			// shouldInterceptRequest, which keeps each request from being processed twice.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Handling RFM_JS requests
				if (url.contains(RFM_JS_HOST)) {
					if (jsBridge.processRFMJSRequest(url)) {
						if (RFMLog.canLogVerbose())
							RFMLog.v("HTMLAdWebview","rfmjs", "RFM_JS command executed");
					}
				}
			}
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url){
			// Handling RFM_JS requests
			if(url != null){
				if(url.contains(RFM_JS_HOST)){
					if(jsBridge.processRFMJSRequest(url)){
						if(RFMLog.canLogVerbose()) 
				    		RFMLog.v("HTMLAdWebview","rfmjs","RFM_JS command executed");
					}
					
					// A non-null WebResourceResponse is used in place of a network load, so
					// requests to the RFM JS host are answered locally with whatever response the
					// bridge builds.
					return RFMJSSDKBridge.getWebResourceResponseForRFMJS(url);
				}
			}
			
			// Requests to any other host load normally.
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * To check for the URL prefix "http" or "https".
		 * 
		 * @param url
		 * @return true if URL is either HTTP or HTTPS URL else return false.
		 */
		private boolean isHttpUrl(String url) {
			return (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
		}

		/**
		 * Full-screen callbacks fire only for banner ads. browserOpened is set only after
		 * startActivity returns, so a failed launch never leads to a later dismissal report.
		 */
		protected boolean openInBrowserActivity(String url) {
			try {
				if(adState.isAdInBannerView() && listener != null){
					listener.onFullScreenAdWillDisplay(true);
				}
				
				Intent browserView = new Intent(getContext(),HTMLBrowserView.class);
				// SINGLE_TOP reuses an HTMLBrowserView already on top of the stack; NEW_TASK
				// allows launching from a non-Activity context.
				browserView.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				browserView.putExtra("cust_url", url);
				browserView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getContext().startActivity(browserView);
				browserOpened = true;
				if(adState.isAdInBannerView() && listener != null){
					listener.onFullScreenAdDisplayed(true);
				}

			} catch (Exception e) {
				if(RFMLog.canLogErr()){
					RFMLog.e("HTMLAdWebview","error","error in launching activity "+e.getLocalizedMessage());
				}
			}
			return true;
		}

		/**
		 * A failed launch is only logged; callers still report the URL as handled.
		 */
		private void launchViewIntent(String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(intent);
			} catch (Exception e) {
				RFMLog.e("HTMLAdWebview","error","activity launch failed with exception "+e.getLocalizedMessage());
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			// Failures on the RFM JS host are ignored, so the listener's load-failure callback is
			// reserved for other URLs.
			if (failingUrl.contains(RFM_JS_HOST))
				return;
			
			if (listener != null) {
				listener.onAdLoadFailed(description);
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Fires on every finished page, including navigations later loaded in place.
			if (listener != null) {
				listener.onAdLoaded();
			}
			super.onPageFinished(view, url);
		}

	}

	/**
	 * Returning true from onConsoleMessage drops console output, alerts are confirmed at once
	 * without showing a dialog, and every geolocation request is denied with retain set to false,
	 * so the page is asked again next time.
	 */
	private class AdChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			result.confirm();
			return true;
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			callback.invoke(origin, false, false);
		}
	}
	
	
	/**
	 * Returns the HTML ad webview listener associated with HTMLAdWebview.
	 * 
	 * @return mHTMLAdWebViewListener
	 */
	public HTMLAdWebViewListener getmHTMLAdWebViewListener() {
		return listener;
	}

	/**
	 * Sets the HTML ad webview listener.
	 * 
	 * @param mHTMLAdWebViewListener
	 */
	public void setmHTMLAdWebViewListener(
			HTMLAdWebViewListener mHTMLAdWebViewListener) {
		this.listener = mHTMLAdWebViewListener;
	}

	/**
	 * Returns the HTML ad webview chrome client associated with HTMLAdWebview.
	 * 
	 * @return mHTMLAdWebChromeClient
	 */
	public AdChromeClient getmHTMLAdWebChromeClient() {
		return this.chromeClient;
	}

	/**
	 * Sets the HTML ad webview chrome client.
	 * 
	 * @param mHTMLAdWebChromeClient
	 */
	public void setmHTMLAdWebChromeClient(AdChromeClient mHTMLAdWebChromeClient) {
		// The WebView has to be given the client as well; assigning the field alone would change
		// nothing.
		this.chromeClient = mHTMLAdWebChromeClient;
		setWebChromeClient(mHTMLAdWebChromeClient);
	}

	/**
	 * Returns the HTML ad webview view client associated with HTMLAdWebview.
	 * 
	 * @return mHTMLAdWebViewClient
	 */
	public AdWebViewClient getmHTMLAdWebViewClient() {
		return this.webViewClient;
	}

	/**
	 * Sets the HTML ad webview view client.
	 * 
	 * @param mHTMLAdWebViewClient
	 */
	public void setmHTMLAdWebViewClient(AdWebViewClient mHTMLAdWebViewClient) {
		this.webViewClient = mHTMLAdWebViewClient;
		// Same as the chrome client setter: the field and the WebView are updated together.
		setWebViewClient(mHTMLAdWebViewClient);
	}
	
	/**
	 * This broadcast receiver will handle the broadcasted messages from 
	 * {@link HTMLBrowserView} class when it is dismissed.
	 *
	 */
	private class DismissReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// All three must hold: the dismiss action, a browser opened by this view, and an ad in
			// its landing view. The flag is cleared before the callbacks, so a repeated broadcast
			// reports only once.
			if ("com.syrodex.sdk.rfmad.htmlbrowser.dismissed".equals(intent.getAction()) && browserOpened && adState.isAdInLandingView()) {
				browserOpened = false;
				onBrowserDismissed();
			}
		}
	}

	/** Reports the close of the landing page browser that this view opened as the full screen ad's dismissal. */
	protected void onBrowserDismissed() {
		if (listener != null) {
			listener.onFullScreenAdWillDismiss(true);
			listener.onFullScreenAdDismissed(true);
		}
	}
	
	/**
	 * In this class every full-screen callback passes leaveApplication as true.
	 */
	public interface HTMLAdWebViewListener {
		public void onAdLoadFailed(String errorMessage);
		public void onAdLoaded();
		public void onFullScreenAdWillDisplay(boolean leaveApplication);
		public void onFullScreenAdDisplayed(boolean leaveApplication);
		public void onFullScreenAdWillDismiss(boolean leaveApplication);
		public void onFullScreenAdDismissed(boolean leaveApplication);
	}

	/**
	 * Set by processGetDeviceInfo and closed in release().
	 */
	protected GooglePlayServicesTask advertisingTask = null;
	
	@Override
	public boolean processGetDeviceInfo(HashMap<String,String> dictParams) {
		boolean taskStarted = false;
		advertisingTask = GooglePlayServicesTask.fetchAdvertisingInfoAsTask(this, getContext(), "HTMLAdWebview");

		if(advertisingTask != null) taskStarted = true;

		return taskStarted;
	}

	@Override
	public void sendAdvertisingInfo(HashMap<String, String> advertisingInfo,
			Context context, String callerTag) {
		// The bridge turns the advertising info into a script that loadUrl runs in the page; load
		// errors are only logged, and only when verbose logging is on.
		String javaScriptString = jsBridge.getDeviceInfoScript(advertisingInfo, "");
		try {
			loadUrl(javaScriptString);
		}
		catch(Exception ex) {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
				RFMLog.v("HTMLAdWebview","googleplayservices", "Errors while sendind device information to Webkit " );
			}
		}
	}
}
