/*
 * AsyncTask that sends a GET for the URL in params[0], with an optional parameter list in
 * params[1]. It hands the URL, response string and error message to a TaskResponseHandler on the
 * main thread. deliverResponse clears the handler after one call, and cancelTask clears it
 * beforehand, so each task reports at most once.
 */
package com.syrodex.util;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.CancelableTask;

import java.util.ArrayList;
import java.util.List;

public class GenericAsyncTask extends AsyncTask<Object, Void, String> implements CancelableTask
{

	private Boolean loading = false;
	private TaskResponseHandler responseHandler;
	private String errorMessage = null;
	private String url = null;
	private RFMUrlConnection connection = null;

	public GenericAsyncTask(TaskResponseHandler aResponseHandler)
	{
		super();
		this.responseHandler = aResponseHandler;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		return fetchResponse(params);
	}

	/**
	 * Results: an empty string with no params, or with errorMessage "INVALID_REQUEST" for a
	 * missing URL; null after an exception; otherwise the connection's response.
	 */
	protected String fetchResponse(Object... params)
	{
		String response = "";

		if (params == null || params.length == 0){
			return response;
		}

		url = (String) params[0];
		loading = true;
		List<Pair> postParams = new ArrayList<Pair>();

		// The list is taken only when exactly two parameters are passed; otherwise an empty list
		// is sent.
		if (params.length == 2 && params[1] != null)
		{
			if(RFMLog.canLogVerbose())
			{
				Log.v("GenericAsyncTask", "URL, " + url + " Params length = " + params.length);
				Log.v("GenericAsyncTask", " Params Second param," + params[1]);
			}
			postParams = (List<Pair>) params[1];
		}

		if (url == null || url.length() == 0)
		{
			errorMessage = "INVALID_REQUEST";
			return response;
		}

		connection = null;
		try
		{
			connection = new RFMUrlConnection(null);

			url = RFMUtils.decodeUrl(url);

			return connection.getHttpResponseForURL(url, RFMNetworkConnector.HTTPMETHOD.GET, postParams, null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			errorMessage = ex.getMessage();
		}
		finally
		{
			if (connection != null)
			{
				connection.close();
				connection = null;
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(String result)
	{
		deliverResponse(result);
	}

	protected void deliverResponse(String _response)
	{
		if (responseHandler != null)
		{
			responseHandler.onTaskCompleted(url, _response, errorMessage);
		}
		else
		{
			if(RFMLog.canLogInfo())
			{
				Log.i("GenericAsyncTask", "ResponseHandler in not available");
			}
		}
		responseHandler = null;
	}

	@Override
	public void cancelTask()
	{
		synchronized (loading)
		{
			loading = false;
			responseHandler = null;
			errorMessage = null;
		}
	}

}
