package com.syrodex.sdk;

import java.util.List;
import java.util.Map;

/**
 * This interface is used to pass the server response back to the ad view
 */
public interface AdResponseHandler {
	/**
	 * Receives the request, its parsed ad list and the response headers.
	 */
	void processAdResponse(String rserverReq, List<AdResponse> rAdResponse,Map<String, String> rrspHeaders,
				long rrspData, String rreqTimeInterms);
}
