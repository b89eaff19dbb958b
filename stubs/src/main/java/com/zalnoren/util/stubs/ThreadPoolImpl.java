/*
 * Stand-in for the thread pool service of the framework around the HTTP bundle: the
 * implementation of com.zalnoren.util.threadpool.ThreadPoolManager that StubsActivator registers.
 */
package com.zalnoren.util.stubs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import com.zalnoren.util.threadpool.ThreadPoolManager;

/**
 * A cached pool of daemon threads: idle threads are reused, new ones are made when all are busy.
 */
public class ThreadPoolImpl implements ThreadPoolManager {

	private static final String IDLE_NAME = "Pool Thread";

	private ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, IDLE_NAME);
			t.setDaemon(true);
			return t;
		}
	});

	public void executeNoDelay(final Runnable job, final int priority, final String name) {
		Runnable task = new Runnable() {
			public void run() {
				Thread t = Thread.currentThread();
				if (name != null) t.setName(name);
				t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
				try {
					job.run();
				} catch (Throwable th) {
					System.err.println("[ThreadPool] Error in job " + name);
					th.printStackTrace();
				} finally {
					t.setName(IDLE_NAME);
					t.setPriority(Thread.NORM_PRIORITY);
				}
			}
		};
		try {
			executor.execute(task);
		} catch (RejectedExecutionException ree) {
			// pool already closed: run the job in a thread of its own
			Thread t = new Thread(task, IDLE_NAME);
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Lets running jobs finish; takes no new ones.
	 */
	public void close() {
		executor.shutdown();
	}
}
