/*
 * Keeps a process-wide logging switch and uses it to gate appending timestamped lines to a pair of
 * rotating text files on external storage. The switch is stored in the private "settings_file"
 * preferences under "logs_enabled". Initialize must succeed once, with a Context, before
 * writeToFile does anything: it reads the switch, resolves logPath, creates the directory and,
 * when enabled, starts the LogcatProcessor thread. setEnable and isEnable keep the in-memory flag
 * and the stored preference in step, and setEnable also starts or stops that thread. write only
 * forwards to Android's log under one tag, whatever the switch says.
 */
package com.AlreZa.Manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class Logger {
	private static final String TAG = "CPMobile";
	/**
	 * Holds the instance fields enable, level and limitSize that the static methods read; enable
	 * starts true until Initialize or isEnable overwrite it from preferences.
	 */
	private static Logger INSTANCE = new Logger();
	private static boolean mInitilized = false;
	public static String logPath = "";
	private static File respath;
	
	public static int LOGGER_TRACE = android.util.Log.VERBOSE;
	public static int LOGGER_DEBUG = android.util.Log.DEBUG;
	public static int LOGGER_INFO = android.util.Log.INFO;
	public static int LOGGER_WARN = android.util.Log.WARN;
	public static int LOGGER_ERROR = android.util.Log.ERROR;
	/**
	 * Fatal reuses the ERROR priority, so write sends fatal messages through Log.e.
	 */
	public static int LOGGER_FATAL = android.util.Log.ERROR;
	private static Thread mlogCatProcessThread = null;
	
	public static Logger getInstance(){
		return INSTANCE;
	}
	/**
	 * Synchronized with stopThread, so concurrent callers cannot start two processor threads; a
	 * call while a thread is held does nothing.
	 */
	public static synchronized void startThread()
	{
		if(mlogCatProcessThread == null)
		{
			mlogCatProcessThread = new Thread(new LogcatProcessor());
			mlogCatProcessThread.start();
		}
	}
	public static synchronized void stopThread()
	{
		if (mlogCatProcessThread != null)
        {
			// The field is cleared before the interrupt so a following startThread creates a fresh
			// thread; the old thread is only interrupted, never joined.
			Thread moribund = mlogCatProcessThread;
			mlogCatProcessThread = null;
            moribund.interrupt();
        }
	}
	public static void Initialize(Context context)
	{
		
		// Every early return below leaves mInitilized false, so a later call retries, and
		// writeToFile stays a no-op until one call gets this far.
		if (mInitilized == false)
		{
			SharedPreferences settings = context.getSharedPreferences("settings_file", Context.MODE_PRIVATE);
			INSTANCE.enable = settings.getBoolean("logs_enabled", false);
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            
	       	String state = Environment.getExternalStorageState();
	        if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO){
	        	if( Environment.MEDIA_MOUNTED.equals(state)) {
	        		File temp = context.getExternalFilesDir(null);
	        		if (temp == null)
	        		{
	        			Log.v(TAG,"Logger: failed to get external storage dir");
	        			return;
	        		}
	        		// On API 8 and later the app-specific external directory is used; older
	        		// devices fall back to the storage root below.
	        		logPath = context.getExternalFilesDir(null).toString() + "/CheckPointLog/";
	        	}
	        	else
	        	{
	        		Log.v(TAG,"Logger: external storage not mounted");
	        		return;
	        	}
	        }
	        else { // for phones running OS older than 2.2 (FROYO)
	        	if( Environment.MEDIA_MOUNTED.equals(state)) {
	        		logPath = Environment.getExternalStorageDirectory().toString() + "/CheckPointLog/";
	        	}
	        	else
	        	{
	        		Log.v(TAG,"Logger: external storage not mounted");
	        		return;
	        	}
	        }
	        File respath = new File(logPath);
            respath.mkdirs();
            if(INSTANCE.enable){
            	if(mlogCatProcessThread == null)//if thread not initilized yet
            	{
            		startThread();
            	}
	        	
        }
		    mInitilized =	true;	
		}
	}
	public static void writeToFile(String line)
	{
		
		if(INSTANCE.enable)
		{
			if(mInitilized)
			{
				FileWriter fw = null;
				String state = Environment.getExternalStorageState();
				
	        	if( Environment.MEDIA_MOUNTED.equals(state)) {
	        		File f = null;
	        		String filename = logPath + "log1.txt";
	        		File tmp = new File(filename);
	        		if (tmp.length() > INSTANCE.limitSize){// rotate log1.txt to log2.txt once it exceeds limitSize
	        			// With limitSize 1,048,576, a log1.txt of 1,048,577 bytes replaces the
	        			// previous log2.txt and this line opens a new, empty log1.txt, so about 1
	        			// MB of older history sits beside the current file.
	        			filename = logPath + "log2.txt";
	        			tmp = new File(filename);
	        			tmp.delete();
	        			tmp = new File(filename);
	        			f =  new File(logPath + "log1.txt");
	        			f.renameTo(tmp);
	        			f = new File(logPath + "log1.txt");
	        		}
	        		else
	        			f = new File(filename);
	        		
	        		try {
	        			// Opens in append mode, and the file is opened and closed again for every
	        			// line.
	        			fw = new FileWriter(f, true);
					} 
	        		catch (Exception e) 
					{
	        			
	        		}
	        		
	        	}
	        	else
	        	{
	        	 Log.v(TAG,"Logger: failed to write to file - External storage not avilable");
	        	}
	        	try {
	        	// Each entry is the Date.toString of the current time, a colon, the line, then
	        	// CRLF.
	        	fw.append(new Date(System.currentTimeMillis()).toString() + ": ");
	        	fw.append(line);
	        	fw.append("\r\n");
	        	fw.flush();
	        	}
	        	catch (Exception e) {
					
				}
	        	finally {
	        		try { fw.close(); } catch (Exception e) { }
	        	}
			}
		}
	}
	/**
	 * level must equal one of the Log priority constants; any other value, such as ASSERT, is
	 * dropped silently, and nothing here reaches the files.
	 */
	public static void write(String line, int level) // param level is debug,trace....
	{
		switch(level)
		{
		
		case android.util.Log.VERBOSE:
			Log.v(TAG,line);
			break;
		case android.util.Log.INFO:
			Log.i(TAG,line);
			break;
		case android.util.Log.ERROR:
			Log.e(TAG,line);
			break;
		case android.util.Log.DEBUG:
			Log.d(TAG,line);
			break;
		case android.util.Log.WARN:
			Log.w(TAG,line);
			break;
		}
	}	private int level = 1;
	private boolean enable = true;
	/**
	 * 2^20 = 1,048,576 bytes, compared by writeToFile against the length of log1.txt.
	 */
	private int limitSize = (int) Math.pow(2,20);//equsl to 1MB
	
	/**
	 * These getters and setters always act on INSTANCE, whichever Logger they are called on.
	 */
	public int getLogLevel()
	{
		return INSTANCE.level;
		
	}
	public void setLogLevel(int logLevel) // log level should be defined as before DEBUG/TRACE...
	{
		INSTANCE.level = logLevel;
	}
	/**
	 * Returns the previously stored preference, false if none was ever saved, not the previous
	 * in-memory flag; commit writes synchronously before the thread is started or stopped.
	 */
	public  boolean setEnable(Context context, boolean state) // returns the old state
	{    	
		INSTANCE.enable = state;
		SharedPreferences settings = context.getSharedPreferences("settings_file", Context.MODE_PRIVATE);
		boolean curState = settings.getBoolean("logs_enabled", false); // set the default to false 
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("logs_enabled", state);
		editor.commit();
		if (state)
		{
			if(mlogCatProcessThread == null)
			{
				startThread();
			}

		}
		else
		{
			stopThread();
			mlogCatProcessThread = null;
		}
		return curState;
	}
	public boolean isEnable(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("settings_file", Context.MODE_PRIVATE);
		// Rereads the preference on every call and overwrites the in-memory flag with it.
		INSTANCE.enable = settings.getBoolean("logs_enabled", false); // set the default to false 
		return INSTANCE.enable;
	}
	
	
	
}
