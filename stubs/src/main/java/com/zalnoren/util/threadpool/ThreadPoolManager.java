/*
 * Stand-in for the maker's utility library: com.zalnoren.util.threadpool.ThreadPoolManager, the
 * thread pool service of the framework around the bundle (registered by
 * com.zalnoren.util.stubs.StubsActivator).
 */
package com.zalnoren.util.threadpool;

/**
 * Runs jobs in pooled threads.
 */
public interface ThreadPoolManager {

	/**
	 * Starts job at once in a pooled thread that carries the given priority and name while the
	 * job runs.
	 */
	public void executeNoDelay(Runnable job, int priority, String name);
}
