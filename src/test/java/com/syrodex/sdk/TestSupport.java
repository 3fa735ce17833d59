/*
 * Test helpers around one stub ad server per test run: server() and request() reset a window over
 * its request lines, waitFor drives Robolectric's main looper until a condition holds, and Events
 * and mediatorListener record callback names for assertions.
 */
package com.syrodex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.ui.mediator.RFMBaseMediator;

import com.syrodex.stub.StubAdServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the job tests share: the stub ad server, a wait on the main looper and a listener that records. */
public final class TestSupport {

    private static StubAdServer server;
    /**
     * Count of stub request lines already seen; static, shared by all tests in the run.
     */
    private static int seen;

    private TestSupport() {
    }

    /**
     * One stub ad server for the test run, serving stubs/adserver/ads; requests() starts anew.
     * The JDK's HttpURLConnection posts only with output enabled (the SDK's test mode), and a
     * device has an ANDROID_ID where Robolectric has none.
     */
    public static synchronized StubAdServer server() throws Exception {
        RFMUrlConnection.setTestMode();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device-id");
        // Started once and kept for the run; later calls only reset the window.
        if (server == null) {
            server = new StubAdServer(new File("stubs/adserver/ads"));
            server.start(0);
        }
        // Every call, request() included, moves the window, so requests() shows only lines from
        // then on.
        seen = server.requests().size();
        return server;
    }

    /** The stub's request lines since the last call of server(). */
    public static List<String> requests() {
        List<String> all = server.requests();
        // From seen to the current end, so lines added after this call keep appearing in later
        // calls.
        return all.subList(seen, all.size());
    }

    public static RFMAdRequest request(String appId) throws Exception {
        RFMAdRequest request = new RFMAdRequest();
        // Calls server(), so building a request also resets requests(); tests that count across
        // several requests build them all first.
        request.setRFMParams(server().baseUrl(), "pub", appId);
        return request;
    }

    /** Runs the main looper, its clock moving, until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall time; the looper clock moves by less, 10 ms per round.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // Moving the looper clock lets delayed tasks such as timeouts fire, as well as queued
            // ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The flag is restored and the wait goes on; only the deadline ends it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The ads of an ad server's reply, as the SDK reads them. */
    public static List<AdResponse> ads(String json) {
        return AdResponse.parseAdResponses(json);
    }

    /** A mediator listener that records the name of each callback it hears. */
    public static RFMBaseMediator.RFMMediatorListener mediatorListener(List<String> heard) {
        return (RFMBaseMediator.RFMMediatorListener) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
                new Class<?>[] {RFMBaseMediator.RFMMediatorListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                });
    }

    /** Records the name of each callback, state events as "onAdStateChangeEvent:EVENT". */
    public static class Events implements RFMInterstitialAdViewListener {
        /**
         * A synchronized list, since tests read it while callbacks add to it.
         */
        public final List<String> names = Collections.synchronizedList(new ArrayList<String>());

        public boolean has(String name) {
            // Matches an exact name, so "onAdFailed" does not match "didFailedToDisplayAd".
            return names.contains(name);
        }

        @Override
        public void onAdRequested(RFMAdView view, String url, boolean inCache) {
            names.add("onAdRequested");
        }

        @Override
        public void onAdReceived(RFMAdView view) {
            names.add("onAdReceived");
        }

        @Override
        public void onAdFailed(RFMAdView view) {
            names.add("onAdFailed");
        }

        @Override
        public void onAdStateChangeEvent(RFMAdView view, RFMAdViewEvent event) {
            names.add("onAdStateChangeEvent:" + event);
        }

        @Override
        public void onAdResized(RFMAdView view, int width, int height) {
            names.add("onAdResized");
        }

        @Override
        public void didDisplayAd(RFMAdView view) {
            names.add("didDisplayAd");
        }

        @Override
        public void didFailedToDisplayAd(RFMAdView view, String error) {
            names.add("didFailedToDisplayAd");
        }

        @Override
        public void onInterstitialAdWillDismiss(RFMAdView view) {
            names.add("onInterstitialAdWillDismiss");
        }

        @Override
        public void onInterstitialAdDismissed(RFMAdView view) {
            names.add("onInterstitialAdDismissed");
        }
    }
}
