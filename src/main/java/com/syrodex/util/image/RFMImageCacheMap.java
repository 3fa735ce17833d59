/*
 * Keeps entries in access order, so each get moves its entry last, and after each put drops the
 * eldest once size passes capacity.
 */
package com.syrodex.util.image;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most its capacity of entries; the least recently used one goes first.
 */
public class RFMImageCacheMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final int capacity;

	public RFMImageCacheMap(int capacity)
	{
		super(capacity + 1, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		// With capacity 10, an 11th key drops the least recently used one.
		return size() > capacity;
	}
}
