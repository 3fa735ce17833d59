/*
 * Picks the video file to play from a parsed VAST inline ad and shows, hides or checks the hosting
 * activity's action bar. getBestMatchedMediaFileUri filters the creative's media files by delivery
 * and MIME type, then keeps the one whose aspect ratio is closest to the player's, breaking ties
 * by bitrate under a device cap. The three action bar methods try the platform ActionBar first and
 * then a support action bar reached by reflection. The hide and show methods record the result in
 * one static flag that isActionBarHidden reports and that every activity shares.
 */
package com.syrodex.sdk.vast.views;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.syrodex.sdk.vast.elements.InLine;
import com.syrodex.sdk.vast.elements.MediaFile;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Util class for VAST
 */
public class VASTUtils {

	/**
	 * Lookup tables of accepted values, filled once by the static block when the class loads; the
	 * keys are the VAST strings and the values are string codes.
	 */
	public static Map<String, String> supportedMIMES   = new HashMap<String, String>();
	public static Map<String, String> supportedProtocols = new HashMap<String, String>();
	public static Map<String, String> supportedDelivery = new HashMap<String, String>();

	public final static String BOXING_ALLOWED = "1";
	public final static int PLAYBACK_SOUNDON = 1;
	public final static int PLAYBACK_SOUNDOFF = 2;

	public static final String DELIVERY_PROGRESSIVE = "progressive";

	static
	{
		supportedMIMES.put("video/mp4","1");
		supportedMIMES.put("video/webm","2");
		//rfm supported MIME　types　“video/mp4”and　“video/webm”

		//VAST Protocols
		supportedProtocols.put("Vast 2.0", "2");
		supportedProtocols.put("VAST 2.0 Wrapper", "5");


		supportedDelivery.put(DELIVERY_PROGRESSIVE, "2");

	}

	public final static int VAST_SKIP_ENABLED = 1;

	public final static String VAST_SKIP = "skipEnabled";
	public final static String VAST_SKIP_OFFSET = "skipOffset";
	public final static String VAST_PLAYBACK = "playback";


	private static String logTag = "Vast";

	/**
	 * Returns null when the inline object is null, when no file passes the filters, or when the
	 * chosen URL fails validation or parsing.
	 */
	public static Uri getBestMatchedMediaFileUri(InLine vastInlineObject, int width, int height, Context context)
	{
		List<MediaFile> mediaFiles = null;
		MediaFile bestMatchedMedifile = null;

		if (vastInlineObject == null) {
			return null;
		}

		// Obtain List of Media Files
		mediaFiles = vastInlineObject.getCreatives()
		        .getLinearCreative().getLinear()
		        .getMediaFiles().getMediaFileList();

		// Device-dependent bitrate cap; it is applied only when two files tie on aspect ratio.
		int maxBitrate = RFMUtils.getMaxBitrateForVideo(context);

		if (mediaFiles != null)
		{
			// Select MediaFiles
			for (MediaFile file : mediaFiles)
			{
				//skip Streaming type Media files
				if( file.getDelivery() != null && !file.getDelivery().equalsIgnoreCase(VASTUtils.DELIVERY_PROGRESSIVE) )
				{
					if (RFMLog.canLogVerbose())
					{
			            RFMLog.v(logTag, "adRequestStatus", "Skipping Streaming type Media file from VAST response");
		            }

					continue;
				}

				//rfm supported MIME　types　“video/mp4”and　“video/webm”
				if(file.getType().equals("video/mp4")|| file.getType().equals("video/webm") )
				{

					// The first accepted file becomes the candidate unconditionally, so it is kept
					// even if its bitrate exceeds maxBitrate.
					if(bestMatchedMedifile == null)
					{
						bestMatchedMedifile = file;
					}
					else
					{
						// Example: a 1280x720 player gives 1.778; a 640x480 best gives 1.333
						// (difference 0.444) and a 1920x1080 current gives 1.778 (difference 0),
						// so the current file replaces it.
						float idealAspectRatio = ((float)width/(float)height);
						float bestApectRatio = ((float)bestMatchedMedifile.getWidth()/(float)bestMatchedMedifile.getHeight());
						float currentApectRatio = ((float)file.getWidth()/(float)file.getHeight());

						//get Difference value between PlayerSize AspectRatio and Videos AspectRatio
						float idealAspectAndBest = Math.abs(bestApectRatio - idealAspectRatio);
						float idealAspectAndCurrent = Math.abs(currentApectRatio - idealAspectRatio);

						int bestMediaFileBitrate =  bestMatchedMedifile.getBitrateAsInt();

						// A strictly closer aspect ratio wins regardless of bitrate, so the later
						// bitrate check is skipped.
						if(idealAspectAndCurrent < idealAspectAndBest)
						{
							// current matches the target aspect ratio better
							bestMatchedMedifile = file;
							continue;
						}

						// Ties need exactly equal float differences, e.g. two 16:9 files. Example:
						// best 500, current 800, max 1000 selects current; a current of 1200 would
						// leave best unchanged.
						if(idealAspectAndCurrent == idealAspectAndBest)
						{
							/***
							 * Same aspect ratio match: prefer the higher bitrate
							 * as long as it does not exceed the max bitrate
							 */
							int currentBitrate = file.getBitrateAsInt();

							try
							{
				                if (RFMLog.canLogVerbose())
								{
									RFMLog.v(logTag, "adRequestStatus", " C =" + currentBitrate + " | best " + bestMediaFileBitrate + " | max = " + maxBitrate);
								}

								if (currentBitrate > bestMediaFileBitrate
		                                && currentBitrate <= maxBitrate)
								{
									bestMatchedMedifile = file;
								}
							}
							catch (Exception e)
							{
								if (RFMLog.canLogVerbose())
								{
									e.printStackTrace();
								}
							}
						}
					}

				}


			}
		}

		if(bestMatchedMedifile != null)
		{
			try
			{
				// The URL goes through RFMUtils.validateURL before parsing; any exception from
				// either step yields null rather than propagating.
				return Uri.parse(RFMUtils.validateURL(bestMatchedMedifile.getVideoUrl()));
			}
			catch(Exception e)
			{
				return null;
			}
		}
		else
		{
			if(RFMLog.canLogDebug())
            {
				RFMLog.d(logTag, "adRequestStatus", "Failed to obtain a media file from VAST response");
            }
		}


		return null;
	}

