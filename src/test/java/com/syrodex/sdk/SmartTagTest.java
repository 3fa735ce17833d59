/*
 * Requests smart tag ads on a fresh RFMAdView each time and checks three outcomes: the tag page is
 * fetched and its creative shown in an MRDCreativeView, a failing status or tag url fails exactly
 * once, and destroying the view while the tag loads leaves it empty and untracked.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syrodex.sdk.ui.mediator.MRDCreativeView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Smart tag ads (job 13), requested through RFMAdView. */
@RunWith(RobolectricTestRunner.class)
public class SmartTagTest {

    private Activity activity;
    private TestSupport.Events events;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RFMAdView request(String appId) throws Exception {
        // A new Events per request, so each loop round starts with no names.
        events = new TestSupport.Events();
        RFMAdView adView = new RFMAdView(activity);
        adView.setRFMAdViewListener(events);
        // The new view replaces any earlier one as the activity's content.
        activity.setContentView(adView, new ViewGroup.LayoutParams(320, 50));
        adView.requestRFMAd(TestSupport.request(appId));
        return adView;
    }

    @Test
    public void smartTagLoadsTheCreativeItsTagReturnsAsMraid() throws Exception {
        RFMAdView adView = request("smarttag");
        TestSupport.waitFor(() -> adView.getChildCount() > 0);
        // The creative comes from a second fetch, of the tag page, besides the ad request.
        assertTrue(TestSupport.requests().contains("GET /smarttag_tag.html"));
        WebView creative = (WebView) adView.getChildAt(0);
        assertTrue(creative instanceof MRDCreativeView);
        assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains("Smart tag ad"));
        // The display callback waits for this simulated page end.
        shadowOf(creative).getWebViewClient().onPageFinished(creative, "about:blank");
        TestSupport.waitFor(() -> events.has("didDisplayAd"));
    }

    @Test
    public void failstatusReplyAndFailingTagUrlEndInOnAdFailed() throws Exception {
        for (String appId : new String[] {"smarttag_failstatus", "smarttag_badurl"}) {
            RFMAdView adView = request(appId);
            TestSupport.waitFor(() -> events.has("onAdFailed"));
            assertEquals(0, adView.getChildCount());
            // The request's response timeout, past it, reports no second failure
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals(1, Collections.frequency(events.names, "onAdFailed"));
        }
    }

    @Test
    public void viewDestroyedWhileItsTagLoadsGetsNoAd() throws Exception {
        // Background work runs at once, its reply queued on the main looper, so the test can act in between
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RFMAdView adView = request("smarttag_destroy");
        // One main-looper task at a time until the tag fetch is seen, so its reply is not yet
        // handled.
        while (!TestSupport.requests().contains("GET /smarttag_tag.html")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        adView.rfmAdViewDestroy();
        // Past the 30000 ms response timeout, nothing more arrives for the destroyed view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, adView.getChildCount());
        assertTrue(adView.getAdStateRO().isAdInInit());
        // The view ends back in its init state, with no display, failure or tracking call.
        assertEquals(Collections.singletonList("onAdRequested"), events.names);
        assertFalse(TestSupport.requests().toString().contains("/track/"));
    }
}
