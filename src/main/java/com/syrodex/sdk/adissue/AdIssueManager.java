/*
 * One instance builds up a JSON report. collectAdIssueData adds the request and the ad, typed
 * entries and any keyed value; captureSnapshot adds the state and a picture. sendAdIssueData posts
 * a copy on the shared executor and reports back to the listener on the main looper.
 * clearAdIssueData starts a fresh report. The live report stays with the calling thread; the
 * background task sees only the copy.
 */
package com.syrodex.sdk.adissue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Base64;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.RFMAdRequest;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.util.RFMExecutorService;
import com.syrodex.util.RFMLog;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the ad quality data of one ad request (request, response, latencies, creative and a
 * snapshot of the ad) and posts it as one JSON object to the forensics server.
 */
public class AdIssueManager {

	private static final String LOG_TAG = "AdIssueManager";

	/** Kinds of data collected; each is stored under its name. */
	public enum REPORT_TYPE {
		RFM_SDK_REQ,
		RFM_SERVER_LATENCY,
		REVV_RESP,
		SMARTTAG_CREATIVE_CODE,
		SMARTTAG_LATENCY,
		CREATIVE_LATENCY,
		AUTO_REPORTED_EVENT
	}

	private final RFMAdForensicsStatusListener statusListener;
	private final Handler uiHandler;
	/**
	 * A null or empty value skips sending. It is read once per send, so a change during a post
	 * affects only the next one.
	 */
	private String forensicServer;
	/** The request and ad of this report; null until collectAdIssueData(RFMAdRequest, AdResponse). */
	private JSONObject adIssueRequest;
	/**
	 * Never null: it starts empty, and clearAdIssueData replaces it rather than emptying it.
	 */
	private JSONObject adIssueData = new JSONObject();

	public AdIssueManager(Context context, RFMAdForensicsStatusListener listener) {
		statusListener = listener;
		// Completion callbacks are posted to the main looper of the given context.
		uiHandler = new Handler(context.getMainLooper());
	}

	public void setForensicServer(String server) {
		forensicServer = server;
	}

	public JSONObject getAdIssueRequest() {
		return adIssueRequest;
	}

	public void clearAdIssueData() {
		adIssueRequest = null;
		adIssueData = new JSONObject();
	}

	/**
	 * Starts the report of one ad: the request's ids and the ad's creativeApi, status and creative.
	 */
	public void collectAdIssueData(RFMAdRequest adRequest, AdResponse adResponse) {
		JSONObject request = new JSONObject();
		try {
			request.put("server", adRequest.getRFMServerName());
			request.put("app", adRequest.getRFMAppId());
			request.put("pub", adRequest.getRFMPubId());
			// A null value passed to JSONObject.put removes the key, so a missing creativeApi is
			// absent rather than null. creativeCode goes through String.valueOf, so a null one
			// appears as "null".
			request.put("creativeApi", adResponse.getCreativeApi());
			request.put("status", adResponse.getStatus());
			request.put("creativeCode", String.valueOf(adResponse.getCreativeCode()));
			adIssueData.put("adRequest", request);
			// Set only when every put succeeded, so a failure leaves the previous value in place.
			adIssueRequest = request;
		} catch (JSONException e) {
			logError("Failed to collect ad request", e);
		}
	}

	public void collectAdIssueData(REPORT_TYPE type, String value) {
		// The enum constant's name is the key: SMARTTAG_LATENCY with "120" stores
		// "SMARTTAG_LATENCY":"120". A second value for the same type replaces the first.
		collectAdIssueData(type.name(), value);
	}

	public void collectAdIssueData(String key, String value) {
		try {
			// A null value removes the key instead of storing null.
			adIssueData.put(key, value);
		} catch (JSONException e) {
			logError("Failed to collect " + key, e);
		}
	}

	/**
	 * Adds the ad's state and an image of the ad view (PNG, Base64) to the report.
	 */
	public void captureSnapshot(RFMAdView adView, AdState.AdStateRO adState) {
		try {
			// The state goes in first, so it stays in the report even if the image fails.
			adIssueData.put("adState", adState.getCurrentState().name());
			// A view not yet laid out has zero width or height, which makes createBitmap throw;
			// the catch then leaves the report without a snapshot.
			Bitmap bitmap = Bitmap.createBitmap(adView.getWidth(), adView.getHeight(), Bitmap.Config.ARGB_8888);
			adView.draw(new Canvas(bitmap));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			// The bitmap is freed once its PNG bytes are in the stream; only the Base64 text,
			// without line breaks, is kept.
			bitmap.recycle();
			adIssueData.put("snapshot", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
		} catch (Exception e) {
			logError("Failed to capture ad snapshot", e);
		}
	}

	/**
	 * Posts the collected data off the UI thread; the listener hears started now and completed
	 * on the UI thread.
	 */
	public void sendAdIssueData() {
		// "Started" fires synchronously on the caller's thread, before any check.
		statusListener.rfmAdForensicsReportStarted();
		final String server = forensicServer;
		if (server == null || server.length() == 0) {
			if (RFMLog.canLogInfo()) {
				RFMLog.i(LOG_TAG, "adReporting", "No forensics server, ad issue data not sent");
			}
			// Without a server, completion also comes synchronously, with false and the server
			// value as it was.
			statusListener.rfmAdForensicsReportCompleted(false, server);
			return;
		}
		final JSONObject report;
		try {
			// A copy, so data collected meanwhile on the UI thread stays out of the posted report.
			report = new JSONObject(adIssueData.toString());
		} catch (JSONException e) {
			logError("Failed to copy ad issue data", e);
			statusListener.rfmAdForensicsReportCompleted(false, server);
			return;
		}

		// Any exception during the post, including one from the connection, becomes success false.
		RFMExecutorService.instance().getExecutorService().submit(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					new RFMUrlConnection(null).postDataToServer(server, report);
					success = true;
				} catch (Exception e) {
					logError("Failed to send ad issue data to " + server, e);
				}
				final boolean isSuccess = success;
				// The result goes back through the main looper, so on this path the listener hears
				// completion on the UI thread.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						statusListener.rfmAdForensicsReportCompleted(isSuccess, server);
					}
				});
			}
		});
	}

	/**
	 * Errors are only logged; they never propagate out of the collect or send methods.
	 */
	private static void logError(String desc, Exception e) {
		if (RFMLog.canLogErr()) {
			Map<String, String> map = new WeakHashMap<String, String>();
			map.put("desc", desc);
			map.put("error", e.toString());
			map.put("type", "adReporting");
			RFMLog.formatLog(LOG_TAG, "error", map, RFMLog.ERROR);
		}
	}
}
