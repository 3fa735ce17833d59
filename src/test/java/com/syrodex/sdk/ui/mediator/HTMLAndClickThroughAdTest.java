package com.syrodex.sdk.ui.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** HTML ads (job 7) and click-through ads (job 8), requested through RFMAdView. */
@RunWith(RobolectricTestRunner.class)
public class HTMLAndClickThroughAdTest {

    private String server;
    private Activity activity;
    private TestSupport.Events events;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server().baseUrl();
        RFMUrlConnection.setTestMode();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** TestSupport.waitFor, letting the looper's clock run for the SDK's delayed posts. */
    private static void until(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    private RFMAdView load(String appId) throws Exception {
        events = new TestSupport.Events();
        RFMAdView adView = new RFMAdView(activity);
        adView.setRFMAdViewListener(events);
        activity.setContentView(adView, new ViewGroup.LayoutParams(320, 50));
        adView.requestRFMAd(TestSupport.request(appId));
        until(() -> adView.getChildCount() > 0);
        return adView;
    }

    private Intent nextBrowser() {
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
        until(() -> events.has("didDisplayAd") && TestSupport.requests().contains("GET /track/html"));

        assertTrue(client.shouldOverrideUrlLoading(webview, server + "landing"));
        assertEquals(server + "landing", nextBrowser().getStringExtra("cust_url"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISPLAYED"));
    }

    @Test
    public void clickThroughAdShowsTheCachedImageAndATapOpensItsClickUrl() throws Exception {
        load("clickthrough");
        until(() -> events.has("didDisplayAd"));
        assertTrue(TestSupport.requests().contains("GET /clickthrough.png"));

        // The second ad's image comes from the cache
        RFMAdView adView = load("clickthrough");
        until(() -> events.has("didDisplayAd"));
        assertFalse(TestSupport.requests().contains("GET /clickthrough.png"));
        ImageView image = (ImageView) adView.getChildAt(0);
        assertNotNull(image.getDrawable());

        image.performClick();
        assertEquals(server + "landing", nextBrowser().getStringExtra("cust_url"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_WILL_DISPLAY"));
        assertTrue(events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISPLAYED"));
        activity.sendBroadcast(new Intent("com.syrodex.sdk.rfmad.htmlbrowser.dismissed"));
        until(() -> events.has("onAdStateChangeEvent:FULL_SCREEN_AD_DISMISSED"));
    }
}
