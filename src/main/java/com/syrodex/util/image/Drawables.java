/*
 * Maps each UI image the SDK draws to a resource path and decodes it on demand into a
 * density-scaled BitmapDrawable. Nothing is cached, so every createDrawable call reads and decodes
 * the PNG again.
 */
package com.syrodex.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.syrodex.sdk.RFMPvtConstants;
import com.syrodex.util.RFMLog;

import java.io.InputStream;

/**
 * The SDK's images, shipped in the jar as "&lt;path&gt;.png" class path resources.
 */
public enum Drawables
{
	/**
	 * The paths come from RFMPvtConstants; ".png" is appended when the image is read.
	 */
	CLOSE_INDICATOR(RFMPvtConstants.CLOSE_BUTTON_IMAGE),
	BROWSER_CLOSE(RFMPvtConstants.BROWSER_CLOSE_IMAGE),
	BROWSER_FORWARD(RFMPvtConstants.BROWSER_FORWARD_IMAGE),
	BROWSER_BACK(RFMPvtConstants.BROWSER_BACK_IMAGE),
	BROWSER_RELOAD(RFMPvtConstants.BROWSER_RELOAD_IMAGE),
	MEDIA_FULLSCREEN_SHRINK(RFMPvtConstants.MEDIA_FULLSCREEN_SHRINK_IMAGE),
	MEDIA_FULLSCREEN_STRETCH(RFMPvtConstants.MEDIA_FULLSCREEN_STRETCH_IMAGE),
	MEDIA_PAUSE(RFMPvtConstants.MEDIA_PAUSE_IMAGE),
	MEDIA_PLAY(RFMPvtConstants.MEDIA_PLAY_IMAGE),
	MEDIA_PLAY_OVERLAY(RFMPvtConstants.MEDIA_PLAY_OVERLAY_IMAGE);

	private final String path;

	Drawables(String path)
	{
		this.path = path;
	}

	/**
	 * Reads the image; the files are drawn for hdpi and scaled to the screen's density. Returns
	 * null when the resource can't be read.
	 */
	public Drawable createDrawable(Context context)
	{
		InputStream in = null;
		try
		{
			in = Drawables.class.getClassLoader().getResourceAsStream(path + ".png");
			// decodeStream returns null when the data can't be decoded, which the check below
			// treats as a missing image.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null)
			{
				RFMLog.e("Drawables", "error", "Image not found: " + path);
				return null;
			}
			// Marking the bitmap hdpi (240 dpi) makes BitmapDrawable scale it to the screen: a 48
			// px image draws at 64 px on a 320 dpi screen.
			bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
			return new BitmapDrawable(context.getResources(), bitmap);
		}
		finally
		{
			// The stream is closed whether or not decoding succeeded, and a failure to close is
			// ignored.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					// nothing left to release
				}
			}
		}
	}
}
