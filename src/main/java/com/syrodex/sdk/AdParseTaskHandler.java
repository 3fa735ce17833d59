/*
 * One callback per parse, carrying the parseRequestId it was started with so a caller can match
 * the result to its parse.
 */
package com.syrodex.sdk;

import java.util.List;

/**
 * Receives the ads parsed from an ad server response, or the error that stopped the parse.
 */
public interface AdParseTaskHandler
{
	public void onParseComplete(long parseRequestId, String jsonData, List<AdResponse> responses, String errorMessage);
}
