/*
 * Sends one ad request as a POST on a background thread and returns the server's reply to a
 * handler on the main thread. sendRequest adds advertising identifiers to the caller's parameters,
 * or a device id when none are found. It posts them through a new RFMUrlConnection and records any
 * failure in errorMessage instead of throwing. deliverResponse optionally parses the reply into
 * AdResponse objects and calls the handler once with the raw text, the parsed list, a delivery
 * timestamp and the error. The running flag is set when sending starts and cleared by delivery or
 * cancelTask, so a cancelled task delivers nothing.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;
import com.syrodex.util.GooglePlayServicesTask;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.HttpContext;

public class AdRequestTask extends AsyncTask<Object, Void, String>  implements CancelableTask {

	/**
	 * Receives the response of the ad request
	 */
	private AdResponseHandler responseHandler;

	private long taskId;

	private String userAgent;

	private RFMNetworkConnector networkConnector = null;

	private Boolean running = false;

	/**
	 * Written on the background thread by sendRequest and read by deliverResponse; it stays null
	 * when the request completed without an exception.
	 */
	String errorMessage = null;

	/**
	 * APP context
	 */
	private WeakReference<Context> contextRef; 
	
	/**
	 * When true, deliverResponse also parses the reply; when false the handler gets a null list.
	 */
	private boolean parseResponse = false;
	
	
	/**
	 * The Constructor
	 */
	public AdRequestTask(AdResponseHandler _handler, String _userAgent,WeakReference<Context> _contextRef, long _taskId, boolean _parseReponse) {
		this.responseHandler = _handler;
		this.userAgent = _userAgent;
		this.contextRef = _contextRef;
		this.taskId = _taskId;
		this.parseResponse = _parseReponse;
	}

	/**
	 * Send Ad request in background thread
	 * 
	 * @params _queryParams[0] : URL
	 * 
	 * 		   _queryParams[1] : List<Pair> containing the
	 *         post data as list
	 */
	@SuppressWarnings("unchecked")
	protected String sendRequest(Object... _queryParams) {

		String responseForURL = "";

		running = true;
		
		// This installs a CookieManager as the process-wide default when there is none yet, so
		// the app's and earlier requests' cookies are kept. HttpURLConnection takes its cookies
		// from this default.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
		
		CookieStore cookieStore = RFMUtils.getCookieStoreInstance();
		HttpContext localContext = RFMUtils.getHttpContextInstance();
		
		// Attaches the shared cookie store to the shared HttpContext under the COOKIE_STORE key.
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		
		String requestURL = (String) _queryParams[0];
		// A null or one-character URL is refused with INVALID_REQUEST, and the empty string
		// returned is still delivered to the handler.
		if(requestURL==null  || requestURL.length()<2){
			this.errorMessage = "INVALID_REQUEST";
			return responseForURL;
		} 

		List<Pair> list = new ArrayList<Pair>();
		if(_queryParams[1]!=null){
			// A list supplied by the caller is used as is, so the identifiers added below end up
			// in the caller's list too; the argument array must have at least two entries.
			list = (List<Pair>) _queryParams[1];
		}
		
		networkConnector = null;
		List<Pair> googleAdParams = null;
	
		try
		{
			// A failure here is only logged; googleAdParams stays null and the device id is sent
			// instead.
			googleAdParams = RFMAdRequest.getAdvertisingInfoAsParams(GooglePlayServicesTask.fetchAdvertisingInfo(contextRef.get()));
			if(googleAdParams != null && googleAdParams.size() > 0)
			{
				list.addAll(googleAdParams);
				if (RFMLog.canLogDebug()) {
					RFMLog.d("AdRequestTask", "adRequestStatus", "Advertizing Info will be sent with Ad request");
				}
			}		
		}catch(Exception ex)
		{
			RFMLog.e ("AdRequestTask", "error","Error while trying to get google advertisizing info,"+ex.getMessage());
		}
		
		try
		{
			if(googleAdParams == null || googleAdParams.size() == 0) {
	        	if(RFMLog.canLogInfo())
				{
					RFMLog.i("AdRequestTask", "googleplayservices", "Google Advertizing Id not found, adding Device Id to AdRequest");
				}			  
				String deviceId = RFMUtils.fetchDeviceId(contextRef.get());			
		        // If fetchDeviceId throws, the request goes out with neither identifier.
		        list.add(new Pair("udid",deviceId));		       
	       }
		}catch(Exception ex)
		{
			RFMLog.e("AdRequestTask", "error","Error occurred while trying to get deviceId info, "+ ex.getMessage()+ex.getCause());   
		}
		
		try {
			// A fresh connection per task means its requestInProgress flag is never already set,
			// so a null reply comes only from a failed open or a status other than 200 or 201.
			networkConnector = new RFMUrlConnection (userAgent);
			requestURL = RFMUtils.decodeUrl(requestURL);
			responseForURL =  networkConnector.getHttpResponseForURL (requestURL, RFMNetworkConnector.HTTPMETHOD.POST, list, userAgent); 
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			RFMLog.e ("AdRequestTask", "error","Failed to request ad, could not establish network connection: " + e.getMessage());
			// Failures become a null response with errorMessage set, and the task itself never
			// throws.
			responseForURL = null;
			this.errorMessage = e.getLocalizedMessage();
		} finally {
			if (networkConnector != null){
				networkConnector.close();
			}
			networkConnector = null;
		}
		
		return responseForURL;
	}
	
	/**
	 * Passes the server response, parsed if requested, to the response handler
	 * 
	 * @param stringResponse
	 */
	protected void deliverResponse (String stringResponse) {
		
		if (!running) {
			// canceled
			return;
		}
		long responseTimestamp=0;
		List<AdResponse> adResponse = null;
		
  		try{
  			// Taken at delivery on the main thread, not at the moment the network reply arrived.
  			responseTimestamp  = System.currentTimeMillis();
  			if(parseResponse){
  				// A parse failure is swallowed and leaves adResponse null, as it also is when
  				// parseResponse is false.
  				adResponse = AdResponse.parseAdResponses(stringResponse);
  			}
  		}catch(Exception ex)
		{
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
		}
  		
  		Map<String, String> meta = new HashMap<String, String>();
		meta.put("NWRESPTIME", Long.toString(responseTimestamp));
	
  		if(this.responseHandler != null){
  			responseHandler.processAdResponse (
  					stringResponse, adResponse, meta, taskId, this.errorMessage);
  		} else if (RFMLog.canLogDebug()) {
  			RFMLog.d("AdRequestTask","adRequest", "Failed to read response from RFM Server");
  		}

		// Cleared so the handler is called at most once per task and is not kept alive afterwards.
		responseHandler = null;
		running = false;
		
	}

	@Override
	protected String doInBackground(Object... params) {
		// Make a call to send request
		return sendRequest(params);
	}
	
	@Override
	protected void onPostExecute(String stringResponse) {
		// Deliver the response from server
		deliverResponse(stringResponse);
	}
	
	
	public void cancelTask() {
		synchronized(running){
			running = false;
			responseHandler = null;
			try {
				if (!isCancelled()) {
					// cancel(false) lets a running request finish, but AsyncTask then skips
					// onPostExecute, and the cleared flag also blocks delivery.
					this.cancel(false);
				}
			} catch (Exception e) {
				RFMLog.e ("AdRequestTask", "error", "Failed to clean up Ad request tasks");
			}
		}
	}

}
