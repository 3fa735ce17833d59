/*
 * Runnable that GETs a URL as a stream and, when caching is on, stores it through the
 * RFMCacheManager singleton under a key made from the decoded URL's hash. fetchStream decodes the
 * URL, opens the stream, caches it and closes the connection. It then reports the URL, the cache
 * key and any error message to the handler.
 */
package com.syrodex.util;

import android.content.Context;
import android.util.Pair;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;

import java.io.InputStream;
import java.util.List;

public class DownloadStreamTask implements Runnable
{
	InputStream	inputStream;
	String	url;
	String errorMessage;
	TaskResponseHandler responseHandler = null;
	RFMUrlConnection connection = null;
	List<Pair> postParams;
	Context context;
	
	private boolean cacheResponse = true;
	
	public DownloadStreamTask(String url, List<Pair> postParams, TaskResponseHandler responseHandler, Context context, boolean _cacheResponse) 
	{
		this.url = url;
		this.postParams = postParams;
		this.responseHandler = responseHandler;
		this.context = context;
		this.cacheResponse = _cacheResponse;
	}

	public void run()
	{
		// Do the work
		fetchStream();
	}

	protected void fetchStream()
	{
		if((this.url==null) || (this.url.length()==0))
		{
			if(RFMLog.canLogInfo())
			{
				RFMLog.i("FetchURLTask", "adRequestStatus", "Failed to fire URL, missing URL " + this.url);
			}
		}
		InputStream inputStream = null;
		connection = null;
		String key = null;
		try
		{
			this.connection = new RFMUrlConnection(null);

			this.url = RFMUtils.decodeUrl(this.url);
			
			inputStream = this.connection.getResponseAsStream(this.url , RFMNetworkConnector.HTTPMETHOD.GET, postParams, null);
			if(cacheResponse){

				CacheData data = new CacheData(this.url, inputStream, RFMCacheManager.VIDEO);
				// Example: a hash of -42 becomes the key "42"; values from -1 upward are used
				// unchanged.
				int hash = this.url.hashCode();
				if(hash < -1){
					hash  = (-1)*hash;
				}
				key = Integer.toString(hash);

				// Runs before the finally block closes the connection the stream came from.
				RFMCacheManager.instance(context).cache(key, data);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			inputStream = null;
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
		
		this.inputStream = inputStream;

		if (this.responseHandler != null)
		{
			// key is null when caching is off or when an exception came before it was set.
			this.responseHandler.onTaskCompleted(url, key, errorMessage);
		}
		
	}
}
