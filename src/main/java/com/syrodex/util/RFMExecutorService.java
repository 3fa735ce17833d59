/*
 * Lazily created singleton that owns one cached thread pool for the SDK's background work.
 */
package com.syrodex.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one ExecutorService the SDK submits its background work to (downloads, tracking, reports).
 */
public class RFMExecutorService
{
	private static RFMExecutorService sInstance;

	/**
	 * A cached pool starts threads on demand and reuses idle ones, so a submitted task is never
	 * queued behind another.
	 */
	private final ExecutorService executorService = Executors.newCachedThreadPool();

	private RFMExecutorService()
	{
	}

	/**
	 * Synchronized so that two threads racing on first use still get the same instance and pool.
	 */
	public static synchronized RFMExecutorService instance()
	{
		if (sInstance == null)
		{
			sInstance = new RFMExecutorService();
		}
		return sInstance;
	}

	public ExecutorService getExecutorService()
	{
		return executorService;
	}
}
