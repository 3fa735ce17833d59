/*
 * Parses an ad-response JSON string into AdResponse objects off the main thread and passes the
 * list to a handler. doInBackground parses the first argument's toString and records an error
 * message instead of throwing. onPostExecute then gives the handler the task id, raw JSON, list
 * and error exactly once. The parsing flag is set when parsing starts and cleared by delivery or
 * by cancelTask, and it decides whether anything is delivered, so a cancelled task reports
 * nothing.
 */
package com.syrodex.sdk;

import android.os.AsyncTask;

import com.syrodex.util.RFMLog;

import java.util.List;

public class AdParseAsyncTask extends AsyncTask<Object, String, List<AdResponse>> implements CancelableTask{
	
    private AdParseTaskHandler taskHandler;
    private String jsonData;
    /** Why parsing failed, handed on with the result; null when it did not fail. */
    private String errorMessage;
    private long taskId;
    private Boolean parsing = false;
    
    
    public AdParseAsyncTask(long id, AdParseTaskHandler handler)
    {
	this.taskId = id;
	this.taskHandler = handler;	
    }
    
    @Override
    protected List<AdResponse> doInBackground(Object... params) {
	
	return parseJson(params);
    }
    
    protected List<AdResponse>  parseJson(Object... params)
    {
	parsing = true;
	List<AdResponse> responses = null;
	try{
	
		// A missing or null first argument leaves both the list and errorMessage null, so the
		// handler receives null with no error.
		if(params != null && params.length > 0 && params[0] != null)
		{			
			jsonData  =  params[0].toString();
			responses = AdResponse.parseAdResponses(jsonData);			
		}
	}catch(Exception ex)
	{
		if (RFMLog.canLogVerbose()) {
			ex.printStackTrace();
		}
		else if (RFMLog.canLogDebug()) {
			RFMLog.d("AdParseAsyncTask", "adRequestStatus", "Failed to parse json data ");
		}
		// On a parse failure responses stays null and this message travels with it to the handler.
		errorMessage = "Failed to parse json data, " + ex.toString();
	}
	return responses;
    }
    
    protected void onPostExecute(List<AdResponse> responses) {
	// Send the parsed Ad responses to the Ad Manager to continue
	deliverResult(responses);
    }
    
  
    protected void deliverResult(List<AdResponse> responses) {
	if(!parsing)
	{//canceled
	    return;
	}
	//send ad responses to Ad Manager
	try{
	    if(taskHandler!=null){
		 taskHandler.onParseComplete(taskId, jsonData, responses, errorMessage);		    
	    }
	}catch(Exception ex)
	{
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
			else if (RFMLog.canLogDebug()) {
				RFMLog.d("AdParseAsyncTask", "adRequestStatus", "Failed to send parsed json data to Ad manager");
			}
	}	
	// Cleared after the first delivery, so the handler is called at most once and the task no
	// longer holds it.
	taskHandler = null;
	parsing = false;
    }
    

	/**
	 * Cancel this task
	 */
	public void cancelTask() {
		synchronized(parsing){
			parsing = false;
			taskHandler = null;
			jsonData = null;
			try {
				if (!isCancelled()) {
					// cancel(false) does not interrupt a parse already running; AsyncTask then
					// skips onPostExecute, and the cleared flag blocks delivery anyway.
					this.cancel(false);
				}
			} catch (Exception e) {
				RFMLog.e ("AdParseAsyncTask", "error", "Failed to clean up Ad response parsing task");
			}
		}
	}

}
