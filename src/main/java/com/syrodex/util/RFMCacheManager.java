/*
 * The first instance() call, with either a Context or a directory path, builds the shared instance
 * and fixes its directory; later calls return it and ignore their argument. Overloads taking a
 * CacheServiceIF send one operation to that service, or to the built-in one when passed null.
 * getCacheFileName derives a file name from a CacheData's key and data type. Most methods catch
 * failures and return false or null instead of throwing.
 */
package com.syrodex.util;

import android.content.Context;

import com.syrodex.sdk.AdResponse;
import com.syrodex.util.image.RFMImageCacheMap;
import com.syrodex.util.image.RFMImageManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Process-wide singleton pairing an in-memory map with a file-backed CacheServiceIF. Strings are
 * cached separately, in memory and in AdResponse's preferences.
 */
public class RFMCacheManager
{
	private CacheServiceIF	cacheService;
	
	private RFMImageCacheMap<String, CacheData> memoryCache = new RFMImageCacheMap<String, CacheData>(20);
	/**
	 * 20 is only the initial capacity; entries stay until removeString or clearAllString.
	 */
	private LinkedHashMap<String,String> stringCache	= new LinkedHashMap<String,String>(20);

	private static RFMCacheManager		sInstance	= null;

	private long				currentSize	= 0;
	private long				sizeLimit	= 1000000;

	
	private Map<TaskResponseHandler, String> handlerTags = Collections.synchronizedMap(new WeakHashMap<TaskResponseHandler, String>());

	public static final String IMAGE_STR ="_i";
	public static final String VIDEO_STR ="_v";
	public static final String TEXT_STR ="_t";

	/**
	 * Data types read by getCacheFileName to choose the file name suffix.
	 */
	public static final int IMAGE = 0;
	public static final int VIDEO = 1;
	public static final int TEXT = 2;
	
	@Retention(RetentionPolicy.SOURCE)
	public @interface DATA_TYPE {}
	
	private RFMCacheManager(Context context)
	{
		this.cacheService = new AppCacheService(context);
	}
	
	/**
	 * constructor for exist cache directory
	 * @param cacheDirStr
	 */
	private RFMCacheManager(String cacheDirStr)
	{
		this.cacheService = new AppCacheService(cacheDirStr);
	}

	public static RFMCacheManager instance(Context context)
	{
		if (sInstance == null)
		{
			// Both overloads lock the same class object, so only one of them can create the
			// instance.
			synchronized (RFMImageManager.class)
			{
				if (sInstance == null)
				{
					sInstance = new RFMCacheManager(context);
				}
			}
		}
		return sInstance;
	}
	
	public static RFMCacheManager instance(String cacheDirStr)
	{
		if (sInstance == null)
		{
			synchronized (RFMImageManager.class)
			{
				if (sInstance == null)
				{
					sInstance = new RFMCacheManager(cacheDirStr);
				}
			}
		}
		return sInstance;
	}

	public void setLimit(long new_limit)
	{
		sizeLimit = new_limit;
	}

