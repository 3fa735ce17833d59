/*
 * Generic contract for a key-addressed cache: store an entry, fetch it by key and data type, or
 * remove it.
 */
package com.syrodex.util;

/**
 * A store for cached entries addressed by key.
 */
public interface CacheServiceIF<T>
{
	public boolean cacheData(String key, T data);

	/**
	 * Returns null when nothing is stored under the key.
	 */
	public T getData(String key, int dataType);

	public boolean removeData(String key);
}
