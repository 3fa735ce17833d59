/*
 * Callback receiving the advertising-info map together with a Context and log tag.
 */
package com.syrodex.util;

import android.content.Context;

import java.util.HashMap;

public interface GooglePlayServiceHandler {

	public void sendAdvertisingInfo(HashMap<String,String> _adInfo,Context _context, String _LOG_TAG);
}