	public CacheData get(String fileCacheKey, int dataType)
	{
		try
		{
			CacheData data = null;
			if (memoryCache.containsKey(fileCacheKey))
			{
				data = memoryCache.get(fileCacheKey);
			}
			// Both constructors set cacheService, so the result comes from the file service: a new
			// CacheData with a fresh stream, or null when no file exists. The memory entry is
			// returned only if cacheService is null.
			return cacheService != null ? (CacheData) cacheService.getData(fileCacheKey, dataType) : data;
		}
		catch (NullPointerException e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	public boolean cache(String fileCacheKey, CacheData data)
	{	
		try
		{
			if (fileCacheKey == null)
			{
				return false;
			}
			// The memory entry holds the same CacheData object that the service then writes to
			// disk.
			memoryCache.put(fileCacheKey, data);
			if (cacheService != null)
			{
				// The service's result is not checked, so true is returned even when the file
				// write reported failure.
				cacheService.cacheData(fileCacheKey, data);
			}
			return true;
		}
		catch (Throwable e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return false;
		}
	}

	public CacheData get(String fileCacheKey, int dataType, CacheServiceIF cacheService)
	{
		try
		{
			CacheData data = null;
			if (memoryCache.containsKey(fileCacheKey))
			{
				data = memoryCache.get(fileCacheKey);
			}
			// Precedence: the passed service, then the built-in service, then the memory entry.
			return (cacheService != null ? (CacheData) cacheService.getData(fileCacheKey, dataType) : (this.cacheService == null ? data : (CacheData) this.cacheService.getData(fileCacheKey,dataType)));
		}
		catch (NullPointerException e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	public boolean cache(String fileCacheKey, CacheData data, CacheServiceIF cacheService)
	{
		try
		{
			if (fileCacheKey == null)
			{
				return false;
			}
			// Unlike cache(), falls back to the built-in service when none is passed.
			memoryCache.put(fileCacheKey, data);
			if (cacheService != null)
			{
				cacheService.cacheData(fileCacheKey, data);
			}
			else if (this.cacheService != null)
			{
				this.cacheService.cacheData(fileCacheKey, data);
			}
			return true;
		}
		catch (Throwable e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Looks in memory first, then AdResponse's preferences. A value read from prefs is not put back into
	 * memory.
	 */
	public String getString(Context activity, String fileCacheKey)
	{
		String data = null;
		try
		{
			data = stringCache.get(fileCacheKey);
			if (data == null)
			{
				data =AdResponse.readFromCache(activity, fileCacheKey);
			}
		}
		catch (Exception e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
		}
		return data;
	}

	public boolean cacheString(Context activity, String fileCacheKey, String data)
	{
		try
		{
			if (fileCacheKey == null)
			{
				return false;
			}
			// Memory is written first; if saving to preferences throws, the memory entry stays and
			// false is returned.
			stringCache.put(fileCacheKey, data);
			AdResponse.saveToCache(activity, fileCacheKey, data);
			return true;
		}
		catch (Throwable e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return false;
		}
	}

	

	public boolean removeString(Context activity, String fileCacheKey)
	{
		try
		{
			if (fileCacheKey == null)
			{
				return false;
			}
			stringCache.remove(fileCacheKey);
			AdResponse.removeFromCache(activity, fileCacheKey);
			return true;
		}
		catch (Throwable e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return false;
		}
	}

	public boolean clearAllString(Context activity)
	{
		try
		{
			// A null activity returns false before either store is touched.
			if (activity == null)
			{
				return false;
			}
			stringCache.clear();
			AdResponse.clearAllCache(activity);
			return true;
		}
		catch (Throwable e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return false;
		}
	}
	

	public boolean remove(String fileCacheKey)
	{
		try
		{
			if (fileCacheKey == null)
			{
				return false;
			}
			// Removes from memory and disk; returns true even when no file existed, since
			// removeData's result is ignored.
			memoryCache.remove(fileCacheKey);
			if (cacheService != null)
			{
				cacheService.removeData(fileCacheKey);
			}
			return true;
		}
		catch (Throwable e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return false;
		}
	}

	public boolean remove(String fileCacheKey, CacheServiceIF cacheService)
	{
		try
		{
			if (fileCacheKey == null)
			{
				return false;
			}
			memoryCache.remove(fileCacheKey);
			if (cacheService != null)
			{
				cacheService.removeData(fileCacheKey);
			}
			else if (this.cacheService != null)
			{
				this.cacheService.removeData(fileCacheKey);
			}
			return true;
		}
		catch (Throwable e)
		{
			if (RFMLog.canLogVerbose())
			{
				e.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * Clears only the memory map and currentSize; files and cached strings are kept.
	 */
	public void clear()
	{
		try
		{
			if (memoryCache != null)
			{
				memoryCache.clear();
			}
			currentSize = 0;
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	public static String getCacheFileName(CacheData cacheData)
	{
		// Null when the data, its stream or its key is missing, or for a type other than the three
		// constants.
		if (cacheData == null || cacheData.getInputStream() == null || cacheData.getKey() == null){
			return null;
		}
		
		// Example: key "123" gives "123_i.png" for IMAGE, "123_v" for VIDEO and "123_t" for TEXT.
		switch (cacheData.getDataType())
		{
			case IMAGE:
				return cacheData.getKey() + IMAGE_STR + ".png";
			case VIDEO:
				return cacheData.getKey() + VIDEO_STR;
			case TEXT:
				return cacheData.getKey() + TEXT_STR;
		}
		return null;
	}
}
