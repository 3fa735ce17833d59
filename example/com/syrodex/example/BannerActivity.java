/*
 * Builds a full-screen FrameLayout holding one RFMAdView, attaches a listener that logs every ad
 * callback, and requests a banner in onCreate; onDestroy tears the ad view down. The events list
 * and the adView field are public, so a runner driving the Activity from outside can poll the
 * callbacks seen so far and inspect the view tree. event() is the single sink: each callback goes
 * to stdout and into events, in the order it arrived.
 */
package com.syrodex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syrodex.sdk.RFMAdRequest;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.RFMAdViewListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's part: one screen with a 320x50 banner from the ad server named by the system property
 * rfm.server (e.g. http://127.0.0.1:8080/). Each listener event is printed and kept in events.
 */
public class BannerActivity extends Activity {

    /**
     * Synchronized because the runner copies it with toArray while listener callbacks append to
     * it.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public RFMAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        adView = new RFMAdView(this);
        // The banner is sized in dp: at density 2.0 the view is 640x100 pixels, which matches the
        // 320x50 requested below.
        float density = getResources().getDisplayMetrics().density;
        layout.addView(adView, new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density)));
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The listener is set before requestRFMAd so that no early callback, such as
        // onAdRequested, is missed.
        adView.setRFMAdViewListener(new RFMAdViewListener() {
            @Override
            public void onAdRequested(RFMAdView view, String requestUrl, boolean inCache) {
                event("onAdRequested " + requestUrl + " inCache=" + inCache);
            }

            @Override
            public void onAdReceived(RFMAdView view) {
                event("onAdReceived");
            }

            @Override
            public void onAdFailed(RFMAdView view) {
                event("onAdFailed");
            }

            @Override
            public void onAdStateChangeEvent(RFMAdView view, RFMAdViewEvent event) {
                event("onAdStateChangeEvent " + event);
            }

            @Override
            public void onAdResized(RFMAdView view, int width, int height) {
                event("onAdResized " + width + "x" + height);
            }

            @Override
            public void didDisplayAd(RFMAdView view) {
                event("didDisplayAd");
            }

            @Override
            public void didFailedToDisplayAd(RFMAdView view, String error) {
                event("didFailedToDisplayAd " + error);
            }
        });

        RFMAdRequest request = new RFMAdRequest();
        // When the rfm.server property is not set, null is passed as the server.
        request.setRFMParams(System.getProperty("rfm.server"), "pub", "banner");
        request.setAdDimensionParams(320, 50);
        adView.requestRFMAd(request);
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before super.onDestroy, while the Activity is still alive.
        adView.rfmAdViewDestroy();
        super.onDestroy();
    }

    private void event(String text) {
        System.out.println("[example] " + text);
        events.add(text);
    }
}
