/*
 * Sends HTTP requests through HttpURLConnection and returns the reply as a String, an InputStream
 * or a decoded Bitmap. getHttpResponseForURL, getBitmapFromURL and getResponseAsStream store the
 * resolved URL and parameters in fields. doRequest then opens a connection from those fields,
 * writes the parameters as a form-encoded body, and keeps the connection and its input stream in
 * fields that readResponse and close read later. The requestInProgress flag lets one string or
 * bitmap request run per instance at a time, and a second caller gets null. The user agent is
 * static, so every instance sends whichever value was set last, while postDataToServer uses its
 * own local connection and none of this shared state.
 */
package com.syrodex.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.util.Pair;

import com.syrodex.sdk.RFMConstants;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class RFMUrlConnection implements RFMNetworkConnector {
	/**
	 * Resolved target of the current request; doRequest opens whatever URL is stored here.
	 */
	private String currentUrl = null;
	/**
	 * Connection of the latest request, replaced by each doRequest; readResponse reads its status
	 * code and close() disconnects it.
	 */
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	/**
	 * Static, so the constructor and getResponseAsStream overwrite it for every instance, and
	 * doRequest sends the current value.
	 */
	private static String userAgent = null;
	/**
	 * Parameters that doRequest writes as the request body; null or empty means no body is
	 * written.
	 */
	List<Pair> urlParams = null;
	boolean requestInProgress = false;
	/**
	 * Static and never reset, so once set it affects every instance in the process.
	 */
	private static boolean testMode = false;

	/**
	 * constructor for RFMUrlConnection
	 * 
	 * @param _userAgent
	 *            - user agent to be used for the network request
	 */
	public RFMUrlConnection(String _userAgent) {
		// Because the field is static, this replaces the user agent used by all instances, not
		// only this one.
		userAgent = _userAgent;
	}

	/**
	 * 
	 * @return the userAgent string
	 */
	public static String getUserAgent() {
		return userAgent;
	}

	@Override
	public String getHttpResponseForURL(String _requestUrl,
			HTTPMETHOD httpMethod, List<Pair> _urlParams, String _userAgent)
			throws Exception {
		String result = null;
		// A null return here means the request was never sent, not that the body was empty. The
		// check and the flag are taken together, before this request's URL and parameters are
		// stored, so a concurrent caller neither starts a second request nor overwrites them.
		synchronized (this) {
			if (requestInProgress) {
				return null;
			}
			requestInProgress = true;
		}
		try {
			// If validateURL throws, the raw URL is used unchanged, so the request is still
			// attempted.
			currentUrl = RFMUtils.validateURL(_requestUrl);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			currentUrl = _requestUrl;
		}
		urlParams = _urlParams;

		if (RFMLog.canLogDebug()) {
			String debugUrl = currentUrl;
			debugUrl += "?";
			if (_urlParams != null) {
				for (Pair param : _urlParams) {
					debugUrl += param.first + "=" + param.second + "&";
				}
			}
			debugUrl = debugUrl.substring(0, debugUrl.length() - 1);
			RFMLog.d("RFMUrlConnection", "networkrequest", "url:"
					+ debugUrl);
		}

		// doRequest returns null without throwing when the connection cannot be opened;
		// readResponse then sees a null connection, so this call returns null.
		try {
			doRequest(httpMethod);
			result = readResponse();
		} catch (Exception e) {

			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}

			if (RFMLog.canLogErr()) {
				Map<String, String> hashMap = new WeakHashMap<String, String>();
				hashMap.put("desc","Failed to request data from network, check network connectivity / url validity ");
				hashMap.put("url", currentUrl);
				hashMap.put("error", e.toString());
				RFMLog.formatLog("RFMUrlConnection", "networkerror", hashMap,
						RFMLog.ERROR);
			}

			// The flag is cleared before rethrowing so that later requests on this instance are
			// not refused after a failure.
			requestInProgress = false;
			throw e;
		} finally {
			// Runs on success and on failure; by this point readResponse has copied the body into
			// result, so disconnecting loses nothing.
			if (connection != null) {
				connection.disconnect();
			}
		}
		requestInProgress = false;
		return result;
	}

	/**
	 * Get bitmap from given URL
	 * 
	 * @param _imageUrl
	 *            - url of the image
	 * @return the Bitmap of the image, null if another request is in progress
	 * @throws Exception
	 */
	@Override
	public synchronized Bitmap getBitmapFromURL(String _imageUrl,
			String userAgent) throws Exception {
		Bitmap myBitmap = null;
		// The method shares this object's monitor with the flag check in getHttpResponseForURL, so
		// a string request that is running makes this return null, and a second bitmap call waits.
		if (requestInProgress) {
			return myBitmap;
		}
		try {
			requestInProgress = true;
			InputStream in = getResponseAsStream(_imageUrl,
					RFMNetworkConnector.HTTPMETHOD.GET, null, userAgent);
			// The decode reads from the connection's stream, so it must finish before the finally
			// block disconnects; decodeStream gives null when the data is not an image.
			myBitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			requestInProgress = false;
			throw e;
		} finally {
			if (connection != null) {
				connection.disconnect();
				// Cleared so that a later close() does not disconnect the same connection again.
				connection = null;
			}
		}
		requestInProgress = false;
		return myBitmap;
	}

	@Override
	public InputStream getResponseAsStream(String _requestUrl,
			HTTPMETHOD httpMethod, List<Pair> _urlParams, String _userAgent)
			throws Exception {

		try {
			currentUrl = RFMUtils.validateURL(_requestUrl);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			currentUrl = _requestUrl;
		}
		// Unlike getHttpResponseForURL, this sets the shared static user agent from its argument.
		userAgent = _userAgent;
		urlParams = _urlParams;

		try {
			// The returned stream belongs to the connection field; the caller reads it after this
			// returns, and close() ends it by disconnecting.
			return doRequest(httpMethod);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			if (RFMLog.canLogErr()) {
				RFMLog.e(
						"RFMUrlConnection",
						"networkerror",
						"Errors while trying to retrieve data from URL, "
								+ _requestUrl + ".");
			}
			throw e;
		}
	}

	/**
	 * 
	 * @param params
	 *            - list of params to be encoded with the URL
	 * @return encoded String
	 * @throws UnsupportedEncodingException
	 */
	private String encodeParams(List<Pair> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		// A null or empty list gives an empty string, although doRequest only calls this when the
		// list has entries.
		if (params == null || params.size() == 0) {
			return result.toString();
		}
		for (Pair pair : params) {
			if (first)
				first = false;
			else
				result.append("&");

			// Both parts are taken by toString, so neither may be null, and they are URL-encoded
			// as UTF-8 and joined as key=value with '&'; for example [("q","a b"),("n","1")] gives
			// "q=a+b&n=1".
			result.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
		}

		return result.toString();

	}

	/**
	 * 
	 * @param httpMethod
	 *            - the HTTP method to be used
	 * @return response from the network request
	 * @throws Exception
	 */
	private InputStream doRequest(HTTPMETHOD httpMethod) throws Exception {
		BufferedWriter writer = null;
		OutputStream os = null;

		try {
			// openConnection does not contact the server yet; replacing the field means the stream
			// from an earlier request on this instance must already be consumed.
			connection = (HttpURLConnection) new URL(currentUrl)
					.openConnection();
		} catch (Exception ex) {
			Map<String, String> hashMap = new WeakHashMap<String, String>();
			hashMap.put("url", currentUrl);
			hashMap.put("error", ex.toString());
			RFMLog.formatLog("RFMUrlConnection", "networkerror", hashMap, RFMLog.ERROR);
			// A failure to open the connection is logged and returns null instead of throwing. The
			// connection and stream of an earlier request are not read as this one's.
			connection = null;
			this.inputStream = null;
			return null;
		}
		try {
			// Before Honeycomb, or in test mode, output is enabled on every request, including a
			// GET with no body.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || testMode) {
				connection.setDoOutput(true);
			}
			// RFMConstants.HTTPREQUEST_TIMEOUT (3 s) applies here; RFMNetworkConnector's
			// HTTPREQUEST_TIMEOUT (30 s) is used only by postDataToServer.
			connection.setConnectTimeout(RFMConstants.HTTPREQUEST_TIMEOUT);
			connection.setReadTimeout(RFMConstants.HTTPREQUEST_TIMEOUT);

			if (userAgent != null && userAgent.length() > 0) {
				connection.setRequestProperty("User-Agent", userAgent);
			}

			// The enum has only GET and POST, and anything other than POST is sent as GET.
			if (httpMethod.toString().equalsIgnoreCase(
					RFMNetworkConnector.HTTPMETHOD.POST.toString())) {
				connection.setRequestMethod("POST");
			} else if (httpMethod.toString().equalsIgnoreCase(
					RFMNetworkConnector.HTTPMETHOD.GET.toString())) {
				connection.setRequestMethod("GET");
			} else {
				connection.setRequestMethod("GET");
			}

			/* Provide post data if exists */
			if (urlParams != null && urlParams.size() > 0) {
				// Parameters go in the request body even for GET. Opening the output stream
				// connects, so the method, timeouts and User-Agent must already be set, because
				// request properties cannot change after connecting.
				os = new BufferedOutputStream(connection.getOutputStream());
				writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(encodeParams(urlParams));
				writer.flush();
			}// if
				/* Connect to the server */

			connection.connect();
			// Kept in the field so readResponse reads this same stream instead of asking the
			// connection again.
			this.inputStream = connection.getInputStream();
			return this.inputStream;
		} finally {
			// Runs even when getInputStream throws, so the body writer is closed on failure as
			// well.
			if (writer != null) {
				writer.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}// doRequest

	/**
	 * read data from the current URL connection
	 * 
	 * @return data retrieved as a String object
	 */
	private String readResponse() throws IOException {
		StringBuilder str_buf = null;
		String str = null;
		// Null when doRequest could not open the connection.
		if (connection == null) {
			return null;
		}
		BufferedReader buffredreader = null;
		try {
			str_buf = new StringBuilder();
			// Only 200 and 201 are read; any other status that reaches this point leaves str null.
			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:

				if (this.inputStream != null) {
					buffredreader = new BufferedReader(new InputStreamReader(
							this.inputStream));
				} else {
					buffredreader = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));
				}
				String readLine;

				while ((readLine = buffredreader.readLine()) != null) {
					// Each line is re-terminated with "\n", so "a\r\nb" becomes "a\nb\n", and a
					// non-empty body always ends with a newline.
					str_buf.append(readLine + "\n");
				}

				buffredreader.close();

				str = str_buf.toString();
				break;

			case HttpURLConnection.HTTP_CREATED:
				if (this.inputStream != null) {
					buffredreader = new BufferedReader(new InputStreamReader(
							this.inputStream));
				} else {
					buffredreader = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));
				}
				String createdReadLine;
				while ((createdReadLine = buffredreader.readLine()) != null) {
					str_buf.append(createdReadLine).append("\n");
				}
				buffredreader.close();
				str = str_buf.toString();
				break;
			default:
			}
		} catch (Exception ex) {
			if (RFMLog.canLogVerbose()) {
				ex.toString();
			}
			throw ex;
		} finally {
			if (buffredreader != null) {
				buffredreader.close();
				buffredreader = null;
			}
			str_buf = null;
		}
		return str;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the
	 * ConnectivityManager or its network list is null or when no network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {

		boolean isNetworkConnected = false;
		/*
		 * Return true if network is available
		 */

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();

			if (info != null) {
				for (NetworkInfo networkInfo : info) {
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						isNetworkConnected = true;
						break;
					}
				}
			}
		}

		return isNetworkConnected;
	}

	/**
	 * Posts one object as the body, written through toString for a JSONObject and for any other
	 * object. A null object writes nothing and yields "INVALID REQUEST, EMPTY REQUEST" unless the
	 * server still answers 200. Any status other than 200 returns that placeholder or "" and logs
	 * the code. The connection is local, so requestInProgress and close() do not affect it.
	 */
	public String postDataToServer(String _postRequestURL, Object postObject)
			throws Exception {
		HttpURLConnection connection = null;
		BufferedWriter writer = null;
		String postRespnse = "";
		try {

			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMUrlConnection", "network",
						"Into postDataToServer - for URL =  "
								+ _postRequestURL);
			}

			connection = (HttpURLConnection) new URL(_postRequestURL)
					.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type",
					"application/json;");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Method", "POST");
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(RFMNetworkConnector.HTTPREQUEST_TIMEOUT);
			connection.setReadTimeout(RFMNetworkConnector.HTTPREQUEST_TIMEOUT);

			// The body is written in the platform default charset, while the reply is read as
			// UTF-8.
			writer = new BufferedWriter(new OutputStreamWriter(
					connection.getOutputStream()));
			if (postObject != null) {
				if (RFMLog.canLogVerbose()) {
					RFMLog.v("RFMUrlConnection", "network",
							"Writing postObject to OutputStreamWriter");

				}
				if (postObject instanceof JSONObject) {
					writer.write(((JSONObject) postObject).toString());
				} else {
					writer.write(postObject.toString());
				}
				writer.flush();
			} else {
				postRespnse = "INVALID REQUEST, EMPTY REQUEST";
			}			
			
			StringBuilder sb = new StringBuilder();
			// getResponseCode sends the request if it has not gone out yet, so the body must be
			// flushed before this point.
			int HttpResult = connection.getResponseCode();
			if (HttpResult == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
				br.close();
				postRespnse = sb.toString();
			} else {
				if (RFMLog.canLogVerbose()) {
					RFMLog.v("RFMUrlConnection", "network",
							"Response Code is = " + HttpResult
									+ " Message = " + connection.getResponseMessage());
				}
			}
			
			return postRespnse;

		} finally {
			if (writer != null) {
				writer.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	
	@Override
	public synchronized void close() {
		// Disconnecting also ends the stream handed out by getResponseAsStream; nulling the field
		// makes a repeated call do nothing.
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
	
	@VisibleForTesting
	public static void setTestMode(){
	    testMode = true;
	}
	
    @VisibleForTesting
	public String test_getHttpResponseForURL(String _requestUrl, HTTPMETHOD httpMethod, List<Pair> _params, String _userAgent) throws Exception{
 
	    // Switches test mode on for the whole process before the normal request path runs.
	    setTestMode();
	    return this.getHttpResponseForURL(_requestUrl, httpMethod, _params, _userAgent);


	  }

	  
	
}
