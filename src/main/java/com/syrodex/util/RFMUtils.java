/*
 * Static helpers plus a few process-wide singletons: an id counter, a lazily created cookie store
 * and HTTP context, and a hardware acceleration flag. The URL helpers classify links by scheme,
 * host text or path extension, and getMaxBitrateForVideo maps the active connection to one of the
 * BITRATE constants.
 */
package com.syrodex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers shared by the SDK: URLs, device and screen info, ids, the shared cookie store.
 */
public class RFMUtils
{
	private static final String LOG_TAG = "RFMUtils";

	/* Video bitrates in kbps, by the kind of the active connection */
	public static final int BITRATE_WIFI = 2000;
	public static final int BITRATE_4G = 1200;
	public static final int BITRATE_3G = 600;
	public static final int BITRATE_2G = 200;

	/* Links that an app outside the browser handles */
	private static final String[] SPECIAL_APP_SCHEMES = { "market:", "intent:", "sms:", "smsto:", "mms:",
			"mailto:", "geo:", "google.navigation:" };
	private static final String[] SPECIAL_APP_HOSTS = { "play.google.com/store", "market.android.com" };

	/* Video files, by extension */
	private static final String[] VIDEO_EXTENSIONS = { ".mp4", ".3gp", ".webm", ".mkv", ".m4v", ".mov", ".avi" };

	/**
	 * Starts at 1, so the first generateUniqueId returns 1.
	 */
	private static final AtomicInteger uniqueId = new AtomicInteger(1);

	private static CookieStore cookieStore;
	private static HttpContext httpContext;

	private static boolean hwAccelerationAllowed = true;

	/**
	 * Decodes %-escapes; "+" is kept, as it is in a URL.
	 */
	public static String decodeUrl(String url) throws Exception
	{
		// E.g. "a%20b+c" decodes to "a b+c".
		return Uri.decode(url);
	}

	/**
	 * Returns the trimmed URL when it is a well formed absolute URL (http and https need a host);
	 * throws MalformedURLException otherwise.
	 */
	public static String validateURL(String url) throws Exception
	{
		if (url == null)
		{
			throw new MalformedURLException("null URL");
		}
		String trimmed = url.trim();
		URL parsed = new URL(trimmed);
		parsed.toURI();
		String protocol = parsed.getProtocol();
		if (("http".equals(protocol) || "https".equals(protocol))
				&& (parsed.getHost() == null || parsed.getHost().length() == 0))
		{
			throw new MalformedURLException("no host in " + trimmed);
		}
		return trimmed;
	}

	public static boolean isValidURL(String url)
	{
		try
		{
			// Any exception from validateURL, including the one thrown for null, gives false.
			validateURL(url);
			return true;
		}
		catch (Exception e)
		{
			if (RFMLog.canLogDebug())
			{
				RFMLog.d(LOG_TAG, "url", "Invalid URL " + url + ": " + e.getMessage());
			}
			return false;
		}
	}

	public static String fetchDeviceId(Context context) throws Exception
	{
		// Settings.Secure.getString returns null when the setting is absent.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The full size of the default display in pixels.
	 */
	public static DisplayMetrics fetchScreenSize(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null)
		{
			wm.getDefaultDisplay().getMetrics(metrics);
		}
		else
		{
			// setTo copies the resource metrics, so a caller can change the result without
			// touching the shared instance.
			metrics.setTo(context.getResources().getDisplayMetrics());
		}
		return metrics;
	}

	public static int generateUniqueId()
	{
		// Thread-safe; after Integer.MAX_VALUE the counter wraps to negative numbers.
		return uniqueId.getAndIncrement();
	}

	public static synchronized CookieStore getCookieStoreInstance()
	{
		// Synchronized lazy creation, so every caller shares one store; the context below is
		// created the same way and is not tied to this store.
		if (cookieStore == null)
		{
			cookieStore = new BasicCookieStore();
		}
		return cookieStore;
	}

	public static synchronized HttpContext getHttpContextInstance()
	{
		if (httpContext == null)
		{
			httpContext = new BasicHttpContext();
		}
		return httpContext;
	}

	/**
	 * The highest video bitrate (kbps) that suits the active connection: Wi-Fi or Ethernet, else
	 * the mobile network's generation. With no known connection the 2G rate is used.
	 */
	@SuppressWarnings("deprecation")
	public static int getMaxBitrateForVideo(Context context)
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			// No connectivity service, no active network, or a network that is not connected all
			// count as 2G.
			if (info == null || !info.isConnected())
			{
				return BITRATE_2G;
			}
			if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)
			{
				return BITRATE_WIFI;
			}
			// E.g. LTE gives 1200, EDGE gives 200, and any subtype not listed, such as HSPA or
			// UMTS, gives 600.
			switch (info.getSubtype())
			{
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return BITRATE_2G;
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_NR:
					return BITRATE_4G;
				default:
					return BITRATE_3G;
			}
		}
		catch (Exception e)
		{
			// Any failure also falls back to the lowest rate.
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return BITRATE_2G;
		}
	}

	public static boolean isClassAvailable(String className)
	{
		try
		{
			Class.forName(className);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public static boolean isHwAccelerationAllowed()
	{
		return hwAccelerationAllowed;
	}

	public static void setHwAccelerationAllowed(boolean allowed)
	{
		// A process-wide flag with no synchronization; other code reads it through
		// isHwAccelerationAllowed.
		hwAccelerationAllowed = allowed;
	}

	/**
	 * True for links that an app other than the browser opens: app store, intent, sms, mail, maps.
	 */
	public static boolean isRequestSpecialAppLink(String url)
	{
		if (url == null)
		{
			return false;
		}
		String lower = url.trim().toLowerCase(Locale.US);
		for (String scheme : SPECIAL_APP_SCHEMES)
		{
			if (lower.startsWith(scheme))
			{
				return true;
			}
		}
		for (String host : SPECIAL_APP_HOSTS)
		{
			if (lower.contains(host))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the link's path ends in a video file extension.
	 */
	public static boolean isRequestVideoLink(String url)
	{
		if (url == null)
		{
			return false;
		}
		String path = Uri.parse(url.trim()).getPath();
		if (path == null)
		{
			return false;
		}
		path = path.toLowerCase(Locale.US);
		for (String ext : VIDEO_EXTENSIONS)
		{
			if (path.endsWith(ext))
			{
				return true;
			}
		}
		return false;
	}
}
