/*
 * Keeps whatever handler is the default when this instance is built. uncaughtException prints the
 * stack trace into a string, logs it as fatal with the thread's name, then delegates.
 */
package com.AlreZa.Manager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception and its stack trace to the app's log, then hands it on to the
 * handler that was the default before, so the app ends as it would have.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public CustomExceptionHandler() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		Logger.write("CustomExceptionHandler: uncaught exception in " + thread.getName() + ": " + trace, Logger.LOGGER_FATAL);
		// With no earlier default handler, the exception ends here once it is logged.
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}
