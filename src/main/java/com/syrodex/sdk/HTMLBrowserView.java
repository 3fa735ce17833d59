/*
 * onCreate reads the URL extra and builds a vertical layout: the WebView fills the space above a
 * row of four equal-width buttons. It then loads the URL. The buttons drive WebView history and
 * reload, and Close calls finish. finish is overridden so that every finish, including the default
 * back press, is followed by the dismissal broadcast. onDestroy destroys the WebView.
 */
package com.syrodex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.syrodex.util.RFMLog;
import com.syrodex.util.image.Drawables;

/**
 * The in-app landing page browser. Opens the URL given as extra "cust_url", follows links inside
 * itself and has back, forward, reload and close controls. When it finishes it broadcasts
 * "com.syrodex.sdk.rfmad.htmlbrowser.dismissed" so the ad that opened it can report the dismissal.
 */
public class HTMLBrowserView extends Activity {

	private static final String LOG_TAG = "HTMLBrowserView";

	private static final String EXTRA_URL = "cust_url";

	/**
	 * The same action string CachedViewMediator registers its dismissal receiver for; the two must
	 * change together.
	 */
	private static final String ACTION_DISMISSED = "com.syrodex.sdk.rfmad.htmlbrowser.dismissed";

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String url = getIntent().getStringExtra(EXTRA_URL);
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "browser", "Opening landing page " + url);
		}

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a plain WebViewClient, links open inside this WebView instead of being handed to
		// another app.
		webView.setWebViewClient(new WebViewClient());

		LinearLayout controls = new LinearLayout(this);
		controls.setOrientation(LinearLayout.HORIZONTAL);
		addControl(controls, Drawables.BROWSER_BACK, "Back", new View.OnClickListener() {
			public void onClick(View v) {
				webView.goBack();
			}
		});
		addControl(controls, Drawables.BROWSER_FORWARD, "Forward", new View.OnClickListener() {
			public void onClick(View v) {
				webView.goForward();
			}
		});
		addControl(controls, Drawables.BROWSER_RELOAD, "Reload", new View.OnClickListener() {
			public void onClick(View v) {
				webView.reload();
			}
		});
		addControl(controls, Drawables.BROWSER_CLOSE, "Close", new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 with weight 1 lets the WebView take all the height left after the controls
		// row.
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		layout.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		// A null URL still shows the browser, empty, with its controls.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	private void addControl(LinearLayout controls, Drawables image, String name, View.OnClickListener action) {
		ImageButton button = new ImageButton(this);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageDrawable(image.createDrawable(this));
		button.setContentDescription(name);
		button.setOnClickListener(action);
		// Width 0 and weight 1 on each button split the row evenly, a quarter for each of the four
		// controls.
		controls.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
	}

	@Override
	public void finish() {
		// The broadcast goes out after super.finish. An Activity destroyed without finish, for
		// example by the system, sends nothing.
		super.finish();
		sendBroadcast(new Intent(ACTION_DISMISSED));
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
