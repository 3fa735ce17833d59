/*
 * Drives RFMAdView end to end against the stub ad server: each test builds requests with
 * TestSupport, starts them on a 320x50 view inside a Robolectric activity, and waits on the main
 * looper for listener callbacks, stub request lines or child views. The Events subclass records
 * callback names and also keeps every url onAdRequested reports, which for a denied request is the
 * denial message. The helpers read what the stub saw: its request lines, the params of the last ad
 * POST and how many ad POSTs an app id made.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Banner, waterfall, interstitial, cached, FastLane, custom mediation and lifecycle jobs through RFMAdView. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    private Activity activity;
    private RFMAdView adView;
    private final List<String> urls = new ArrayList<String>();
    private final TestSupport.Events events = new TestSupport.Events() {
        @Override
        public void onAdRequested(RFMAdView view, String url, boolean inCache) {
            super.onAdRequested(view, url, inCache);
            urls.add(url);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Starts or reuses the stub and moves the requests() window past earlier tests' lines.
        TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adView = new RFMAdView(activity);
        adView.setRFMAdViewListener(events);
        activity.setContentView(adView, new ViewGroup.LayoutParams(320, 50));
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so ads left by one test do not reach the next.
        RFMAdView.clearAds();
    }

    private static void untilRequested(String... lines) {
        // Passes once every given line is among the stub's lines since the last server() call, in
        // any order.
        TestSupport.waitFor(() -> TestSupport.requests().containsAll(Arrays.asList(lines)));
    }

    /** The form parameters of the last ad request the stub server received. */
    private static Map<String, String> sentParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Each ad POST resets the map, so the params returned are those of the last one; 17 is the
        // length of "POST /ad_request ", leaving just the form body.
        for (String line : TestSupport.requests()) {
            if (line.startsWith("POST /ad_request ")) {
                params.clear();
                for (String pair : line.substring(17).split("&")) {
                    // Values are kept as sent, not url-decoded; a pair with no '=' maps to "".
                    String[] kv = pair.split("=", 2);
                    params.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        }
        return params;
    }

    private static long adRequestsFor(String appId) {
        // The trailing '&' makes "banner" match only app=banner, not an app id that merely starts
        // with it.
        return TestSupport.requests().stream().filter(l -> l.startsWith("POST /ad_request app=" + appId + "&")).count();
    }

    /** Waits for the creative's web view and tells it its page has finished loading. */
    private WebView finishCreative() {
        TestSupport.waitFor(() -> adView.getChildCount() > 0 && adView.getChildAt(0) instanceof WebView);
        WebView creative = (WebView) adView.getChildAt(0);
        // Calls the client's onPageFinished by hand, as if the creative page had loaded, so the
        // SDK can go on to display it.
        shadowOf(creative).getWebViewClient().onPageFinished(creative, "about:blank");
        return creative;
    }

    @Test
    public void bannerRequestSendsItsParamsAndShowsTheCreative() throws Exception {
        String server = TestSupport.server().baseUrl();
        RFMAdRequest request = TestSupport.request("banner");
        request.setAdDimensionParams(320, 50);
        HashMap<String, String> targeting = new HashMap<String, String>(Collections.singletonMap("age", "30"));
        request.setTargetingParams(targeting);
        request.setTargetingParams(targeting); // the same map again keeps its entries
        request.setRFMAdMode("test");
        request.setRFMTestAdId("42");
        Location location = new Location("gps");
        location.setLatitude(37.5);
        location.setLongitude(-122.25);
        request.setLocation(location);
        request.enableCustomMediations("partner");
        assertTrue(adView.requestRFMAd(request));

        WebView creative = finishCreative();
        assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains("Banner ad"));
        untilRequested("GET /track/banner");
        // Only two callbacks: no onAdReceived is reported for an ad shown straight away.
        assertEquals(Arrays.asList("onAdRequested", "didDisplayAd"), events.names);
        assertTrue(urls.get(0).startsWith(server + "ad_request?app=banner&pub=pub&"));
        Map<String, String> sent = sentParams();
        // The density goes out as String.valueOf of the float, such as "2.0".
        String density = String.valueOf(activity.getResources().getDisplayMetrics().density);
        String[] expected = {"app", "banner", "pub", "pub", "sze", "320x50", "dpr", density, "udid", "test-device-id",
                "age", "30", "m", "test", "adid", "42", "lat", "37.5", "lng", "-122.25", "mp", "partner"};
        for (int i = 0; i < expected.length; i += 2) {
            // The key is the assertion message, so a failure names the param.
            assertEquals(expected[i], expected[i + 1], sent.get(expected[i]));
        }
        // Banners send no TYP; the interstitial test expects "2".
        assertFalse(sent.containsKey("TYP"));
        // With no ad expanded, BACK goes on to the activity
        assertFalse(adView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void serverErrorOrAnAdInErrorFailsTheRequestOnce() throws Exception {
        // An app the stub does not know and an ad the stub returns in error must end the same way.
        for (String appId : new String[] {"no_such_app", "ad_error"}) {
            events.names.clear();
            adView.requestRFMAd(TestSupport.request(appId));
            TestSupport.waitFor(() -> events.has("onAdFailed"));
            // 31 s passes the 30000 ms default response timeout, so a late second onAdFailed would
            // be caught.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals(Arrays.asList("onAdRequested", "onAdFailed"), events.names);
        }
    }

    @Test
    public void bannerRequestIsDeniedWithoutIdsNetworkOrWhileBusy() throws Exception {
        RFMAdRequest noApp = TestSupport.request(null);
        assertFalse(adView.requestRFMAd(noApp));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the ConnectivityManager reports goes down, so the SDK sees none available.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertFalse(adView.requestRFMAd(TestSupport.request("banner")));
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.CONNECTED);
        }
        assertTrue(adView.requestRFMAd(TestSupport.request("banner")));
        // The first request is still pending, so this one is turned down as busy.
        assertFalse(adView.requestRFMAd(TestSupport.request("banner")));
        // Denials reach onAdRequested with the reason where the url would be; index 2 is the
        // accepted request's real url.
        assertEquals(Arrays.asList("Ad Request Denied: Set ServerName, Pub Id and App Id for RFM Ads",
                "Ad Request Denied:Network not available", urls.get(2), "Ad Request Denied: Ad View is busy, "), urls);
        // One callback per call, denied or not.
        assertEquals(4, events.names.size());
    }

    @Test
    public void waterfallMovesPastFailingAndTimedOutAdsAndFailsWhenAllFail() throws Exception {
        adView.requestRFMAd(TestSupport.request("waterfall"));
        finishCreative();
        // The first ad hits its fail tracker, the second its display tracker.
        untilRequested("GET /track/waterfall/1/fail", "GET /track/waterfall/2");
        assertTrue(events.has("didDisplayAd"));
        assertFalse(TestSupport.requests().contains("GET /track/waterfall/2/fail"));

        // The first ad never finishes loading: after its timeout the second one shows
        adView.requestRFMAd(TestSupport.request("waterfall_timeout"));
        // waitFor moves the looper clock, which is what lets the first ad's timeout fire.
        TestSupport.waitFor(() -> adView.getChildAt(0) instanceof TextView);
        untilRequested("GET /track/timeout/1/fail", "GET /track/timeout/2");
        assertFalse(TestSupport.requests().contains("GET /track/timeout/2/fail"));

        // The response's responseTimeout ends the whole request before the ad's own timeout
        events.names.clear();
        adView.requestRFMAd(TestSupport.request("waterfall_responsetimeout"));
        TestSupport.waitFor(() -> events.has("onAdFailed"));

        events.names.clear();
        adView.requestRFMAd(TestSupport.request("waterfall_allfail"));
        TestSupport.waitFor(() -> events.has("onAdFailed"));
        untilRequested("GET /track/allfail/1/fail", "GET /track/allfail/2/fail");
        // However many ads fail, the listener hears a single onAdFailed.
        assertEquals(Arrays.asList("onAdRequested", "onAdFailed"), events.names);
    }

    @Test
    public void interstitialRequestSendsTypeAndFullScreenSize() throws Exception {
        RFMAdRequest request = TestSupport.request("interstitial");
        request.setRFMAdAsInterstitial(true);
        adView.requestRFMAd(request);
        // Waiting for exactly one POST makes sure sentParams reads this request's params.
        TestSupport.waitFor(() -> adRequestsFor("interstitial") == 1);
        assertEquals("2", sentParams().get("TYP"));
        assertEquals("1", sentParams().get("igsz"));
    }

    @Test
    public void cachedAdIsReceivedThenShownOnShowCachedAd() throws Exception {
        assertTrue(adView.requestCachedRFMAd(TestSupport.request("banner")));
        TestSupport.waitFor(() -> events.has("onAdReceived"));
        // Received but not shown: the view has no child until showCachedAd.
        assertEquals(0, adView.getChildCount());
        assertTrue(adView.isAdAvailableToDisplay());
        assertTrue(adView.showCachedAd());
        finishCreative();
        TestSupport.waitFor(() -> events.has("didDisplayAd"));
        assertEquals(Arrays.asList("onAdRequested", "onAdReceived", "didDisplayAd"), events.names);
        untilRequested("GET /track/banner");

        // A custom mediation adapter's cached ad is shown the same way
        events.names.clear();
        adView.requestCachedRFMAd(TestSupport.request("mediation"));
        TestSupport.waitFor(() -> events.has("onAdReceived"));
        adView.showCachedAd();
        TestSupport.waitFor(() -> events.has("didDisplayAd"));

        adView.requestRFMAd(TestSupport.request("banner"));
        // Once a plain request is under way, showCachedAd throws RFMException instead of returning
        // false.
        assertThrows(RFMException.class, adView::showCachedAd);
    }

    @Test
    public void cachedWaterfallMovesPastAFailingAdOnShowCachedAd() throws Exception {
        adView.requestCachedRFMAd(TestSupport.request("waterfall"));
        TestSupport.waitFor(() -> events.has("onAdReceived"));
        adView.showCachedAd();
        finishCreative();
        untilRequested("GET /track/waterfall/1/fail", "GET /track/waterfall/2");
        // The failing ad is passed over silently: no onAdFailed appears between received and
        // displayed.
        assertEquals(Arrays.asList("onAdRequested", "onAdReceived", "didDisplayAd"), events.names);
    }

    @Test
    public void fastLanePreFetchIsServedOnceToTheNextViewRequest() throws Exception {
        RFMAdRequest prefetch = TestSupport.request("fastlane");
        // All three are built before the prefetch, since request() resets the requests() window
        // and the POST counts below must span it.
        RFMAdRequest first = TestSupport.request("fastlane");
        RFMAdRequest second = TestSupport.request("fastlane");
        List<Map<String, String>> received = new ArrayList<Map<String, String>>();
        new RFMFastLane(activity.getApplicationContext()).preFetchAd(prefetch, new RFMFastLane.RFMFastLaneAdListener() {
            @Override
            public void onAdReceived(Map<String, String> adDetails) {
                received.add(adDetails);
            }

            @Override
            public void onAdFailed(String error) {
                received.add(Collections.singletonMap("failed", error));
            }
        });
        TestSupport.waitFor(() -> !received.isEmpty());
        // The prefetch listener gets the FastLane key and value as its ad details.
        assertEquals(Collections.singletonMap("rfm_fl", "fl_1234"), received.get(0));

        adView.requestRFMAd(first);
        WebView creative = finishCreative();
        assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains("FastLane ad"));
        TestSupport.waitFor(() -> events.has("didDisplayAd"));
        // One ad POST for the app across the prefetch and the first view request, which shows the
        // FastLane ad.
        assertEquals(1, adRequestsFor("fastlane"));

        adView.requestRFMAd(second);
        // The prefetched ad serves one request only: the second view request goes to the server.
        TestSupport.waitFor(() -> adRequestsFor("fastlane") == 2);
    }

    @Test
    public void customMediationSkipsAWrongAdapterTypeAndShowsTheAdaptersView() throws Exception {
        RFMAdRequest request = TestSupport.request("mediation_wrongtype");
        request.setAdDimensionParams(320, 50);
        adView.requestRFMAd(request);
        // The first ad's adapter is of the wrong type, so its fail tracker is hit and the
        // waterfall goes on to the second ad.
        untilRequested("GET /track/wrongtype/fail", "GET /track/wrongtype/2");
        // The skipped ad reports no failure to the listener.
        assertEquals(Arrays.asList("onAdRequested", "didDisplayAd"), events.names);
        assertTrue(adView.getChildAt(0) instanceof TextView);
        // The adapter gets the ad's ext as raw JSON and the width from setAdDimensionParams as a
        // float string, 320 becoming "320.0".
        assertEquals("{\"slot\":\"top\"}", TestCustomBanner.lastParams.get("ext"));
        assertEquals("320.0", TestCustomBanner.lastParams.get("width"));
    }

    @Test
    public void destroyAndClearAdsCancelAPendingRequest() throws Exception {
        // Each round uses one way of cancelling, with the same checks.
        for (Runnable cancel : new Runnable[] {adView::rfmAdViewDestroy, RFMAdView::clearAds}) {
            events.names.clear();
            adView.requestRFMAd(TestSupport.request("banner"));
            long end = System.currentTimeMillis() + 10000;
            // Plain sleeping, not waitFor, so the main looper does not run while the stub answers.
            while (adRequestsFor("banner") == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // The server's reply now waits on the main looper; the next request gets its own ad
            cancel.run();
            adView.requestRFMAd(TestSupport.request("mediation"));
            TestSupport.waitFor(() -> events.has("didDisplayAd"));
            // About 300 ms of looper and wall time, giving a reply the cancel should have dropped
            // its chance to show the banner.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            assertTrue(adView.getChildAt(0) instanceof TextView);
            // Two requests, one display: the cancelled banner never displays.
            assertEquals(Arrays.asList("onAdRequested", "onAdRequested", "didDisplayAd"), events.names);
        }
    }

    @Test
    public void readyAdShowsWhenTheViewBecomesVisible() throws Exception {
        // While invisible the view holds a received ad instead of showing it.
        adView.setVisibility(View.INVISIBLE);
        adView.requestRFMAd(TestSupport.request("mediation"));
        TestSupport.waitFor(() -> events.has("onAdReceived"));
        assertTrue(adView.isAdAvailableToDisplay());
        adView.setVisibility(View.VISIBLE);
        // Setting VISIBLE shows the ad at once: the display callback is there without any looper
        // wait.
        assertEquals(Arrays.asList("onAdRequested", "onAdReceived", "didDisplayAd"), events.names);
        untilRequested("GET /track/mediation");
    }
}
