/*
 * Logs each uncaught exception with its thread name and message, and does nothing else.
 */
package com.evmefen.etarab.core;

import com.evmefen.etarab.util.Logger;

public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.e(getClass(), thread.getName() + " | " + ex.getMessage(), ex);
	}

}
