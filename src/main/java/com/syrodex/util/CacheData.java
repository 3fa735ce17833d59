/*
 * Read-only holder of one cache entry's key, data stream and data type, passed between a cache
 * service and its callers.
 */
package com.syrodex.util;

import java.io.InputStream;

/**
 * One cache entry: its key (a file path when read back from AppCacheService), its data stream
 * and its RFMCacheManager data type (IMAGE, VIDEO or TEXT).
 */
public class CacheData
{
	private String		key;
	private InputStream	inputStream;
	private int			dataType;

	public CacheData(String key, InputStream inputStream, int dataType)
	{
		this.key = key;
		this.inputStream = inputStream;
		this.dataType = dataType;
	}

	public String getKey()
	{
		return key;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public int getDataType()
	{
		return dataType;
	}
}
