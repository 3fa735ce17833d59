/*
 * Tests interstitial close, the landing page flow and the JavaScript bridge of RFMCreativeView
 * through RFMAdView, and RFMJSSDKBridge on its own. show sets a known Android ID, builds an
 * RFMAdView that reports to the shared event recorder, requests the ad, finishes the creative's
 * page and waits for display. client returns the WebViewClient the tests call. The activity and
 * the recorder are built per test instance, and tearDown clears the SDK's ads after each test so
 * none carries over into the next.
 */
package com.syrodex.sdk.ui.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.syrodex.sdk.HTMLBrowserView;
import com.syrodex.sdk.RFMAdRequest;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.TestSupport;
import com.syrodex.util.RFMJSSDKBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Jobs 3, 9 and 14 through RFMAdView (interstitial close, landing page, JS bridge), and the bridge's rules. */
@RunWith(RobolectricTestRunner.class)
public class RFMCreativeViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TestSupport.Events events = new TestSupport.Events();
    private RFMAdView adView;

    /** Requests the app's ad and lets its page finish loading; returns the creative shown. */
    private RFMCreativeView show(RFMAdRequest request) {
        // The fixed Android ID is the value the device info test expects back in the page's
        // callback.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        // This constructor takes the listener directly instead of a later setRFMAdViewListener
        // call.
        adView = new RFMAdView(activity, events);
        activity.setContentView(adView);
        adView.requestRFMAd(request);
        TestSupport.waitFor(() -> adView.getChildCount() > 0);
        RFMCreativeView creative = (RFMCreativeView) adView.getChildAt(0);
        client(creative).onPageFinished(creative, "about:blank");
        TestSupport.waitFor(() -> events.has("didDisplayAd"));
        return creative;
    }

    @After
    public void tearDown() {
        RFMAdView.clearAds();
    }

    private static WebViewClient client(RFMCreativeView creative) {
        return shadowOf(creative).getWebViewClient();
    }

    @Test
    public void interstitialClosesThroughItsCloseControl() throws Exception {
        RFMAdRequest request = TestSupport.request("interstitial");
        request.setRFMAdAsInterstitial(true);
        RFMCreativeView creative = show(request);

        // The close control is the first child of the creative's first child.
        View close = ((ViewGroup) creative.getChildAt(0)).getChildAt(0);
        close.performClick();

        // The two interstitial dismiss events must be the last two recorded, in this order.
        assertEquals(Arrays.asList("onInterstitialAdWillDismiss", "onInterstitialAdDismissed"),
                events.names.subList(events.names.size() - 2, events.names.size()));
        // After close the view is back in its init state and holds no creative.
        assertTrue(adView.getAdStateRO().isAdInInit());
        assertEquals(0, adView.getChildCount());
    }

    @Test
    public void linkOpensTheLandingPageOnlyAfterATouchAndItsCloseIsReported() throws Exception {
        RFMCreativeView creative = show(TestSupport.request("banner"));
        String landing = TestSupport.server().baseUrl() + "landing";

        // without a touch the page's navigation is an auto redirect: blocked, nothing opens
        assertTrue(client(creative).shouldOverrideUrlLoading(creative, landing));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // ACTION_DOWN on the creative is what makes the next navigation count as started by the
        // user.
        creative.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(client(creative).shouldOverrideUrlLoading(creative, landing));
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(HTMLBrowserView.class.getName(), browser.getComponent().getClassName());
        assertEquals(landing, browser.getStringExtra("cust_url"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISPLAYED"));

        Activity page = Robolectric.buildActivity(HTMLBrowserView.class, browser).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        // The browser's close control is found by its content description.
        page.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        TestSupport.waitFor(() -> events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISMISSED"));

        assertTrue(page.isFinishing());
        // The last four events show the full-screen pair, then the dismiss pair, in that order,
        // and the view ends in its banner state.
        assertEquals(Arrays.asList("onAdStateChangeEvent:FULL_SCREEN_AD_WILL_DISPLAY",
                "onAdStateChangeEvent:FULL_SCREEN_AD_DISPLAYED",
                "onAdStateChangeEvent:FULL_SCREEN_AD_WILL_DISMISS",
                "onAdStateChangeEvent:FULL_SCREEN_AD_DISMISSED"),
                events.names.subList(events.names.size() - 4, events.names.size()));
        assertTrue(adView.getAdStateRO().isAdInBannerView());
    }

    @Test
    public void pageAskingForDeviceInfoGetsTheDeviceIdBack() throws Exception {
        RFMCreativeView creative = show(TestSupport.request("banner"));

        // A request to the host built from RFM_JS_HOST goes to the bridge: the response body is
        // empty, and the device info comes back as a script instead.
        WebResourceResponse answer = client(creative).shouldInterceptRequest(creative,
                "http://" + HTMLAdWebview.RFM_JS_HOST + ".com/getDeviceInfo?callback=onInfo");
        assertEquals(-1, answer.getData().read());

        // String.valueOf turns a null last URL, before any script is loaded, into a string the
        // startsWith check can read.
        TestSupport.waitFor(() -> String.valueOf(shadowOf(creative).getLastLoadedUrl()).startsWith("javascript:onInfo("));
        assertTrue(shadowOf(creative).getLastLoadedUrl().contains("\"DeviceId\":\"device-42\""));
    }

    @Test
    public void bridgeReadsCommandAndParametersFromTheUrl() {
        final HashMap<String, String> got = new HashMap<String, String>();
        // The handler records every parsed parameter and reports success.
        RFMJSSDKBridge bridge = new RFMJSSDKBridge(params -> {
            got.putAll(params);
            return true;
        });

        // Only getDeviceInfo is accepted: another command or an empty path returns false and never
        // reaches the handler.
        assertFalse(bridge.processRFMJSRequest("http://rfm_js.example/getCookies?callback=x"));
        assertFalse(bridge.processRFMJSRequest("http://rfm_js.example/?callback=x"));
        assertTrue(got.isEmpty());
        // Before any request has given a callback, an empty name builds no script.
        assertNull(bridge.getDeviceInfoScript(new HashMap<String, String>(), ""));

        // A path segment before the command is accepted, and parameter values are URL-decoded, so
        // a%20b becomes a b.
        assertTrue(bridge.processRFMJSRequest("http://rfm_js.example/v1/getDeviceInfo?callback=cb&tag=a%20b"));
        assertEquals("cb", got.get("callback"));
        assertEquals("a b", got.get("tag"));

        HashMap<String, String> info = new HashMap<String, String>();
        info.put("DeviceId", "d1");
        // An empty name falls back to the callback of the last request; a given name is used
        // instead, and null info is written as an empty object.
        assertEquals("javascript:cb({\"DeviceId\":\"d1\"});", bridge.getDeviceInfoScript(info, ""));
        assertEquals("javascript:other({});", bridge.getDeviceInfoScript(null, "other"));
    }
}
