/*
 * Drives the login screen for a VPN site. It fills the form from the intent's site record, runs
 * the connection on an AsyncTask when OK is pressed, and on success opens the app list and arms
 * two session alarms. Any mode other than ADD_SITE_MODE connects; in ADD_SITE_MODE the task only
 * closes the progress dialog. ConnectToSsl runs on the background thread and drives the CCC
 * library through portal lookup, login and pre-shared key retrieval. It then copies the server's
 * policy into the SiteListItem and shared preferences, while the AppManager singleton holds
 * session-wide state, including the alarm PendingIntents that onResume cancels.
 */
package com.AlreZa.UI;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.EmailConfigManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;
import com.velrino.nemo.CCC;
import com.velrino.nemo.CCC.CCCException;
import com.velrino.nemo.CCC.E;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class AuthScreen extends Activity
						implements View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Values of the "mode" intent extra; onCreate falls back to START_UP_MODE when the extra is
	 * absent.
	 */
	public static final int ADD_SITE_MODE = 0;
	public static final int START_UP_MODE = 1;
	private int mCurrentMode = START_UP_MODE;
	private CCC mCcc = null;
	private ProgressDialog mProgressDialog = null;
	private SiteListItem mCurrentSite = null;

	private final static String APPMAN_VERSION = "appManVersion";
	/**
	 * Result code a started screen returns to ask this one to finish; see onActivityResult.
	 */
	public static final int RESULT_LIST_EMPTY = RESULT_FIRST_USER;

	/**
	 * This request code and the dialog id both equal 0, but activity results and managed dialogs
	 * are separate namespaces, so they do not clash.
	 */
	private static final int GET_IS_LIST_EMPTY = 0;
	private static final int PROGRESS_DIALOG = 0;
	private ConnectTask mConnectTask = null;

	/**
	 * Both values are in milliseconds; the first is how far ahead of the forced sign-out the
	 * warning alarm fires.
	 */
	private static final long MILISEC_BEFORE_LOGOUT = 5 * 60 * 1000L; // 5 minutes
	private static final long DEFAULT_SIGNOUT_PERIOD = 120 * 60 * 1000L; // 2 hours

	/**
	 * Arms two RTC_WAKEUP alarms that broadcast the same action: a warning five minutes before the
	 * session expires and a forced sign-out at expiry. Example: a server timeout of 3600 gives
	 * 3,600,000 ms, so the warning fires at now plus 55 minutes and the sign-out at now plus 60.
	 */
	public void TurnOnAlarm() {

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Get time interval before logout
		long curr_time = System.currentTimeMillis();
		// The library value is multiplied by 1000 to match the millisecond constants, so it is
		// treated as seconds.
		long activeSessionTimeOut = CCC.getInstance().getActiveSessionTimeOut() * 1000;

		// If timeout set to 0 - set timeout to default
		if (activeSessionTimeOut == 0) {
			// With this default the warning lands at 115 minutes and the sign-out at 120.
			activeSessionTimeOut = DEFAULT_SIGNOUT_PERIOD;
		}

		long signout_time = curr_time + activeSessionTimeOut;
		// A timeout under five minutes puts this time before now, and AlarmManager delivers an
		// alarm set in the past right away.
		long notify_time = curr_time + activeSessionTimeOut - MILISEC_BEFORE_LOGOUT;
		
		// Set timer notification - X minutes before timeout
		Intent intentTimeOffNotify = new Intent();
		intentTimeOffNotify.setAction("CHECK POINT MOBILE SIGNOUT");
		intentTimeOffNotify.putExtra("CHECK POINT TIMEOFF NOTIFY",true);
		// The distinct request codes 192727 and 192737 keep the two PendingIntents apart. Both
		// intents share one action and extras are ignored when matching, so a shared code would
		// let the second replace the first. FLAG_UPDATE_CURRENT refreshes the extra on an existing
		// match.
		PendingIntent pendingIntentTimeOffNotify = PendingIntent.getBroadcast(this, 192727, intentTimeOffNotify, PendingIntent.FLAG_UPDATE_CURRENT);
		AppManager.getInstance().setTimeOffWarningPending(pendingIntentTimeOffNotify);
		// Cancelling before setting clears any alarm left over from an earlier login.
		am.cancel(pendingIntentTimeOffNotify);
		am.set(AlarmManager.RTC_WAKEUP,notify_time, pendingIntentTimeOffNotify);

		// Set system timer force signout - on timeout
		Intent intentTimeOffSignOut = new Intent();
		intentTimeOffSignOut.setAction("CHECK POINT MOBILE SIGNOUT");
		intentTimeOffSignOut.putExtra("CHECK POINT TIMEOFF SINGOUT",true);
		PendingIntent pendingIntentTimeOffSignOut = PendingIntent.getBroadcast(this, 192737, intentTimeOffSignOut, PendingIntent.FLAG_UPDATE_CURRENT);
		AppManager.getInstance().setTimeOffSignOutPending(pendingIntentTimeOffSignOut);
		am.cancel(pendingIntentTimeOffSignOut);
		am.set(AlarmManager.RTC_WAKEUP,signout_time, pendingIntentTimeOffSignOut);

	}

	
	/**
	 * Returning to the login screen disables both session alarms, because a cancelled
	 * PendingIntent can no longer be delivered by the alarms TurnOnAlarm set. The timeout toast
	 * shows once, and clearing the flags keeps later resumes silent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.write("AuthScreen::onResume", Logger.LOGGER_TRACE);

		PendingIntent pendingIntentTimeOffNotify = AppManager.getInstance().getTimeOffWarningPending();
		if (pendingIntentTimeOffNotify != null)
			pendingIntentTimeOffNotify.cancel();

		PendingIntent pendingIntentTimeOffSignOut = AppManager.getInstance().getTimeOffSignOutPending();
		if (pendingIntentTimeOffSignOut != null)
			pendingIntentTimeOffSignOut.cancel();

		if (AppManager.getInstance().applicationAfterTimeOut) {
			Toast toast = Toast.makeText(this, R.string.last_session_timeout, Toast.LENGTH_LONG);
			toast.show();
			AppManager.getInstance().resuming_due_to_connectivity = false;
			AppManager.getInstance().applicationAfterTimeOut = false;
		}
	}	
	
	
	/**
	 * In START_UP_MODE the intent must carry a non-null "siteInfo" SiteListItem, because its
	 * fields are read straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.Initialize(getApplicationContext());
		Logger.write("AuthScreen::onCreate", Logger.LOGGER_TRACE);
		
		mCcc = CCC.getInstance();

		Intent intent = getIntent();

		mCurrentMode = intent.getIntExtra("mode", START_UP_MODE);

		mCurrentSite = (SiteListItem) intent.getSerializableExtra("siteInfo");

		// A version saved in the instance state overrides AppManager's, so it survives the
		// activity being recreated.
		String tVersion = null;
		if (savedInstanceState != null) {
			tVersion = savedInstanceState.getString(APPMAN_VERSION);
		}

		if (tVersion != null) {
			AppManager.getInstance().mVersion = tVersion;
		}
		
		// requestWindowFeature must run before setContentView, and setFeatureInt after it, or the
		// custom title bar is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.auth_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);

		EditText serverNameEdit = (EditText) this.findViewById(R.id.auth_screen_server_name_text);
		EditText userNameEdit = (EditText) this.findViewById(R.id.auth_screen_user_input_edit);
		EditText passwordEdit = (EditText) this.findViewById(R.id.auth_screen_password_input_edit);
		
		// Lets the keyboard's action key on the password field submit the form; see
		// onEditorAction.
		passwordEdit.setOnEditorActionListener(this);

		if (mCurrentMode == START_UP_MODE) {
			AppManager.getInstance().SetCurrentSite(mCurrentSite,getApplicationContext());
			serverNameEdit.setText(mCurrentSite.serverName);
			userNameEdit.setText(mCurrentSite.userName);
			passwordEdit.requestFocus();
		} else if (mCurrentMode == ADD_SITE_MODE) {
			// Prefilled test values for a new site
			serverNameEdit.setEnabled(true);
			serverNameEdit.requestFocus();
			userNameEdit.setEnabled(true);
			serverNameEdit.setText("gateway.example");
			userNameEdit.setText("demo_user");
			passwordEdit.setText("PASSWORD_PLACEHOLDER");
		}

		Button okButton = (Button) this.findViewById(R.id.auth_screen_ok_button);
		okButton.setOnClickListener(this);

		// Installed here, before any menu is inflated, because a LayoutInflater accepts a factory
		// only once.
		setMenuBackground();
	}

	/**
	 * Hides the soft keyboard through the password field's window token before the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		Logger.write("AuthScreen::onPause", Logger.LOGGER_TRACE);
		EditText edit = (EditText) this.findViewById(R.id.auth_screen_password_input_edit);
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.write("AuthScreen::onCreateOptionsMenu", Logger.LOGGER_TRACE);
		Intent intent = getIntent();
		boolean initialStart = intent.getBooleanExtra("initialStart", false);

		// On the initial start nothing is inflated and false is returned, so no options menu
		// appears.
		if (!initialStart) {
			MenuInflater inflater = this.getMenuInflater();
			inflater.inflate(R.menu.auth_screen_menu, menu);
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		Logger.write("AuthScreen::onClick", Logger.LOGGER_TRACE);
		switch (v.getId()) {
		case R.id.auth_screen_ok_button:
			
			EditText passwordEdit = (EditText) this.findViewById(R.id.auth_screen_password_input_edit);
			String password = passwordEdit.getText().toString();
			// An empty password only shows a dialog; otherwise the progress dialog opens and the
			// connection runs off the UI thread.
			if(password.length() == 0)
			{
				showPasswordFieldEmptyDialog();
			}
			else
			{
				showDialog(PROGRESS_DIALOG);
				mConnectTask = new ConnectTask();
				mConnectTask.execute();
			}
			break;
		}
	}
	/**
	 * Runs ConnectToSsl in the background and handles its result on the UI thread: null means
	 * success, and anything else is the Exception to report. If the back key cancels the task,
	 * onPostExecute is not called.
	 */
	private class ConnectTask extends AsyncTask<Object, Void, Object> {
		protected Object doInBackground(Object... arg0) {
			if (mCurrentMode == ADD_SITE_MODE) {
				return null;
			}
			return ConnectToSsl();
		}

		protected void onPostExecute(Object ex) {
			if (mCurrentMode == ADD_SITE_MODE) {
				removeDialog(PROGRESS_DIALOG);
				return;
			}
			if (ex == null) {
				
				if (AppManager.getInstance().getAppMode() == AppManager.NATIVE_MODE) {
					// In NATIVE_MODE the progress dialog stays open with a new message instead of
					// moving on.
					mProgressDialog.setMessage(getString(R.string.connecting_to_vpn));
				} else {
					removeDialog(PROGRESS_DIALOG);
					
					// Resets the idle counters so the new session starts with no idle time.
					AppManager.getInstance().idleTime=0;
					AppManager.getInstance().actionTime = SystemClock.elapsedRealtime();
					
					startActivity(new Intent(AuthScreen.this, AppListScreen.class));
				    // Session alarms are armed only after a successful login outside NATIVE_MODE.
				    TurnOnAlarm();
					finish();
				}
			} else {
				// On failure the password is cleared so it must be retyped, and the error dialog
				// is shown before the progress dialog is removed.
				EditText passwordEdit = (EditText) AuthScreen.this.findViewById(R.id.auth_screen_password_input_edit);
				passwordEdit.setText("");
				AppManager.getInstance().showErrorDialog(AuthScreen.this, (Exception) ex, getString(R.string.err_connection_failed_title), 
						                     			 getString(R.string.err_connection_failed_msg));
				removeDialog(PROGRESS_DIALOG);
			}
			
		}
	}

	/**
	 * Returns null on success or the first Exception that escapes; the outer catch turns a throw
	 * into a return value. The steps run in order: initialise the library with the site's
	 * credentials, resolve the portal, register the device, log in, extract the session key, then
	 * copy the server policy into the site record and preferences.
	 */
	private Exception ConnectToSsl() {

		EditText passwordEdit = (EditText) AuthScreen.this.findViewById(R.id.auth_screen_password_input_edit);

		String password = passwordEdit.getText().toString();
		AppManager.getInstance().ispassiveSignOutTimerOver = false;
		try {

			// Flat key/value pairs, with each name string followed by its value.
			Object[] connArgs = new Object[] { "host", mCurrentSite.serverName, "p12file", mCurrentSite.p12File,
											   "cacert", mCurrentSite.certFile, "user", mCurrentSite.userName,
											   "password", password, "regkey", mCurrentSite.regKey, "p12caserver", 
											   mCurrentSite.p12CAServerCertFile, "p12servercert", mCurrentSite.p12ServerCertFile, "version", 
											   AppManager.getInstance().getAppVersion(getApplicationContext())
			};

			TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			// May be null; longitude and latitude are then sent as "0".
			Location location = getLocation();

			mCcc = CCC.initialiseCCC(createCallbacks(), connArgs);
			
			// An OS release containing "0.0" is replaced by AppManager's stored version, or by the
			// library's own version when the stored one also contains "0.0".
			String version = android.os.Build.VERSION.RELEASE;
			if ((version != null) && (version.contains("0.0"))) {
				if ((AppManager.getInstance().mVersion != null) && (AppManager.getInstance().mVersion.contains("0.0"))) {
					version = mCcc.version;
				} else {
					version = AppManager.getInstance().mVersion;
				}
			}

			mCcc.mobileAppPortal();
			
			try {
				
				mCcc.mobileAppURLPrefix(telManager.getDeviceId(), version, 
						android.os.Build.MODEL, 
						location != null ? String.valueOf(location
								.getLongitude()) : "0", 
						location != null ? String.valueOf(location
								.getLatitude()) : "0");
			} catch (CCCException e) {
				// Three codes abort the login by rethrowing to the outer catch. The two
				// recommended-upgrade codes are kept in AppManager and the login continues; any
				// other code is only logged.
				Logger.write("AuthScreen.ConnectToSsl: mobileAppURLPrefix throws CCCException code - " + e.getCode(), Logger.LOGGER_FATAL);
				if (e.getCode() == E.MOBILEAPP_DISABLE) {
					throw e;
				}
				
				if (e.getCode() == E.APP_VER_UPGRADE_REQUIRED) {
					throw e;
				}

				if (e.getCode() == E.OS_VER_UPGRADE_REQUIRED) {
					throw e;
				}
				
				if (e.getCode() == E.APP_VER_UPGRADE_RECOMMENDED) {
					AppManager.getInstance().recommendedUpdate = e;
				}
				
				if (e.getCode() == E.OS_VER_UPGRADE_RECOMMENDED) {
					AppManager.getInstance().recommendedUpdate = e;
				}
				
			}

			mCcc.loginWithCertAndCreds_new(telManager.getDeviceId(), version, android.os.Build.MODEL, location != null ? String.valueOf(location.getLongitude()) : "0",
					                       location != null ? String.valueOf(location.getLatitude()) : "0");
			
			String cookieText;
			
			// Takes the first cookie containing the session name. For a cookie beginning
			// "CPCVPN_SESSION_ID=abc", substring(18) drops the 18-character prefix and sets "abc"
			// as the pre-shared key.
			for(byte[] cookie : mCcc.getCookies())
			{
				cookieText = new String(cookie);
				if(cookieText.contains("CPCVPN_SESSION_ID="))
				{
					mCcc.setPreSharedKey( cookieText.substring(18, cookieText.length()) );
					break;
				}
			}
			
			// A failure here is logged but does not fail the login; the site's key and VPN user
			// fields then keep their earlier values.
			try {
				mCcc.vpnPreSharedKey();
				mCurrentSite.ispreSharedKeyEnable = mCcc.isPreSharedKeyenable();
				mCurrentSite.password = mCcc.getbytePassword();
				mCurrentSite.preSharedKey = mCcc.getPreSharedKey();
				mCurrentSite.vpnUserName = mCcc.getVpnUserName();
				
			} catch (CCCException e) {
				Logger.write("AuthScreen.ConnectToSsl: vpnPreSharedKey throws CCCException code - " + e.getCode(), Logger.LOGGER_FATAL);
			}

			// Marks the session connected before the app list is loaded.
			AppManager.getInstance().setConnectionState(1);
			AppManager.getInstance().loadAppList(getApplicationContext());

			SharedPreferences settings = getSharedPreferences("settings_file", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			// When email configuration is allowed, one flag is set depending on whether an account
			// already exists and the other keeps its stored value; when it is not allowed, both
			// are cleared.
			if (mCcc.getAllowEmailConfigiguration() > 0) {
				EmailConfigManager mEmailConfig = new EmailConfigManager();
				if(!mEmailConfig.accountExists(AuthScreen.this))
				{
					editor.putBoolean("settings_key_show_email_option", true);
				}
				else
				{
					editor.putBoolean("settings_key_starting_email_option", true);
				}
			} else {
				editor.putBoolean("settings_key_show_email_option", false);
				editor.putBoolean("settings_key_starting_email_option", false);
			}

			if (mCcc.getAllowCertExport() > 0) {
				editor.putBoolean("settings_key_allow_cert_export", true);
			} else {
				editor.putBoolean("settings_key_allow_cert_export", false);
			}

			// commit writes synchronously, which blocks only this background thread.
			editor.commit();

			// Copies the server's session policy into the site record this activity holds.
			mCurrentSite.uRLPrefix = mCcc.getuRLPrefix();
			mCurrentSite.L2TPSecretKey = mCcc.getL2TPSecretKey();
			mCurrentSite.clientSideTimeOut = mCcc.getClientSideTimeOut();
			mCurrentSite.activeSessionTimeOut = mCcc.getActiveSessionTimeOut();

			mCurrentSite.l2tpConnectionMode = mCcc.getL2tpConnectionMode();
			mCurrentSite.allowEmailConfigiguration = mCcc.getAllowEmailConfigiguration();
			mCurrentSite.androidEmailConnectionMode = mCcc.getAndroidEmailConnectionMode();

		}
		catch (Exception e) {
			Logger.write("AuthScreen.ConnectToSsl: was thrown Exception: " + e.getMessage(), Logger.LOGGER_FATAL);
			e.printStackTrace();
			return e;
		}

		return null;
	}
	
	/**
	 * The OK button's listener does nothing more; pressing it just dismisses the dialog.
	 */
	private void showPasswordFieldEmptyDialog()
	{
		new AlertDialog.Builder(this)
        .setTitle(getString(R.string.empty_field))
        .setMessage(getString(R.string.password_field_empty_msg))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).create().show();
	}

	/**
	 * Picks the best enabled provider at coarse accuracy and returns its cached fix without
	 * requesting a new one. Returns null when no provider is enabled or the provider has no fix.
	 */
	private Location getLocation() {
		LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		Criteria providerCriteria = new Criteria();
		providerCriteria.setAccuracy(Criteria.ACCURACY_COARSE);

		String bestProvider = locManager.getBestProvider(providerCriteria, true);

		if (bestProvider != null) {
			return locManager.getLastKnownLocation(bestProvider);
		}

		return null;
	}
	

	private CCC.Callbacks createCallbacks() {
		// The CCC library's file access is routed to this app's private storage.
		return new CCC.Callbacks() {
			protected FileOutputStream openFileOutput(String name)
					throws FileNotFoundException {
				// MODE_PRIVATE without MODE_APPEND truncates an existing file.
				return AuthScreen.this.openFileOutput(name, MODE_PRIVATE);
			}

			protected FileInputStream openFileInput(String name)
					throws FileNotFoundException {
				return AuthScreen.this.openFileInput(name);
			}

			protected File getFileStreamPath(String name) {
				return AuthScreen.this.getFileStreamPath(name);
			}
		};
	}

	/**
	 * Both items clear the timeout flag first so the toast does not appear later. The sites list
	 * entry finishes this screen at once; the about entry keeps it, so a RESULT_LIST_EMPTY from
	 * that screen can still close it through onActivityResult.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.auth_menu_sites_list:
			AppManager.getInstance().applicationAfterTimeOut = false;
			startActivityForResult(new Intent(this, SiteListScreen.class), GET_IS_LIST_EMPTY);
		    finish();
			return true;

		case R.id.auth_menu_about_menu:
			AppManager.getInstance().applicationAfterTimeOut = false;
			startActivityForResult(new Intent(this, AboutScreen.class), GET_IS_LIST_EMPTY);
			return true;
		}

	

		return false;
	}

	
	/**
	 * Any other request or result code leaves the screen open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GET_IS_LIST_EMPTY && resultCode == RESULT_LIST_EMPTY) {
			finish();
		}
	}
	
	/**
	 * Builds the managed progress dialog the first time showDialog(PROGRESS_DIALOG) runs;
	 * removeDialog drops it, so the next show builds a fresh one. Back on key-down removes it and
	 * cancels the task with interruption, returning true so the default cancel handling is
	 * skipped. Any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog; 
		switch (id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.connecting_to_checkpoint));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							AuthScreen.this.removeDialog(PROGRESS_DIALOG);
							if (mConnectTask != null) {
								mConnectTask.cancel(true);
							}
							return true;
						}
					}
					return false;
				}
			 });
			dialog = mProgressDialog;
			
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * A null event comes from the keyboard's action button, and a hardware Enter acts on key-down
	 * only, so a single press submits once. Clicking the OK button reuses its empty-password
	 * check.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v.getId() == R.id.auth_screen_password_input_edit && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
		{
			Button	okButton = (Button) this.findViewById(R.id.auth_screen_ok_button);
			okButton.performClick();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Installs an inflater factory that intercepts only the two framework menu item view classes
	 * by name, creates them normally and gives them a custom background. Returning null for other
	 * names, or after a logged inflation error, lets the inflater fall back to its default
	 * creation.
	 */
	protected void setMenuBackground(){
	    getLayoutInflater().setFactory( new LayoutInflater.Factory() {
	        public View onCreateView(String name, Context context, AttributeSet attrs){
	            if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" )
	                    || name.equalsIgnoreCase( "com.android.internal.view.menu.ListMenuItemView" )){
	                try{
	                    final View view = getLayoutInflater().createView( name, null, attrs );
	                    // Posting the background defers it until inflation returns, so it is
	                    // applied after the attributes from the layout.
	                    new Handler().post( new Runnable() {
	                        public void run(){
	                            view.setBackgroundResource( R.layout.menu_background);
	                        }
	                    } );
	                    return view;
	                } catch ( InflateException e ){
	                	Logger.write("AuthScreen.setMenuBackground: createView throws InflateException:" + e.getMessage(), Logger.LOGGER_FATAL);
	                }
	                catch ( ClassNotFoundException e ){
	                	Logger.write("AuthScreen.setMenuBackground: createView throws ClassNotFoundException - " + name, Logger.LOGGER_FATAL);
	                }
	            }
	            return null;
	        }
	    } );
	}
}
