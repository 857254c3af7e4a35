/*
 * Builds a named thread for a given Runnable with the chosen daemon flag, and logs any exception
 * escaping run through this class's logger.
 */
package com.fenvetix.msc.common.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程类
 */
public class FenvetixThread extends Thread {
	
	final private Logger log = LoggerFactory.getLogger(getClass());

	public FenvetixThread(String name, Runnable runnable, boolean daemon) {
		super(runnable, name);
		this.setDaemon(daemon);
		this.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				log.error("Uncaught exception in " + name + ": ", e);
			}
		});
	}
}
