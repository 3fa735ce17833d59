/*
 * A single call with no result; what a task still does after cancelTask is left to each
 * implementer.
 */
package com.syrodex.sdk;

/**
 * A pending request task that can be stopped before it reports back.
 */
public interface CancelableTask
{
	public void cancelTask();
}
