/*
 * processRevvSmartTag starts a GenericAsyncTask on the tag URL with this as its handler.
 * onTaskCompleted turns the result into text and passes it to the SmartTagResponseHandler given at
 * construction. Every attempt ends in exactly one processSmartTag call.
 */
package com.syrodex.sdk;

import android.content.Context;

import com.syrodex.util.GenericAsyncTask;
import com.syrodex.util.RFMAsyncTask;
import com.syrodex.util.RFMLog;
import com.syrodex.util.TaskResponseHandler;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fetches the creative of a smart tag ad: the ad's creative code is the tag URL. The body comes
 * back through SmartTagResponseHandler.processSmartTag on the UI thread, with no api or content
 * type so the handler's defaults apply; a failed fetch hands back null content.
 */
public class SmartTagHandler implements TaskResponseHandler {

	private static final String LOG_TAG = "SmartTagHandler";

	private SmartTagResponseHandler responseHandler;

	public SmartTagHandler(SmartTagResponseHandler handler) {
		responseHandler = handler;
	}

	public void processRevvSmartTag(AdResponse adResponse, Context context) {
		String tagUrl = adResponse.getCreativeCode().toString();
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "adRequestStatus", "Fetching smart tag, " + tagUrl);
		}
		try {
			// If starting the task throws, the failure is reported at once, on this thread,
			// through the same completion path.
			RFMAsyncTask.executeOnExecutor(new GenericAsyncTask(this), tagUrl);
		} catch (Exception ex) {
			onTaskCompleted(tagUrl, null, ex.toString());
		}
	}

	@Override
	public void onTaskCompleted(String url, Object response, String errorMessage) {
		String adContent = null;
		// Content is used only when there is no error message and the response is non-null. Either
		// problem yields null content, which is logged only when error logging is enabled.
		if (errorMessage == null && response != null) {
			adContent = response.toString();
		} else if (RFMLog.canLogErr()) {
			Map<String, String> map = new WeakHashMap<String, String>();
			map.put("url", url);
			map.put("error", errorMessage);
			map.put("desc", "Failed to fetch smart tag");
			map.put("type", "load smarttag");
			RFMLog.formatLog(LOG_TAG, "error", map, RFMLog.ERROR);
		}
		responseHandler.processSmartTag(adContent, null, null);
	}
}
