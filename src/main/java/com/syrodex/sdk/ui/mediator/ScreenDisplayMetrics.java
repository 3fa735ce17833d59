/*
 * Captures the display metrics, status-bar height, title-bar height and full-screen flag once,
 * when the object is built, and answers every later size query from those stored values. Pixel
 * sizes come straight from the stored metrics. Sizes in dp divide those pixels by the density.
 * Content height and bottom also take off the bars unless the app is full screen. The title-bar
 * height is worked out from where the window's content view starts.
 */
package com.syrodex.sdk.ui.mediator;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;

import com.syrodex.util.RFMLog;

/**
 * Retrieves Device display metrics like width, height, density, whether the app is full screen, status bar and title bar heights.
 */
class ScreenDisplayMetrics {

	/**
	 * Raw display metrics; every size getter reads widthPixels, heightPixels or density from here.
	 */
	private DisplayMetrics metrics;
	private int statusBarHeight;
	private int titleBarHeight;
	private boolean fullScreen;
	/**
	 * Top of the window content view in pixels; it stays 0 when it cannot be read, and then
	 * getContentBottom equals the content height.
	 */
	private int contentTop;
	
	protected ScreenDisplayMetrics(Context context) {
		metrics = DisplayUtils.getDisplayMetrics(context);
		statusBarHeight = DisplayUtils.getStatusBarHeight(context);

		// if contentTop is > 0, the space between the status bar and the content is taken as the title bar.
		try {
			// A non-Activity context fails the cast, and a missing content view fails the lookup;
			// both cases land in the catch with contentTop and titleBarHeight left at 0.
			contentTop = ((Activity) context).getWindow().findViewById(
					Window.ID_ANDROID_CONTENT).getTop();
			if (contentTop > 0) {
				// With contentTop 243 and a 75-pixel status bar, the title bar is 243 - 75 = 168
				// pixels.
				titleBarHeight = contentTop - statusBarHeight;
			} else {
				titleBarHeight = 0;
			}
		} catch (Exception ex) {
			if (RFMLog.canLogVerbose()) {
				ex.printStackTrace();
			}
			titleBarHeight = 0;
		}

		fullScreen = DisplayUtils.isFullScreen(context);

		if (RFMLog.canLogVerbose()) {
			RFMLog.v("ScreenDisplayMetrics", "deviceInfo", 
					"Device Screen details in pixels, width= "
							+ metrics.widthPixels + ", height= "
							+ metrics.heightPixels + ", density= "
							+ metrics.density + ", Full Screen App= "
							+ fullScreen + ", Status Bar Height= "
							+ statusBarHeight
							+ ", titleBar Height=" + titleBarHeight);
		}
	}

	protected float getDensity() {
		return metrics.density;
	}

	protected int getScreenWidth() {
		return metrics.widthPixels;
	}

	protected int getScreenHeight() {
		return metrics.heightPixels;
	}

	/**
	 * Converts pixels to dp with truncation, e.g. 1080 pixels at density 3.0 gives 360; a zero
	 * density returns the pixel value instead of dividing by it.
	 */
	protected int getScreenWidthDp() {
		if (metrics.density > 0) {
			return (int) (metrics.widthPixels / metrics.density);
		}
		return metrics.widthPixels;
	}

	protected int getScreenHeightDp() {
		if (metrics.density > 0) {
			return (int) (metrics.heightPixels / metrics.density);
		}
		return metrics.heightPixels;
	}
	
	/**
	 * With the numbers below, this gives 243 + 1677 = 1920.
	 */
	protected int getContentBottom() {
		return contentTop +  getContentHeight();
	}

	/**
	 * Full-screen apps get the whole display height; otherwise both bars are removed, e.g. 1920 -
	 * 75 - 168 = 1677.
	 */
	protected int getContentHeight() {
		if (fullScreen) {
			return metrics.heightPixels;
		} else {
			return metrics.heightPixels - statusBarHeight - titleBarHeight;
		}
	}

	/**
	 * The same height as getContentHeight, converted to dp with truncation: 1677 pixels at density
	 * 3.0 gives 559.
	 */
	protected int getContentHeightDp() {
		if (fullScreen) {
			if (metrics.density > 0) {
				return (int) (metrics.heightPixels / metrics.density);
			}
			return metrics.heightPixels;
		} else {
			if (metrics.density > 0) {
				return (int) ((metrics.heightPixels - statusBarHeight - titleBarHeight) / metrics.density);
			}
			return (metrics.heightPixels - statusBarHeight - titleBarHeight);
		}
	}
}
