/*
 * Builds the web view behaviour that MRDCreativeView extends: the constructor installs
 * RFMWebViewClient, registers the view as the gesture's touch listener and adds a close control to
 * interstitials. Touches flow from onTouchEvent to handleTouch, which sets userTouched; the
 * client's shouldOverrideUrlLoading checks that flag through isAutoRedirect before any link
 * handling. browserIntentShown is set in openInBrowserActivity and cleared in onBrowserDismissed,
 * so the two events pair up. Subclasses replace the client after this constructor returns and may
 * override closeInterstitial.
 */
package com.syrodex.sdk.ui.mediator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.RFMConstants;
import com.syrodex.util.RFMLog;
import com.syrodex.util.image.Drawables;

/**
 * The creative view of "rfm" ads: an HTMLAdWebview that shows the ad's creative code (or the URL
 * of a "link" creative), adds a close control to interstitials, reports the first user touch, hands
 * touches to the app's forensics gesture and blocks navigations the page starts without a touch.
 */
@SuppressWarnings("deprecation")
public class RFMCreativeView extends HTMLAdWebview implements RFMTouchListener {

	private static final String LOG_TAG = "RFMCreativeView";

	/**
	 * Decides whether the constructor adds a close control, and whether a landing page counts as a
	 * banner or a browser display.
	 */
	protected final AdState.AdStateRO adStateRO;

	/**
	 * May be null; every use checks for null first.
	 */
	protected final RFMAdForensicsTouchGesture touchGesture;

	private RFMCreativeViewListener creativeViewListener;

	/** Set by the first user touch; navigations before it are blocked as auto redirects. */
	protected boolean userTouched = false;

	/**
	 * Set by addCloseControl; MRDCreativeView reads it to hide, show or remove the control.
	 */
	protected ImageButton closeButton;

	/** Set while a browser reported through onBrowserIntentDisplay is open. */
	private boolean browserIntentShown = false;

	public RFMCreativeView(Context context, AttributeSet attrs, RFMCreativeViewListener listener,
			AdState.AdStateRO adState, RFMAdForensicsTouchGesture touchGesture) {
		super(context, attrs, adState);
		this.adStateRO = adState;
		this.touchGesture = touchGesture;
		setCreativeViewListener(listener);

		// A subclass that replaces this client does so only after this constructor returns.
		setmHTMLAdWebViewClient(new RFMWebViewClient());

		// Registered so that the gesture calls back onGestureDetected.
		if (touchGesture != null) {
			touchGesture.setTouchListener(this);
		}
		// A null ad state or a non-interstitial ad gets no close control here.
		if (adState != null && adState.isAdInterstitial()) {
			addCloseControl();
		}
	}

	protected RFMCreativeViewListener getCreativeViewListener() {
		return creativeViewListener;
	}

	/** The listener also hears the load, full screen and landing page events of HTMLAdWebview. */
	protected void setCreativeViewListener(RFMCreativeViewListener listener) {
		creativeViewListener = listener;
		// The same object is also registered as the HTMLAdWebview listener.
		setmHTMLAdWebViewListener(listener);
	}

	/**
	 * Loads the creative: the URL of a "link" creative, else the creative code as HTML on baseUrl.
	 */
	@Override
	public void loadAdResponse(AdResponse adResponse, String baseUrl) {
		String creative = adResponse.getCreativeCode().toString();
		// The type is compared ignoring case; a link creative is loaded directly as a URL, and
		// baseUrl is not used for it.
		if (RFMConstants.RFM_AD_CONTENT_CODE_TYPE_LINK.equalsIgnoreCase(adResponse.getType())) {
			loadUrl(creative);
		} else {
			loadCreative(creative, baseUrl);
		}
	}

