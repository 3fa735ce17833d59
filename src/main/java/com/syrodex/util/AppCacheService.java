/*
 * Stores cache entries as files in one directory, each file's path being the directory's path with
 * the key appended directly. cacheData copies a CacheData's input stream into that file. getData
 * opens the file again as a new stream wrapped in a CacheData, and removeData deletes it. The
 * directory comes from the Context's cache dir or from a given path, and is created if missing.
 */
package com.syrodex.util;

import android.content.Context;

import com.syrodex.util.image.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AppCacheService implements CacheServiceIF<CacheData>
{
	private File cacheDir;

	public AppCacheService(Context context)
	{
		// Find the dir to save cached data
		cacheDir = context.getCacheDir();
		if(RFMLog.canLogDebug())
		{
			RFMLog.d("RFMCache", "adRequestStatus", "Cache directory for SDK " + cacheDir.getAbsolutePath());
		}
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
	}
	/**
	 * constructor for exist AppCacheService
	 * @param cacheDirStr
	 */

	public AppCacheService(String cacheDirStr)
	{
		cacheDir=new File(cacheDirStr);
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
	}
	

	@Override
	public boolean cacheData(String key, CacheData data)
	{
		try
		{
			// A null entry or a null stream writes nothing but still returns true.
			if (data != null && data.getInputStream() != null)
			{
				File f = new File(cacheDir.getPath() + key);
				OutputStream os = new FileOutputStream(f);
				boolean copied = false;
				try
				{
					ImageUtils.CopyStream(data.getInputStream(), os);
					copied = true;
				}
				finally
				{
					// A copy that fails partway leaves no partial file behind.
					os.close();
					if (!copied)
					{
						f.delete();
					}
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			if(RFMLog.canLogVerbose()){
				ex.printStackTrace();
			}
			return false;
		}
	}

	@Override
	public CacheData getData(String key, int dataType)
	{
		try
		{
			File f = new File(cacheDir.getPath() + key);
			// Throws, and so returns null, when no file exists for the key; the stream is left
			// open for the caller to close.
			FileInputStream inputStream = new FileInputStream(f);
			return new CacheData(f.getAbsolutePath(), inputStream, dataType);
		}
		catch (Exception ex)
		{
			if(RFMLog.canLogVerbose()){
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean removeData(String key)
	{
		try
		{
			File f = new File(cacheDir.getPath() + key);
			if (!f.exists())
			{
				return false;
			}
			return f.delete();
		}
		catch (Exception ex)
		{
			if(RFMLog.canLogVerbose()){
				ex.printStackTrace();
			}
			return false;
		}
	}
}
