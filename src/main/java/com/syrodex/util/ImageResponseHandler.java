/*
 * Receives an image fetch's URL, bitmap or null, and error text; supplies a Context.
 */
package com.syrodex.util;

import android.content.Context;
import android.graphics.Bitmap;

public interface ImageResponseHandler
{
	public void sendResponse(String _url, Bitmap _bmp, String errorMessage);

	public Context getContext();
}