	/**
	 * Static, so it reflects the last hide or show call on any activity. It changes only when an
	 * action bar was actually found.
	 */
	private static boolean actionBarHidden = false;

	/***
	 * Util method to determine if ActionBar
	 * is hidden
	 * @return true if ActionBar is hidden
	 */
	public static boolean isActionBarHidden() {
		return actionBarHidden;
	}

	/**
	 * Reports true if either the platform action bar (API 11 and up) or a reflectively found
	 * support action bar is showing.
	 */
	@SuppressWarnings("rawtypes")
	 /**
	  * Util method to determine if ActionBar
	  * is showing
	  * @return true if ActionBar is showing
	  */
	public static boolean isActivityActionBarShowing(Activity containerActivity) {

		boolean isShowing = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ActionBar actionbar = containerActivity.getActionBar();
			if (actionbar != null)
			{
				isShowing = actionbar.isShowing();
			}
		}

		try
		{
			Class clazz = containerActivity.getClass();
			// getMethod finds only public methods, so activities without a public
			// getSupportActionBar throw here; the catch below leaves the platform result in place.
			Method method = clazz.getMethod("getSupportActionBar");
			Object supportActionbar = method.invoke(containerActivity);
			if (supportActionbar != null) {
				Method methodIsShowing = supportActionbar.getClass().getMethod("isShowing");
				Boolean supportIsShowing = (Boolean) methodIsShowing.invoke(supportActionbar);
				if (supportIsShowing) {
					isShowing = true;
				}
			}
		} catch (Exception e)
		{
			//Do nothing. Classes not found
		}
		return isShowing;
	}

	/**
	 * Hides both kinds of action bar when present; a failure in the reflective part does not undo
	 * the platform hide.
	 */
	@SuppressWarnings("rawtypes")
	 /**
	  * Util method to hide ActionBar if present.
	  */
	public static void hideActivityActionBar(Activity containerActivity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ActionBar actionBar = containerActivity.getActionBar();
			if (actionBar != null)
			{
				actionBar.hide();
				actionBarHidden = true;
			}
		}
		try
		{
			Class clazz = containerActivity.getClass();
			Method method = clazz.getMethod("getSupportActionBar");
			Object supportActionbar = method.invoke(containerActivity);
			if (supportActionbar != null) {
				Method methodHide = supportActionbar.getClass().getMethod("hide");
				methodHide.invoke(supportActionbar);
				actionBarHidden = true;
			}
		} catch (Exception e)
		{
			//Do nothing. Classes not found
		}

	}

	@SuppressWarnings("rawtypes")
	 /***
	  * Util method to show ActionBar if
	  * present.
	  */
	public static void showActivityActionBar(Activity containerActivity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ActionBar actionBar = containerActivity.getActionBar();
			if (actionBar != null)
			{
				actionBar.show();
				actionBarHidden = false;
			}
		}
		try
		{
			Class clazz = containerActivity.getClass();
			Method method = clazz.getMethod("getSupportActionBar");
			Object supportActionbar = method.invoke(containerActivity);
			if (supportActionbar != null) {
				Method methodShow = supportActionbar.getClass().getMethod("show");
				methodShow.invoke(supportActionbar);
				actionBarHidden = false;
			}
		} catch (Exception e)
		{
			//Do nothing. Classes not found
		}
	}
}
