package com.syrodex.network;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.InputStream;
import java.util.List;

/**
 * Fields declared in an interface are implicitly public, static and final, so HTTPREQUEST_TIMEOUT
 * is one constant shared by every implementation.
 */
public interface RFMNetworkConnector {
	
	/**
	 * Only these two methods exist; RFMUrlConnection sends GET for any value other than POST.
	 */
	public enum HTTPMETHOD{
		GET,
		POST
	}
	
	/**
	 * timeout value for HTTP requests, in milliseconds
	 */
	public static int HTTPREQUEST_TIMEOUT = 30000;
	/**
	 * 
	 * @param _requestUrl
	 * @param httpMethod
	 * @return A String response
	 * @throws Exception
	 */
	public String getHttpResponseForURL(String _requestUrl, HTTPMETHOD httpMethod, List<Pair> _params, String _userAgent) throws Exception;

	/**
	 * 
	 * @param _imageUrl
	 * @return A Bitmap
	 * @throws Exception
	 */
	public Bitmap getBitmapFromURL(String _imageUrl, String userAgent) throws Exception;

	/**
	 * 
	 * @param requestUrl
	 * @param httpMethod
	 * @return An InputStream response
	 * @throws Exception
	 */
	public InputStream getResponseAsStream(String requestUrl, HTTPMETHOD httpMethod, List<Pair> _params, String _userAgent) throws Exception;
	


	/**
	 * closes the network connection
	 */
	public void close();
	
}
