/*
 * Starts an AsyncTask on the shared thread pool with its parameters in one static call.
 */
package com.syrodex.util;

import android.os.AsyncTask;

/**
 * Runs the SDK's AsyncTasks side by side on the thread-pool executor, so a slow request does not
 * hold up the others queued on the serial default.
 */
public class RFMAsyncTask
{
	@SafeVarargs
	public static <Params> void executeOnExecutor(AsyncTask<Params, ?, ?> task, Params... params) throws Exception
	{
		// An AsyncTask runs only once; calling this again with the same task throws
		// IllegalStateException.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
