/*
 * Drives BannerActivity through setup, then polls in 20 ms steps for at most 20 seconds. Each step
 * advances the main looper and sleeps so background work makes real progress. It also fires
 * onPageFinished once on each new WebView under the ad view that has content and a client. done()
 * ends the loop on a finishing listener event. Afterwards the events, the ad state and the view
 * tree are printed, and the Activity is destroyed, which runs rfmAdViewDestroy.
 */
package com.syrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syrodex.network.RFMUrlConnection;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs BannerActivity under Robolectric (the Android host here) until its banner is shown or has
 * failed, then prints the listener's events and what the ad view holds. Robolectric's WebView
 * renders nothing and reports nothing by itself, so the runner tells the creative's WebViewClient
 * that the page has finished, as a device's browser engine would. Started by example/run.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

    @Test
    public void run() throws Exception {
        // Robolectric's HttpURLConnection is the JDK's, which writes a POST body only with
        // doOutput set (Android's sets it itself); the SDK's test mode sets it.
        RFMUrlConnection.setTestMode();
        // A device has an ANDROID_ID (the SDK sends it as udid without Play services); Robolectric's
        // has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ActivityController<BannerActivity> controller = Robolectric.buildActivity(BannerActivity.class).setup();
        BannerActivity activity = controller.get();
        // Holds the WebView that already got onPageFinished. It is compared by identity, so a
        // fresh WebView gets its own call and the same one never gets two.
        WebView finished = null;
        long end = System.currentTimeMillis() + 20000;
        // Ends on a finishing event or after 20 seconds, whichever comes first; a timeout is not
        // an error, and the state is printed either way.
        while (!done(activity) && System.currentTimeMillis() < end) {
            // The main looper's clock moves only when told: keep it near real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            WebView webView = findWebView(activity.adView);
            // Waits until the WebView has been given a page and a WebViewClient; an earlier call
            // would report a finish for nothing loaded, or find no client.
            if (webView != null && webView != finished && holds(webView) != null && shadowOf(webView).getWebViewClient() != null) {
                finished = webView;
                ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
                // The reported URL is the base URL of loadDataWithBaseURL when there is one, else
                // the last loadUrl, else about:blank, so onPageFinished never gets null.
                String url = data != null && data.baseUrl != null ? data.baseUrl : shadowOf(webView).getLastLoadedUrl();
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url != null ? url : "about:blank");
            }
            // A real sleep lets executor threads doing network work run; idleFor only moves the
            // looper's clock.
            Thread.sleep(20);
        }

        System.out.println("[example] events: " + activity.events);
        System.out.println("[example] ad view state: " + activity.adView.getAdStateRO().getCurrentState()
                + ", shown: " + activity.adView.isShown());
        print(activity.adView, "  ");
        // Tearing down runs BannerActivity.onDestroy, which destroys the ad view.
        controller.pause().stop().destroy();
    }

    /**
     * Scans a snapshot array, so appends made during the scan cannot break the iteration. A
     * displayed, received or failed callback, or any event whose text contains Denied, counts as
     * finished.
     */
    private static boolean done(BannerActivity activity) {
        for (String event : activity.events.toArray(new String[0])) {
            if (event.startsWith("didDisplayAd") || event.startsWith("onAdReceived") || event.startsWith("onAdFailed")
                    || event.startsWith("didFailedToDisplayAd") || event.contains("Denied")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth-first in child order: returns the view itself when it is a WebView, else the
     * first WebView met, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page a WebView was given: its HTML, or its URL; null before any load. */
    private static String holds(WebView webView) {
        ShadowWebView shadow = shadowOf(webView);
        // Prefers loadDataWithBaseURL, then loadData, then loadUrl, regardless of which was called
        // last.
        if (shadow.getLastLoadDataWithBaseURL() != null) {
            return shadow.getLastLoadDataWithBaseURL().data;
        }
        return shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : shadow.getLastLoadedUrl();
    }

    /** Prints the view tree under the ad view, and the HTML each WebView was given. */
    private static void print(View view, String indent) {
        System.out.println("[example] " + indent + view.getClass().getName() + (view.getVisibility() == View.VISIBLE ? "" : " (not visible)"));
        // A WebView is itself a ViewGroup; testing for it first keeps its internal children out of
        // the print and shows its page instead.
        if (view instanceof WebView) {
            System.out.println("[example] " + indent + "  holds: " + holds((WebView) view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
