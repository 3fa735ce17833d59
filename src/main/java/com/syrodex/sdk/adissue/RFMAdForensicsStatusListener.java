/*
 * Each report hears "started" once and then "completed" once, with the server it was aimed at,
 * which may be null or empty.
 */
package com.syrodex.sdk.adissue;

/**
 * Tells the application about an ad quality report: started when it is sent, completed when the
 * forensics server was reached (isSuccess) or not.
 */
public interface RFMAdForensicsStatusListener {

	public void rfmAdForensicsReportStarted();

	public void rfmAdForensicsReportCompleted(boolean isSuccess, String adForensicsServer);
}
