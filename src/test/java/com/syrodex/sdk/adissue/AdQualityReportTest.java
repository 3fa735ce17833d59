/*
 * Drives the ad quality report end to end through a real RFMAdView under Robolectric. One helper
 * builds a view wired to the shared event recorder and to a status listener that logs each
 * report's start and completion. Another requests an ad, waits for a new creative, finishes its
 * page and waits for display. The tests trigger a report, either by the touch gesture's sendData
 * or by a navigation the page starts on its own, then read the stub server's request log to check
 * for exactly one report POST and its contents. Because events and status are instance fields,
 * each test's assertions see the history of every ad it loaded.
 */
package com.syrodex.sdk.adissue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.TestSupport;
import com.syrodex.sdk.ui.mediator.RFMAdForensicsTouchGesture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ad quality reports (job 15): the app's gesture sends what was collected for the ad. */
@RunWith(RobolectricTestRunner.class)
public class AdQualityReportTest {

    private final TestSupport.Events events = new TestSupport.Events();
    private final List<String> status = new ArrayList<String>();

    /**
     * Clears the recorded names first, so the wait on didDisplayAd only succeeds for this load and
     * not for an earlier ad; the child check compares against previous because the old creative
     * stays as child 0 until the new one replaces it, and without it the helper would return and
     * finish the old page.
     */
    private View loadAd(RFMAdView adView, View previous, String appId) throws Exception {
        events.names.clear();
        adView.requestRFMAd(TestSupport.request(appId));
        TestSupport.waitFor(() -> adView.getChildCount() > 0 && adView.getChildAt(0) != previous);
        WebView creative = (WebView) adView.getChildAt(0);
        // Robolectric's WebView loads nothing, so the page is finished by hand; display is only
        // reported after this call.
        shadowOf(creative).getWebViewClient().onPageFinished(creative, "about:blank");
        TestSupport.waitFor(() -> events.has("didDisplayAd"));
        return creative;
    }

    private RFMAdView adViewWithStatusListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RFMAdView adView = new RFMAdView(activity);
        adView.setRFMAdViewListener(events);
        activity.setContentView(adView, new ViewGroup.LayoutParams(320, 50));
        // The listener appends in call order, so a full report reads as two entries: started, then
        // completed with its success flag and server URL.
        adView.setRFMAdForensicsStatusListener(new RFMAdForensicsStatusListener() {
            public void rfmAdForensicsReportStarted() {
                status.add("started");
            }

            public void rfmAdForensicsReportCompleted(boolean isSuccess, String adForensicsServer) {
                status.add("completed " + isSuccess + " " + adForensicsServer);
            }
        });
        return adView;
    }

    @Test
    public void gestureSendsTheReportOnceARequestWasCollected() throws Exception {
        String server = TestSupport.server().baseUrl();
        RFMAdView adView = adViewWithStatusListener();
        // The touch handler always returns false; the test only uses the gesture's sendData to
        // trigger a report.
        RFMAdForensicsTouchGesture gesture = new RFMAdForensicsTouchGesture() {
            public boolean onTouchEvent(MotionEvent motionEvent) {
                return false;
            }
        };
        adView.setRFMAdForensicsTouchGesture(gesture);

        // The first ad's config turns reporting on after it was loaded: nothing collected, nothing sent
        View first = loadAd(adView, null, "forensics");
        gesture.sendData();
        // Idling the main looper runs any posted report work, so an empty status afterwards means
        // nothing was started, not that it had yet to run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status.isEmpty());

        // The second ad loads with reporting already on, so its request is collected and sendData
        // now posts it.
        loadAd(adView, first, "forensics");
        gesture.sendData();
        TestSupport.waitFor(() -> status.size() == 2);
        assertEquals(Arrays.asList("started", "completed true " + server + "forensics"), status);
        // Filters the request log to report POSTs; exactly one also shows that the first sendData
        // sent nothing later.
        List<String> posts = TestSupport.requests().stream()
                .filter(line -> line.startsWith("POST /forensics")).collect(Collectors.toList());
        assertEquals(1, posts.size());
        // The body holds the collected ad request URL, the config flag and a snapshot field
        // starting with the expected prefix.
        assertTrue(posts.get(0).contains("ad_request?app=forensics&pub=pub"));
        assertTrue(posts.get(0).contains("forensicsEnabled"));
        assertTrue(posts.get(0).contains("\"snapshot\":\"iVBOR"));
    }

    @Test
    public void blockedAutoRedirectSendsTheReport() throws Exception {
        String server = TestSupport.server().baseUrl();
        RFMAdView adView = adViewWithStatusListener();
        // Two loads in a row: the inner creative is passed as previous, so the outer call waits
        // for the second ad, whose config already has reporting on.
        WebView creative = (WebView) loadAd(adView, loadAd(adView, null, "forensics_ab"), "forensics_ab");

        // A navigation the page starts before any touch is blocked and reported
        assertTrue(shadowOf(creative).getWebViewClient().shouldOverrideUrlLoading(creative, server + "landing"));
        // A true return means the WebView was kept from navigating; the report runs
        // asynchronously, hence the wait for both status entries.
        TestSupport.waitFor(() -> status.size() == 2);
        assertEquals(Arrays.asList("started", "completed true " + server + "forensics"), status);
        List<String> posts = TestSupport.requests().stream()
                .filter(line -> line.startsWith("POST /forensics")).collect(Collectors.toList());
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).contains("AUTO_REPORTED_EVENT"));
    }
}
