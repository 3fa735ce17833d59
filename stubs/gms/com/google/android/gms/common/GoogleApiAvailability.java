/*
 * A stand-in for Google Play services' GoogleApiAvailability. It answers as a device without the
 * Play services app: SERVICE_MISSING.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		// Ignores the context; Play services checks its installed app.
		return ConnectionResult.SERVICE_MISSING;
	}
}
