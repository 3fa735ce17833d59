/*
 * Turns RFM JS requests from a creative's page into handler calls, and the handler's answers into
 * scripts. processRFMJSRequest parses the URL, remembers the getDeviceInfo callback and starts the
 * handler. The handler later calls getDeviceInfoScript, which falls back to that remembered
 * callback, and getWebResourceResponseForRFMJS supplies the empty reply for the intercepted
 * request itself.
 */
package com.syrodex.util;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

/**
 * Bridge between a creative's RFM JS requests and the SDK. The page asks for a command with a URL
 * on the rfm_js host: the command is the last path segment and its parameters are the query, e.g.
 * .../getDeviceInfo?callback=onDeviceInfo. Answers go back to the page as a javascript: URL that
 * calls the callback the page named.
 */
public class RFMJSSDKBridge {

	private static final String LOG_TAG = "RFMJSSDKBridge";

	private static final String CMD_GET_DEVICE_INFO = "getDeviceInfo";

	private static final String PARAM_CALLBACK = "callback";

	private RFMJSCommandHandler commandHandler;

	/** The callback named by the last getDeviceInfo request. */
	private String deviceInfoCallback;

	public RFMJSSDKBridge(RFMJSCommandHandler handler) {
		this.commandHandler = handler;
	}

	/**
	 * Reads the command and its parameters from the URL and hands them to the handler.
	 *
	 * @return true when a known command was started by the handler
	 */
	public boolean processRFMJSRequest(String url) {
		Uri uri = Uri.parse(url);
		// E.g. ".../getDeviceInfo?callback=cb" gives the command "getDeviceInfo" and params
		// {callback=cb}; when a name repeats, only its first value is kept.
		String command = uri.getLastPathSegment();
		HashMap<String, String> params = new HashMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}

		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "rfmjs", "RFM_JS command " + command + " with params " + params);
		}

		if (CMD_GET_DEVICE_INFO.equals(command)) {
			// Stored before the handler runs, so an answer given during processGetDeviceInfo
			// already finds it; a later request overwrites it, with null when that request names
			// no callback.
			deviceInfoCallback = params.get(PARAM_CALLBACK);
			return commandHandler.processGetDeviceInfo(params);
		}

		if (RFMLog.canLogDebug()) {
			RFMLog.d(LOG_TAG, "rfmjs", "Unknown RFM_JS command " + command);
		}
		return false;
	}

	/**
	 * An empty answer for an intercepted RFM JS request, so that nothing goes to the network.
	 */
	public static WebResourceResponse getWebResourceResponseForRFMJS(String url) {
		// Every intercepted request gets the same empty text/plain body, whatever its URL.
		return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
	}

	/**
	 * Builds the javascript: URL that hands the device info to the page as a JSON object.
	 *
	 * @param deviceInfo advertising info, or the device id (may be null when neither was found)
	 * @param callback the page's callback; when empty, the one named by the getDeviceInfo request
	 * @return the script, or null when no callback is known
	 */
	public String getDeviceInfoScript(HashMap<String, String> deviceInfo, String callback) {
		// A non-empty explicit callback wins over the stored one but does not replace it.
		String name = (callback == null || callback.length() == 0) ? deviceInfoCallback : callback;
		if (name == null || name.length() == 0) {
			if (RFMLog.canLogDebug()) {
				RFMLog.d(LOG_TAG, "rfmjs", "No callback to send device info to");
			}
			return null;
		}
		// E.g. name "cb" and {id=42} give "javascript:cb({"id":"42"});", and a null map gives
		// "javascript:cb({});".
		JSONObject info = deviceInfo == null ? new JSONObject() : new JSONObject(deviceInfo);
		return "javascript:" + name + "(" + info.toString() + ");";
	}

	public interface RFMJSCommandHandler {
		/**
		 * Starts fetching the device info; the answer goes back through getDeviceInfoScript.
		 *
		 * @return true when the fetch was started
		 */
		public boolean processGetDeviceInfo(HashMap<String, String> params);
	}
}
