/*
 * init keeps the application context and the screen metrics, and registers a callback that
 * refetches the metrics on each configuration change. getDisplayMetrics returns the kept metrics,
 * or fetches fresh ones when none are kept. release unregisters the callback and drops both. All
 * metric access, the callback included, is synchronized on the class. The status bar and
 * full-screen helpers read the given context directly and keep nothing.
 */
package com.syrodex.sdk.ui.mediator;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.syrodex.util.RFMUtils;

/**
 * Display metrics, status bar height and the full-screen flag of the Activity's window. Between
 * init and release the metrics are kept, and renewed when the configuration (e.g. rotation)
 * changes.
 */
public class DisplayUtils
{
	private static Context appContext;
	private static DisplayMetrics metrics;

	private static final ComponentCallbacks configCallbacks = new ComponentCallbacks()
	{
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			// Locks the class like the synchronized static methods, so a release cannot interleave
			// with the refetch.
			synchronized (DisplayUtils.class)
			{
				if (appContext != null)
				{
					metrics = RFMUtils.fetchScreenSize(appContext);
				}
			}
		}

		@Override
		public void onLowMemory()
		{
		}
	};

	public static synchronized void init(Context context)
	{
		// Registers once however often init runs; later calls only refresh the metrics from the
		// given context.
		if (appContext == null)
		{
			appContext = context.getApplicationContext();
			appContext.registerComponentCallbacks(configCallbacks);
		}
		metrics = RFMUtils.fetchScreenSize(context);
	}

	public static synchronized void release()
	{
		if (appContext != null)
		{
			appContext.unregisterComponentCallbacks(configCallbacks);
			appContext = null;
		}
		metrics = null;
	}

	public static synchronized DisplayMetrics getDisplayMetrics(Context context)
	{
		// Before init or after release, every call fetches anew without keeping the result.
		return metrics != null ? metrics : RFMUtils.fetchScreenSize(context);
	}

	public static int getStatusBarHeight(Context context)
	{
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Returns 0 when the platform has no such dimension resource.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * True when the context is an Activity whose window hides the status bar.
	 */
	public static boolean isFullScreen(Context context)
	{
		if (context instanceof Activity)
		{
			int flags = ((Activity) context).getWindow().getAttributes().flags;
			return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		}
		return false;
	}
}
