/*
 * Runnable that sends a GET for the decoded URL with the given parameters and gets the response as
 * a string. It then reports the URL, the response and any error message to the handler, on
 * whichever thread ran it.
 */
package com.syrodex.util;

import android.util.Pair;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;

import java.util.List;

public class FetchURLTask implements Runnable
{
	TaskResponseHandler responseHandler = null;
	RFMUrlConnection connection = null;
	List<Pair> postParams;
	String errorMessage;
	String response;
	String url;

	public FetchURLTask(String url, List<Pair> postParams, TaskResponseHandler responseHandler)
	{
		this.url = url;
		this.postParams = postParams;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run()
	{
		// Do the work
		fetch();
	}

	protected void fetch()
	{
		if((this.url==null) || (this.url.length()==0))
		{
			if(RFMLog.canLogInfo())
			{
				RFMLog.i("FetchURLTask", "adRequestStatus", "Failed to fire URL, missing URL " + this.url);
			}
		}
		connection = null;
		try
		{
			connection = new RFMUrlConnection(null);

			this.url = RFMUtils.decodeUrl(this.url);
			
			// On an exception, response is null and errorMessage holds the exception's message;
			// the handler is still called once the connection is closed.
			response = connection.getHttpResponseForURL(this.url , RFMNetworkConnector.HTTPMETHOD.GET, postParams, null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			response = null;
			errorMessage = ex.getMessage();
		}
		finally
		{
			if(this.connection!=null)
			{
				this.connection.close();
				this.connection = null;
			}
		}
		
		if (this.responseHandler != null)
		{
			this.responseHandler.onTaskCompleted(this.url, response, errorMessage);
		}
		
	}
}
