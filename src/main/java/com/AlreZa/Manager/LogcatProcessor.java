/*
 * run is meant for its own thread: it starts logcat, copies each output line to
 * Logger.writeToFile, and stops on interrupt or when the output ends. The finally block destroys
 * the process on every exit, failures included.
 */
package com.AlreZa.Manager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads the device log from the logcat tool in time format, line by line, and writes each line to
 * the log files until the thread is interrupted; then it ends the tool.
 */
public class LogcatProcessor implements Runnable {

	public void run() {
		Process logcat = null;
		try {
			logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			String line;
			// Interruption is checked only between lines, so a readLine that is waiting for output
			// is not cut short by it.
			while (!Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
				Logger.writeToFile(line);
			}
		} catch (Exception e) {
			android.util.Log.e("CPMobile", "LogcatProcessor: " + e);
		} finally {
			if (logcat != null)
				logcat.destroy();
		}
	}
}
