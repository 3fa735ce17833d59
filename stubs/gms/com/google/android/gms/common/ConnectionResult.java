/*
 * A stand-in for Google Play services' ConnectionResult: the status codes the SDK and the
 * stand-in GoogleApiAvailability use.
 */
package com.google.android.gms.common;

/**
 * Only two of the library's many status codes.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
