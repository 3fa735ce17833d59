/*
 * One-method callback through which a URL task reports its outcome to the code that started it.
 */
package com.syrodex.util;

/**
 * Receives the result of a URL task: the response (a String, or the cache key of a download) or
 * an error message.
 */
public interface TaskResponseHandler
{
	public void onTaskCompleted(String url, Object response, String errorMessage);
}
