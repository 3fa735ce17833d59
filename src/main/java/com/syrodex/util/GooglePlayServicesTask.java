/*
 * Looks up the device's advertising ID and limit-ad-tracking flag from Google Play services,
 * falling back to the Android device ID from RFMUtils. fetchAdvertisingInfoAsTask builds the task
 * and starts it on RFMAsyncTask's executor. doInBackground stores the map in advertisingInfo, and
 * onPostExecute passes it, with the context and log tag, to the handler on the main thread.
 * close() drops the handler and map, so a later onPostExecute delivers nothing.
 * fetchAdvertisingInfo is static and can be called directly, but it blocks while it queries Play
 * services.
 */
package com.syrodex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GooglePlayServicesTask extends AsyncTask<String, Void, String>
{

	public static final String LOG_TAG = "GooglePlayServicesTask";
	private Boolean loading = false;
	private GooglePlayServiceHandler playServiceHandler;
	private Context context = null;
	private String logTag = null;
	/**
	 * Replaced by doInBackground's result; null when both lookups failed.
	 */
	private HashMap<String,String> advertisingInfo= new HashMap<String,String>();
	
	public static final String ADVERTISING_ID = "AdvertisingId";
	public static final String DEVICE_ID = "DeviceId";
	public static final String LIMITED_ADTRACKING = "LimitedAdTracking";
	

	public GooglePlayServicesTask(GooglePlayServiceHandler _playServiceHandler, Context _context,String tag)
	{
		super();
		this.playServiceHandler = _playServiceHandler;
		this.context = _context;
		this.logTag = tag;
	}

	@Override
	protected String doInBackground(String... params)
	{
		return loadAdvertisingInfo(params);
	}

	protected String loadAdvertisingInfo(String... params)
	{
		loading = true;
		advertisingInfo = fetchAdvertisingInfo(context);
		// The result string is unused; the map travels through the advertisingInfo field instead.
		return null;
	}

	@Override
	protected void onPostExecute(String result)
	{
		deliverAdvertisingInfo(result);
	}

	protected void deliverAdvertisingInfo(String _response)
	{
		synchronized (loading)
		{
			loading = false;
			if (playServiceHandler != null)
			{
				// advertisingInfo may be null here when neither ID could be read.
				playServiceHandler.sendAdvertisingInfo(advertisingInfo,context,logTag);
			}
		}
	}

	/**
	 * Returns one of three results. A map with ADVERTISING_ID and LIMITED_ADTRACKING comes back
	 * when Play services reports SUCCESS and returns info. Otherwise it is a map with only
	 * DEVICE_ID, or null if reading the device ID throws.
	 */
	@SuppressLint("UseValueOf")
	public static HashMap<String,String> fetchAdvertisingInfo(Context mContext)
	{
		AdvertisingIdClient.Info info = null;
		try
		{
			// Only a SUCCESS availability result leads to the advertising ID call; any other code
			// skips straight to the device ID fallback.
			if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS){
				info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
			}else{
				if(RFMLog.canLogInfo())
				{
					RFMLog.i(LOG_TAG, "fetchadvertizingInfo", "GooglePlayServices is not Available");
				}
			}
		}
		catch (IOException e)
		{
			// This and each following catch log the same description with the exception message at
			// ERROR, leaving info null so the device ID fallback runs.
			if(RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			Map<String, Object> map = new WeakHashMap<String, Object>();
			map.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
			map.put("error", e.getMessage());
			RFMLog.formatLog(LOG_TAG, "error", map, RFMLog.ERROR);
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			if(RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			Map<String, Object> map = new WeakHashMap<String, Object>();
			map.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
			map.put("error", e.getMessage());
			RFMLog.formatLog(LOG_TAG, "error", map, RFMLog.ERROR);
		}
		catch (IllegalStateException e)
		{
			if(RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			Map<String, Object> map = new WeakHashMap<String, Object>();
			map.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
			map.put("error", e.getMessage());
			RFMLog.formatLog(LOG_TAG, "error", map, RFMLog.ERROR);
		}
		catch (GooglePlayServicesRepairableException e)
		{
			if(RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			
			Map<String, Object> map = new WeakHashMap<String, Object>();
			map.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
			map.put("error", e.getMessage());
			RFMLog.formatLog(LOG_TAG, "error", map, RFMLog.ERROR);
		}
		catch (Exception e)
		{
			if(RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			Map<String, Object> map = new WeakHashMap<String, Object>();
			map.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
			map.put("error", e.getMessage());
			RFMLog.formatLog(LOG_TAG, "error", map, RFMLog.ERROR);
		}

		if (info != null)
		{
			String id = info.getId();
			boolean isLAT = info.isLimitAdTrackingEnabled();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(ADVERTISING_ID, id);
			// Stored as the text "true" or "false".
			map.put(LIMITED_ADTRACKING, Boolean.toString(isLAT));
			if(RFMLog.canLogInfo())
			{
				RFMLog.formatLog(LOG_TAG, "deviceInfo", map, RFMLog.INFO);
			}
			return map;
		}
		else
		{
			try
			{
				HashMap<String, String> map = new HashMap<String, String>();
				// Reached both when Play services is unavailable and when the lookup threw.
				String androidId = RFMUtils.fetchDeviceId(mContext);
				if(RFMLog.canLogInfo())
				{
					RFMLog.i(LOG_TAG, "deviceInfo", "Failed to obtain device info from GooglePlayServerice, using device Id"+androidId);
				}
				map.put(DEVICE_ID,androidId);
				return map;
			}
			catch (Exception e)
			{
				if(RFMLog.canLogVerbose())
				{
					e.printStackTrace();
				}
				
				Map<String, Object> map = new WeakHashMap<String, Object>();
				map.put("desc", "Failed to device Id on device with Andorid version:"+Build.VERSION.SDK_INT);
				map.put("error", e.getMessage());
				RFMLog.formatLog(LOG_TAG, "error", map, RFMLog.ERROR);
			}
		}
		// Reached only when reading the device ID threw.
		return null;
	}

	public void close()
	{
		synchronized (loading)
		{
			loading = false;
			playServiceHandler = null;
			advertisingInfo = null;
		}
	}

//fetch AdInfo Asynchronously
	public static GooglePlayServicesTask fetchAdvertisingInfoAsTask(GooglePlayServiceHandler playServiceHandler,Context context,String logTag){
		GooglePlayServicesTask playServicesTask = new GooglePlayServicesTask(playServiceHandler, context, logTag);
		try{
			// A failure here is only logged; the task is returned either way so the caller can
			// close() it.
			RFMAsyncTask.executeOnExecutor(playServicesTask, new String[0]);
		}catch (Exception e){
			if(RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			Map<String, Object> map = new WeakHashMap<String, Object>();
			map.put("desc", "Failed to fetch Advertizing info from GooglePlayServices on device with Andorid version:"+Build.VERSION.SDK_INT);
			map.put("error", e.getMessage());
			RFMLog.formatLog(LOG_TAG, "error", map, RFMLog.ERROR);
		}
		return playServicesTask;
	}
}
