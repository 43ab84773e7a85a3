/*
 * Shows a non-cancelable alert with a notification title and message over a title-less activity.
 * Pressing OK runs ServerSessionValidation with this activity as its argument, then finishes the
 * activity.
 */
package com.AlreZa.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.AlreZa.Manager.Logger;
import com.AlreZa.R;
import com.velrino.nemo.ServerSessionValidation;

public class popUpScreen extends Activity {
	/**
	 * Activity's onCreate
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.Initialize(getApplicationContext());
		Logger.write("popUpScreen::onCreate", Logger.LOGGER_TRACE);
		
		// Must be requested before any content is set; the alert itself is shown in its own dialog
		// window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		new AlertDialog.Builder(this).setTitle(R.string.err_notification).setMessage(R.string.vpn_disconecting_by_system)
		.setCancelable(false).setPositiveButton(
				R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
							
							// The task is started with this activity as its only parameter, and
							// finish follows at once without waiting for it.
							new ServerSessionValidation().execute(new Activity[]{popUpScreen.this});
							finish();
					}
				}).create().show();				
	}
}
