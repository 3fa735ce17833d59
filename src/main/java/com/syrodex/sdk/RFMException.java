/*
 * Carries one message made of an error and a detail joined by ": ". For example,
 * NON_CACHEABLE_AD_ERROR with its detail gives "Non cacheable ad: showCachedAd() shows only …".
 */
package com.syrodex.sdk;

/**
 * Thrown by the public RFMAdView calls that the ad's state does not allow.
 */
public class RFMException extends Exception
{
	private static final long serialVersionUID = 1L;

	public static final String NON_CACHEABLE_AD_ERROR = "Non cacheable ad";
	public static final String NON_CACHEABLE_AD_ERROR_DETAIL = "showCachedAd() shows only an ad requested with requestCachedRFMAd()";

	public RFMException(String error, String detail)
	{
		super(error + ": " + detail);
	}
}
