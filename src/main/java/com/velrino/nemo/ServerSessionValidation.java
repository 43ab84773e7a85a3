/*
 * Checks in the background whether the app's session is still usable, run as an AsyncTask whose
 * argument is the calling Activity. doInBackground stores that Activity, then returns a
 * NEED_AUTHENTICATION CCCException when AppManager's applicationAfterTimeOut flag is set;
 * otherwise it calls translateURL and returns any exception thrown, or null on success.
 * onPostExecute runs on the UI thread and turns certain CCCException codes into broadcasts sent
 * through the stored Activity.
 */
package com.velrino.nemo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Logger;

public class ServerSessionValidation extends AsyncTask<Activity, Void, Exception> {

	/**
	 * Set by doInBackground and read later by onPostExecute; it stays null if execute got no
	 * argument, and then no broadcast is sent.
	 */
	private Activity mActivity = null;

	@Override
	protected Exception doInBackground(Activity... params) {

		if(params.length > 0)
			mActivity = params[0];

		try	{

			if(!AppManager.getInstance().applicationAfterTimeOut)  {
				Logger.write("ServerSessionValidation: Start", Logger.LOGGER_FATAL);

				// The call gets the application context rather than the Activity itself, or null
				// when there is no Activity.
				AppManager.getInstance().translateURL("www.google.com", mActivity != null ? mActivity.getApplicationContext() : null);
			}
			else {
				Logger.write("ServerSessionValidation: Session timed out", Logger.LOGGER_FATAL);
				return new CCC.CCCException(CCC.E.NEED_AUTHENTICATION);
			}
		}
		catch (Exception e)	{
			Logger.write("ServerSessionValidation: throws Exception", Logger.LOGGER_FATAL);
			// Failures are returned instead of thrown so that onPostExecute can act on them.
			return e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Exception exception) {
		if(exception != null) {
			Logger.write("ServerSessionValidation: onPostExecute: " + exception.getMessage(), Logger.LOGGER_FATAL);
			if(exception instanceof CCC.CCCException) {
				Logger.write("ServerSessionValidation: onPostExecute: " + ((CCC.CCCException)exception).getCode(), Logger.LOGGER_FATAL);
				// On session time-out a sign-out broadcast is sent with a boolean extra set to
				// true.
				if(((CCC.CCCException)exception).getCode() == CCC.E.NEED_AUTHENTICATION) {
					Logger.write("ServerSessionValidation: onPostExecute - Server session time out ", Logger.LOGGER_FATAL);
					Intent intent = new Intent();
					intent.setAction("CHECK POINT MOBILE SIGNOUT");
					intent.putExtra("CHECK POINT TIMEOFF SINGOUT", true);

					if(mActivity != null)
						mActivity.sendBroadcast(intent);
					else
						Logger.write("ServerSessionValidation: onPostExecute - Error: mActivity is null ", Logger.LOGGER_FATAL);
				}
				else if(((CCC.CCCException)exception).getCode() == CCC.E.UNKNOWN_HOST ||
					((CCC.CCCException)exception).getCode() == CCC.E.TCP_CONNECT	){
					// The two codes send a separate broadcast; other codes and non-CCC exceptions
					// are only logged.
					Logger.write("ServerSessionValidation: onPostExecute - Error: couldn't find host ", Logger.LOGGER_INFO);
					Intent intent = new Intent();
					intent.setAction("CHECK POINT MOBILE COULDNT REACH SERVER");
					if(mActivity != null)
						mActivity.sendBroadcast(intent);
				}
			}
		}
		Logger.write("ServerSessionValidation: done", Logger.LOGGER_INFO);

	}
}
