/*
 * Exercises HTML and click-through creatives loaded through RFMAdView from the stub ad server.
 * load builds a fresh view and event recorder on the shared activity and waits only until a
 * creative is attached, so each test then drives the page or the image itself. nextBrowser takes
 * the next activity the shared activity started and checks that it is the SDK's in-app browser.
 * The HTML test covers display tracking, link handling and the page's JavaScript dialogs; the
 * click-through test covers image caching across two loads and the full-screen state events of a
 * tap.
 */
package com.syrodex.sdk.ui.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** HTML ads (job 7) and click-through ads (job 8), requested through RFMAdView. */
@RunWith(RobolectricTestRunner.class)
public class HTMLAndClickThroughAdTest {

    private String server;
    private Activity activity;
    private TestSupport.Events events;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server().baseUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RFMAdView load(String appId) throws Exception {
        // A new Events object per load replaces the field, so has() sees only the latest ad's
        // events; the second click-through load relies on this to wait for its own display.
        events = new TestSupport.Events();
        RFMAdView adView = new RFMAdView(activity);
        adView.setRFMAdViewListener(events);
        activity.setContentView(adView, new ViewGroup.LayoutParams(320, 50));
        adView.requestRFMAd(TestSupport.request(appId));
        // Waits for attachment only; display has not been reported yet at this point.
        TestSupport.waitFor(() -> adView.getChildCount() > 0);
        return adView;
    }

    private Intent nextBrowser() {
        // getNextStartedActivity consumes the intent, so each call sees the next launch; with no
        // launch it returns null and getComponent throws.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.syrodex.sdk.HTMLBrowserView", browser.getComponent().getClassName());
        return browser;
    }

    @Test
    public void htmlAdShowsInItsWebviewAndOpensLinksInTheBrowser() throws Exception {
        RFMAdView adView = load("html");
        HTMLAdWebview webview = (HTMLAdWebview) adView.getChildAt(0);
        assertTrue(shadowOf(webview).getLastLoadDataWithBaseURL().data.contains("HTML ad"));
        WebViewClient client = shadowOf(webview).getWebViewClient();
        client.onPageFinished(webview, "about:blank");
        // Both conditions are polled because the tracking pixel is fetched asynchronously after
        // the page finishes.
        TestSupport.waitFor(() -> events.has("didDisplayAd") && TestSupport.requests().contains("GET /track/html"));

        // A true return means the link was kept out of the ad's WebView and opened in the browser
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webview, server + "landing"));
        assertEquals(server + "landing", nextBrowser().getStringExtra("cust_url"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISPLAYED"));

        // The page's alert is answered, so its script goes on, and its location request is refused
        WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
        List<String> answers = new ArrayList<String>();
        // The callbacks record what the chrome client answers, so the list order shows the alert
        // was confirmed and the location prompt then answered with allow false.
        assertTrue(chrome.onJsAlert(webview, server, "hi", new JsResult(result -> answers.add("confirmed"))));
        chrome.onGeolocationPermissionsShowPrompt(server, (origin, allow, retain) -> answers.add("location " + allow));
        assertEquals(Arrays.asList("confirmed", "location false"), answers);
    }

    @Test
    public void clickThroughAdShowsTheCachedImageAndATapOpensItsClickUrl() throws Exception {
        load("clickthrough");
        TestSupport.waitFor(() -> events.has("didDisplayAd"));
        assertTrue(TestSupport.requests().contains("GET /clickthrough.png"));

        // The second ad's image comes from the cache
        RFMAdView adView = load("clickthrough");
        TestSupport.waitFor(() -> events.has("didDisplayAd"));
        // The image fetch being absent after the second load is what shows its image came from the
        // cache.
        assertFalse(TestSupport.requests().contains("GET /clickthrough.png"));
        ImageView image = (ImageView) adView.getChildAt(0);
        assertNotNull(image.getDrawable());

        // A tap on the image starts the browser with the click URL and reports the full-screen
        // pair.
        image.performClick();
        assertEquals(server + "landing", nextBrowser().getStringExtra("cust_url"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_WILL_DISPLAY"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISPLAYED"));
        // The browser's dismissed broadcast ends the full-screen state; the dismissal event
        // arrives asynchronously, hence the wait.
        activity.sendBroadcast(new Intent("com.syrodex.sdk.rfmad.htmlbrowser.dismissed"));
        TestSupport.waitFor(() -> events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISMISSED"));
    }
}
