package com.syrodex.sdk;

import java.util.List;
import java.util.Map;

/**
 * This interface is used to pass the server response back to the ad view
 */
public interface AdResponseHandler {
	/**
	 * Receives the server's reply, its parsed ad list, the response meta data, the request id and
	 * the error message.
	 */
	void processAdResponse(String jsonData, List<AdResponse> adResponses,Map<String, String> responseMeta,
				long requestId, String errorMessage);
}
