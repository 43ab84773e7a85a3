/*
 * Shows a splash screen for 2500 ms while choosing the next screen, then starts it. With a default
 * site it goes to AuthScreen for that site; otherwise it goes to SiteListScreen in native mode and
 * to SslNewServerScreen in any other mode. The timer and the selection code each set a flag, and
 * whichever finishes second calls nextScreen. mNextScreenShowing makes nextScreen start at most
 * once, and onPause sets it too, so leaving the splash stops the start. When launched with the VPN
 * settings action, it restarts itself as a launcher task and returns early.
 */
package com.AlreZa.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.CustomExceptionHandler;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;
import com.AlreZa.UI.SslVpn.SslNewServerScreen;

public class SplashScreen extends Activity {

	private boolean mTimerExpired = false;
	private boolean mPreLoadFinished = false;
	private boolean mNextScreenShowing = false;
	private int mSplashTime = 2500;
	private Intent mIntent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Installed first so that later uncaught exceptions on any thread reach
		// CustomExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

		Logger.Initialize(this);

		Logger.write("SplashScreen::onCreate logger init", Logger.LOGGER_TRACE);
		Logger.write("---------------------------------", Logger.LOGGER_TRACE);

		AppManager.getInstance().getAppVersion(getApplicationContext());		
		
		if(getIntent().getAction() != null){
			
			Logger.write("SplashScreen::onCreate getIntent().getAction()!=null", Logger.LOGGER_TRACE);
			
			if(getIntent().getAction().equals("android.net.vpn.SETTINGS")){
				
				Logger.write("SplashScreen::onCreate intent action is android.net.vpn.SETTINGS", Logger.LOGGER_TRACE);
				
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(getComponentName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// This instance finishes and a fresh launcher-style start of the same component
				// takes its place, in a new or reset task.
				this.finish();
				startActivity(intent);
				
				// If the static flag says AppListScreen was created, it is also started from the
				// application context, which needs FLAG_ACTIVITY_NEW_TASK.
				if(AppListScreen.mAppListCreated){
					Intent VpnAppsIntent = new Intent(getApplicationContext(), AppListScreen.class);
					VpnAppsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(VpnAppsIntent);
				}
				
				// Skips layout, timer and next-screen selection for the settings relaunch.
				return;
			}
		}
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.splash_screen);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_bar);

		// The runnable runs on the main thread, so it cannot fire before onCreate returns; by then
		// mPreLoadFinished is already true and the timer path calls nextScreen.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				if (mPreLoadFinished) {
					nextScreen();
				} else {
					// Let the preload code start the next screen when it finishes
					mTimerExpired = true;
				}
			}
		}, mSplashTime);

		// Select next screen to show
		SiteListItem siteInfo = AppManager.getInstance().getDefaultSite(getApplicationContext());		
		if (siteInfo == null) {
			// No default site

			if(AppManager.getInstance().getAppMode()== AppManager.NATIVE_MODE){

				mIntent = new Intent(this, SiteListScreen.class);

			}else {
				mIntent = new Intent(this, SslNewServerScreen.class);
			}	

			// Both branches pass initialStart as false.
			mIntent.putExtra("initialStart", false);
		} else {
			// Default site found
			mIntent = new Intent(this, AuthScreen.class);
			mIntent.putExtra("siteInfo", siteInfo);
			mIntent.putExtra("initialStart", false);
			// existingSite marks that AuthScreen was opened for an already stored default site.
			mIntent.putExtra("existingSite", true);
		}
		mPreLoadFinished = true;
			// Covers the case where the timer set mTimerExpired before selection finished.
			if (mTimerExpired) {
			nextScreen();
		}
	}

	/**
	 * Start the next screen in the sequence
	 */
	public void nextScreen() {
		// Whichever of the timer and the preload path arrives second is the only one that starts
		// mIntent.
		if (!mNextScreenShowing) {
			mNextScreenShowing = true;
			startActivity(mIntent);
		}
	}
	
	/**
	 * Cancel the splash screen
	 */
	protected void onPause() {
		Logger.write("SplashScreen::onPause", Logger.LOGGER_TRACE);
		
		super.onPause();
		// Set after pausing, so a timer firing while the user is away starts nothing.
		mNextScreenShowing = true;
	}

}
