/*
 * Loads bitmaps by url through three tiers: a ten-entry in-memory LRU map, the IMAGE file cache
 * named from the url's hash, and a FetchImageTask when both miss. A file hit is promoted into
 * memory, and a fetched bitmap is written to both caches before the caller's handler hears of it.
 * The memory map and the list of running fetches are static and guarded by the class lock, which
 * the synchronized clear() also takes.
 */
package com.syrodex.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrodex.util.CacheData;
import com.syrodex.util.FetchImageTask;
import com.syrodex.util.ImageResponseHandler;
import com.syrodex.util.RFMAsyncTask;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's image loader. An image is looked up in memory, then in the file cache
 * (RFMCacheManager, IMAGE type), and else fetched with FetchImageTask and kept in both. Call from
 * the UI thread.
 */
public class RFMImageManager
{
	private static final String LOG_TAG = "RFMImageManager";

	private static final RFMImageCacheMap<String, Bitmap> memoryCache = new RFMImageCacheMap<String, Bitmap>(10);
	/**
	 * Fetches in flight, so clear() can close them; each removes itself when it answers or fails
	 * to start.
	 */
	private static final List<FetchImageTask> pendingFetches = new ArrayList<FetchImageTask>();

	/**
	 * Hands the image at url to handler.sendResponse(url, bitmap, error): at once when it is cached,
	 * else when the fetch ends. A failed fetch gives a null bitmap.
	 */
	public static void loadImage(final String url, final ImageResponseHandler handler)
	{
		if (url == null || handler == null)
		{
			return;
		}
		Bitmap bitmap = getCachedBitmap(url, handler.getContext());
		if (bitmap != null)
		{
			handler.sendResponse(url, bitmap, null);
			return;
		}

		// A one-slot array lets the anonymous handler refer to its own task, which is only
		// assigned after the handler is built.
		final FetchImageTask[] fetch = new FetchImageTask[1];
		fetch[0] = new FetchImageTask(new ImageResponseHandler()
		{
			@Override
			public void sendResponse(String _url, Bitmap _bmp, String errorMessage)
			{
				synchronized (RFMImageManager.class)
				{
					pendingFetches.remove(fetch[0]);
				}
				if (_bmp != null)
				{
					cacheBitmap(url, _bmp, handler.getContext());
				}
				// The caller hears the url it asked for, not the one the task reports.
				handler.sendResponse(url, _bmp, errorMessage);
			}

			@Override
			public Context getContext()
			{
				return handler.getContext();
			}
		});
		// Registered before the task starts, so clear() can close it from then on.
		synchronized (RFMImageManager.class)
		{
			pendingFetches.add(fetch[0]);
		}
		try
		{
			RFMAsyncTask.executeOnExecutor(fetch[0], url);
		}
		catch (Exception e)
		{
			synchronized (RFMImageManager.class)
			{
				pendingFetches.remove(fetch[0]);
			}
			// A task that cannot start still answers the handler, with a null bitmap and the
			// exception's message.
			handler.sendResponse(url, null, "Failed to fetch image " + url + ": " + e.getMessage());
		}
	}

	/**
	 * Empties the memory cache and drops the pending fetches' results; the file cache stays.
	 */
	public static synchronized void clear()
	{
		memoryCache.clear();
		for (FetchImageTask fetch : pendingFetches)
		{
			fetch.close();
		}
		pendingFetches.clear();
	}

	private static Bitmap getCachedBitmap(String url, Context context)
	{
		// Only the map lookup holds the lock; file reads and decoding run outside it.
		synchronized (RFMImageManager.class)
		{
			Bitmap bitmap = memoryCache.get(url);
			if (bitmap != null)
			{
				return bitmap;
			}
		}
		// Without a context the file cache cannot be reached, so a memory miss is a miss.
		if (context == null)
		{
			return null;
		}
		InputStream in = null;
		try
		{
			CacheData data = RFMCacheManager.instance(context).get(cacheFileName(url), RFMCacheManager.IMAGE);
			if (data == null || data.getInputStream() == null)
			{
				return null;
			}
			in = data.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap != null)
			{
				synchronized (RFMImageManager.class)
				{
					memoryCache.put(url, bitmap);
				}
				if (RFMLog.canLogDebug())
				{
					RFMLog.d(LOG_TAG, "image", "Image loaded from file cache " + url);
				}
			}
			return bitmap;
		}
		catch (Exception e)
		{
			// Any failure reading or decoding counts as a miss, so loadImage goes on to fetch.
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return null;
		}
		finally
		{
			close(in);
		}
	}

	private static void cacheBitmap(String url, Bitmap bitmap, Context context)
	{
		synchronized (RFMImageManager.class)
		{
			// Put in memory first, so it is served from memory even when there is no context to
			// write the file.
			memoryCache.put(url, bitmap);
		}
		if (context == null)
		{
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole image is encoded as PNG in memory and handed to the file cache as a byte
		// stream.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		RFMCacheManager.instance(context).cache(cacheFileName(url),
				new CacheData(url, new ByteArrayInputStream(out.toByteArray()), RFMCacheManager.IMAGE));
	}

	/**
	 * The url's hash, made positive as DownloadStreamTask does, named as an IMAGE file: "12345_i.png".
	 */
	private static String cacheFileName(String url)
	{
		// Reads and writes both name the file here, so a url maps to the same entry each time; a
		// hash of -12345 becomes 12345.
		int hash = url.hashCode();
		if (hash < -1)
		{
			hash = (-1) * hash;
		}
		return RFMCacheManager.getCacheFileName(new CacheData(Integer.toString(hash),
				new ByteArrayInputStream(new byte[0]), RFMCacheManager.IMAGE));
	}

	private static void close(InputStream in)
	{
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