	protected void loadCreative(String html, String baseUrl) {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "adload", "Loading creative with base URL " + baseUrl);
		}
		// Relative URLs in the HTML resolve against baseUrl; no history URL is given.
		loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
	}

	/** Adds the close control at the top right; a click on it dismisses the interstitial. */
	protected void addCloseControl() {
		// Each call creates a new button, and closeButton is made to point to it.
		closeButton = new ImageButton(getContext());
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageDrawable(Drawables.CLOSE_INDICATOR.createDrawable(getContext()));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes through the overridable method, so in MRDCreativeView the click leads to
				// the MRAID close.
				closeInterstitial();
			}
		});

		RelativeLayout closeLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		closeLayout.addView(closeButton, closeParams);
		// The overlay sits at 0,0 and matches the parent, so the RelativeLayout rules place the
		// button at the top right of the ad.
		addView(closeLayout, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
	}

	protected void closeInterstitial() {
		if (RFMLog.canLogDebug()) {
			RFMLog.d(LOG_TAG, "userinteraction", "Interstitial close clicked");
		}
		if (creativeViewListener != null) {
			// Will-dismiss and dismissed are sent back to back; this method does not remove the
			// view itself.
			creativeViewListener.onInterstitialAdWillDismiss();
			creativeViewListener.onInterstitialAdDismissed();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch is recorded before the WebView handles it, so userTouched is already set when
		// the page reacts to it.
		handleTouch(event);
		return super.onTouchEvent(event);
	}

	/** Reports the first touch to the listener and hands every touch to the forensics gesture. */
	protected void handleTouch(MotionEvent event) {
		// Only the first touch calls onAdTouched; the flag is never reset.
		if (!userTouched) {
			userTouched = true;
			if (creativeViewListener != null) {
				creativeViewListener.onAdTouched();
			}
		}
		if (touchGesture != null) {
			touchGesture.onTouchEvent(event);
		}
	}

	/** Called by the forensics gesture when its sendData() runs. */
	@Override
	public void onGestureDetected() {
		if (creativeViewListener != null) {
			creativeViewListener.onGestureDetected();
		}
	}

	/**
	 * A navigation the page starts before any user touch is an auto redirect. RFM JS and about:
	 * requests are not navigations away from the ad.
	 */
	protected boolean isAutoRedirect(String url) {
		// Example: before any touch, a page-started navigation to another site returns true, while
		// about:blank or a URL containing RFM_JS_HOST returns false. After the first touch it
		// always returns false.
		return !userTouched && url != null && !URLUtil.isAboutUrl(url) && !url.contains(RFM_JS_HOST);
	}

	protected void onAutoRedirectBlocked(String url) {
		if (RFMLog.canLogInfo()) {
			RFMLog.i(LOG_TAG, "autoRedirectBlock", "Blocked navigation without user touch: " + url);
		}
		if (creativeViewListener != null) {
			creativeViewListener.onAutoRedirectBlocked(url);
		}
	}

	public void cleanUp() {
		// release() is the HTMLAdWebview teardown; subclasses add their own steps before calling
		// this.
		release();
	}

	/** A browser reported through onBrowserIntentDisplay reports its close through onBrowserIntentDismissed. */
	@Override
	protected void onBrowserDismissed() {
		// A browser not opened through openInBrowserActivity from a non-banner state gets the base
		// handling.
		if (!browserIntentShown) {
			super.onBrowserDismissed();
		} else {
			browserIntentShown = false;
			if (creativeViewListener != null) {
				creativeViewListener.onBrowserIntentDismissed();
			}
		}
	}

	/**
	 * Adds the auto redirect block to the HTMLAdWebview link handling. A landing page opened from a
	 * banner is reported by HTMLAdWebview as a full screen ad; from any other state (an
	 * interstitial or an expanded ad) it is reported here as a browser display.
	 */
	protected class RFMWebViewClient extends AdWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isAutoRedirect(url)) {
				onAutoRedirectBlocked(url);
				// True means the WebView does not load the blocked URL.
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		protected boolean openInBrowserActivity(String url) {
			// The flag is set before the browser opens, so onBrowserDismissed can tell which event
			// to send when it closes.
			browserIntentShown = !adStateRO.isAdInBannerView();
			boolean opened = super.openInBrowserActivity(url);
			// Only a non-banner state reports the browser display.
			if (browserIntentShown && creativeViewListener != null) {
				creativeViewListener.onBrowserIntentDisplay();
			}
			return opened;
		}
	}

	public interface RFMCreativeViewListener extends HTMLAdWebview.HTMLAdWebViewListener {
		public void onInterstitialAdWillDismiss();

		public void onInterstitialAdDismissed();

		public void onAdTouched();

		public void onBrowserIntentDisplay();

		public void onBrowserIntentDismissed();

		public void onGestureDetected();

		public void onAutoRedirectBlocked(String url);
	}
}
