/*
 * A custom banner that loads synchronously: requestAd stores the params in a static field, builds
 * a TextView showing them and reports it loaded before returning, and display makes it visible.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syrodex.sdk.ui.mediator.RFMCustomBanner;
import com.syrodex.sdk.ui.mediator.RFMCustomBannerListener;

import java.util.Map;

/** An app's custom mediation adapter, named by the stub's "mp" ads: it shows its params as text. */
public class TestCustomBanner implements RFMCustomBanner {

    /** The params of the last request, as the mediator handed them on. */
    public static Map<String, String> lastParams;

    private TextView view;

    @Override
    public void requestAd(Context context, Map<String, String> params, RFMCustomBannerListener listener) {
        // Static, so each request overwrites it and the last one in a test wins.
        lastParams = params;
        view = new TextView(context);
        view.setText(String.valueOf(params));
        listener.onAdLoaded(view);
    }

    @Override
    public void reset() {
        view = null;
    }

    @Override
    public boolean display() {
        view.setVisibility(View.VISIBLE);
        return true;
    }
}
