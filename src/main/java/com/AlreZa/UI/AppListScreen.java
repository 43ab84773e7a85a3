/*
 * Shows the signed-in session's list of apps and handles native VPN, mail setup, idle timeout and
 * sign-out around it. showListItems copies the AppManager list and puts up to three built-in
 * entries on top: VPN toggle, start mail client and configure mail account. Preferences and the
 * CCC L2TP mode decide which entries appear. connCallback turns VPN state reports into mVpnStatus,
 * redraws the list and, once connected, runs any mail action that was waiting for the tunnel.
 * Sign-out runs in SignOutTask, which opens the next screen and broadcasts the sign-out action so
 * SignOutReceiver finishes this activity. Static fields and AppManager fields carry VPN, timeout
 * and resume state across instances.
 */
package com.AlreZa.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.vpn.VpnState;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.AlreZa.Data.Adapters.AppListItemAdapter;
import com.AlreZa.Data.AppListItem;
import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.EmailConfigManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.Manager.NativeVPNManager;
import com.AlreZa.R;
import com.velrino.nemo.CCC;
import com.velrino.nemo.CCC.CCCException;
import com.velrino.nemo.CCC.E;
import com.velrino.nemo.ServerSessionValidation;

import java.util.ArrayList;
import java.util.List;

public class AppListScreen extends Activity implements OnItemClickListener
{
	/**
	 * Action used both by sendSignOutBroadcast and by the filter in registerSignOutReceiver; which
	 * boolean extra is true decides what SignOutReceiver does.
	 */
	public static final String ACTION_CHECKPOIN_MOBILE_SINGOUT_BROADCAST_RECEIVER = "CHECK POINT MOBILE SIGNOUT";
    /**
     * Extra that, when true, makes SignOutReceiver finish this activity; SignOutTask sets it after
     * it has opened the next screen.
     */
    public static final String BROADCAST_CHECKPOINT_SIGNOUT_EVENT = "CHECK POINT MOBILE SIGNOUT_EVENT";
    /**
     * Extra that, when true, makes SignOutReceiver mark a timeout and run a new SignOutTask.
     */
    public static final String BROADCAST_CHECKPOINT_TIMEOFF_SINGOUT_EVENT = "CHECK POINT TIMEOFF SINGOUT";
    /**
     * Extra that, when true, only shows the session-timeout toast; nothing is signed out.
     */
    public static final String BROADCAST_CHECKPOINT_TIMEOFF_NOTIFY_EVENT = "CHECK POINT TIMEOFF NOTIFY";
    /**
     * Action for ServerCouldNotBeReachedReciver, which shows a connection error dialog whenever it
     * arrives.
     */
    public static final String ACTION_CHECKPOIN_MOBILE_UNREACHABLE_SERVER_BROADCAST_RECEIVER = "CHECK POINT MOBILE COULDNT REACH SERVER";
    
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on
	 * STARTING_EMAIL_CONFIGURATION and STARTING_EMAIL_CLIENT.
	 */
	public static final int STARTING_EMAIL_CONFIGURATION = 255;
	public static final int STARTING_EMAIL_CLIENT = 256;
	public static final int WEBVIEW_ACTIVITY = 2561;
	public static final int GOTO_ACTIVITY = 2562;
	/**
	 * Built-in list entries carry these marker strings as their url; onItemClick compares against
	 * them first, and any other url is opened in WebViewScreen.
	 */
	private static final String SETTINGS_APP_PREFIX = "settings_app:";
	private static final String VPN_SETTINGS_APP_URL = SETTINGS_APP_PREFIX + "vpn_url";
	private static final String EMAIL_STARTING_SETTINGS_APP_URL = SETTINGS_APP_PREFIX + "email_starting_url";

	private static final String EMAIL_SETTINGS_APP_URL = SETTINGS_APP_PREFIX + "email_url";

	/**
	 * Dialog ids for showDialog, removeDialog and onCreateDialog; each one builds a ProgressDialog
	 * with its own message and back-key handling.
	 */
	private static final int NATIVE_VPN_PROGRESS_DIALOG = 1;
	private static final int SIGN_OUT_PROGRESS_DIALOG = 0;
	private static final int EMAIL_CONF_PROGRESS_DIALOG = 2;

	/**
	 * Values of mVpnStatus; showListItems uses them to choose the VPN entry's title and subtitle.
	 */
	private static final int VPN_STATUS_UNKNOWN		= 0;
	private static final int VPN_STATUS_CONNECTED	= 1;
	private static final int VPN_STATUS_DISCONNECTED	= 2;

	/**
	 * Static, so it is shared by all instances; ConnectTask sets STARTED from its worker thread,
	 * and the CONNECTED, DISCONNECTING, failure and ConnectTask error paths set FINISHED again.
	 */
	private static final int VPN_PROCCESS_STARTED	= 2001;
	private static final int VPN_PROCCESS_FINISHED 	= 2002;
	private static int vpnProceesState	= VPN_PROCCESS_FINISHED;

	/**
	 * Becomes true in onCreate when the L2TP mode contains "Always"; nothing here sets it back to
	 * false, so later instances keep it.
	 */
	private static boolean isFullVpnMode = false;

	// Set when the VPN was already connected before the email client or email configuration was started
	private static boolean mVPNconnectedbeforeActiveSync = false;
	/**
	 * True only after onCreate has run to its end; onDestroy clears it, and the early return to
	 * SplashScreen leaves it false.
	 */
	public static boolean mAppListCreated = false;

	/**
	 * Holds the most recently created progress dialog; onCreateDialog overwrites it for every id.
	 */
	private ProgressDialog mProgressDialog = null;
	private AppListItemAdapter mAppListAdapter = null;
	/**
	 * Starts as UNKNOWN, which showListItems shows as "getting status", until connCallback reports
	 * a state.
	 */
	private int mVpnStatus = VPN_STATUS_UNKNOWN;

	Bundle 	msavedInstanceState = null;


 	/**
 	 * Set only by the sign-out confirmation, so the back key on the sign-out dialog can cancel
 	 * that run; runs started from onResume or the receiver are not stored here.
 	 */
 	private SignOutTask mSignOutTask = null;
 	/**
 	 * True from a CONNECTING report until the next state; the default branch of connCallback uses
 	 * it to tell a failed attempt from an ordinary idle report.
 	 */
 	private Boolean mNativeConnecting = false;
 	/**
 	 * Pending-action flags set when a mail action has to wait for the VPN; the CONNECTED branch
 	 * runs showEmailClinet and showEmailConfiguration, which consume them, and disconnect or
 	 * failure states clear them.
 	 */
 	private Boolean startEmailclinetActivity = false;
 	private Boolean startEmailConfigurationActivity = false;
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    private SignOutReceiver receiver = null;
 	private ServerCouldNotBeReachedReciver serverReciver = null;
 	/**
 	 * Created and given the accounts listener in onCreate, before its possible early return, so
 	 * onDestroy can always remove the listener.
 	 */
 	private EmailConfigManager mEmailConfig;

	/**
	 * Registered with NativeVPNManager in onCreate; every report updates the manager's cached
	 * state and this screen's status, list, dialogs and pending mail actions.
	 */
	private NativeVPNManager.ConnectivityCallback connCallback = new NativeVPNManager.ConnectivityCallback()
	{
		@Override
		public void connectionStateChange(String profileName, VpnState vpnState)
		{
			// Logs only a real change, comparing against the cached state before it is
			// overwritten.
			if(NativeVPNManager.getInstance().getState() != vpnState){
				Logger.write("connectionStateChange: vpn state had changed to: " + vpnState.toString(), Logger.LOGGER_INFO);
			}
			NativeVPNManager.getInstance().setState(vpnState);

			switch(vpnState)
			{
				// The tunnel is up: mark the process done, redraw so the VPN entry offers
				// disconnect, then launch any mail action that was waiting for the connection.
				case CONNECTED:
					vpnProceesState = VPN_PROCCESS_FINISHED;
					mNativeConnecting = false;
					mVpnStatus = VPN_STATUS_CONNECTED;
					showListItems();
					showEmailClinet();
					showEmailConfiguration();
					removeDialog(NATIVE_VPN_PROGRESS_DIALOG);
					AppManager.getInstance().isVPNterminatedByUser = false;
					break;

				// The progress dialog appears on this report too, so it also shows for connections
				// not started from this screen; status stays DISCONNECTED until CONNECTED arrives.
				case CONNECTING:
					showDialog(NATIVE_VPN_PROGRESS_DIALOG);
					mNativeConnecting = true;
					mVpnStatus = VPN_STATUS_DISCONNECTED;
					break;

				case DISCONNECTING:
					// STARTED here means a connect from ConnectTask was still running when the
					// tunnel began to drop, so the server session is checked with this activity.
					if(vpnProceesState != VPN_PROCCESS_FINISHED){
						new ServerSessionValidation().execute(new Activity[]{ AppListScreen.this });
					}
					vpnProceesState = VPN_PROCCESS_FINISHED;
					mNativeConnecting = false;
					startEmailclinetActivity = false;
					startEmailConfigurationActivity = false;
					mVpnStatus = VPN_STATUS_DISCONNECTED;
					removeDialog(NATIVE_VPN_PROGRESS_DIALOG);
					removeDialog(EMAIL_CONF_PROGRESS_DIALOG);

					// A drop not ended by the user: the flag is set first so a repeat report does
					// not redo this, and resuming_due_to_connectivity keeps onResume from signing
					// out after the timeout.
					if(!AppManager.getInstance().isVPNterminatedByUser)
					{
						AppManager.getInstance().isVPNterminatedByUser = true;
						AppManager.getInstance().resuming_due_to_connectivity = true;
						NativeVPNManager.getInstance().disconnectVpn(AppListScreen.this);

						// The starts use the application context, which is not an activity, so
						// Android requires FLAG_ACTIVITY_NEW_TASK; this screen is brought back and
						// popUpScreen shown above it.
						Intent appListIntent = new Intent(getApplicationContext(), AppListScreen.class);
						appListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(appListIntent);

						Intent popUpIntent = new Intent(getApplicationContext(), popUpScreen.class);
						popUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(popUpIntent);
					}
					break;

				default:
					// Only these three states drop the pending mail actions and end the process;
					// other states reaching this branch keep the pending flags.
					if(vpnState == VpnState.UNKNOWN || vpnState == VpnState.UNUSABLE || vpnState == VpnState.CANCELLED)
					{
						startEmailclinetActivity = false;
						startEmailConfigurationActivity = false;
						vpnProceesState = VPN_PROCCESS_FINISHED;
					}
					mVpnStatus = VPN_STATUS_DISCONNECTED;
					showListItems();
					removeDialog(NATIVE_VPN_PROGRESS_DIALOG);

					// the connection attempt failed while connecting
					if(mNativeConnecting)
					{
						// runOnUiThread runs the block at once when already on the UI thread and
						// queues it otherwise.
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								new AlertDialog.Builder(AppListScreen.this)
								.setTitle(getString(R.string.err_generic))
								.setMessage(getString(R.string.err_connection_to_native))
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
									}
								})
								.create().show();
							}
						});
					}
					// Cleared after the check so a following state report does not show the
					// failure alert again.
					mNativeConnecting = false;
					break;
			}
		}
	};


 	/**
 	 * Sends the sign-out action with the SIGNOUT extra true, so every registered SignOutReceiver,
 	 * this activity's own included, finishes its screen.
 	 */
 	public void sendSignOutBroadcast(){
		Intent mybroad = new Intent();
		mybroad.setAction(AppListScreen.ACTION_CHECKPOIN_MOBILE_SINGOUT_BROADCAST_RECEIVER);
		mybroad.putExtra(AppListScreen.BROADCAST_CHECKPOINT_SIGNOUT_EVENT, true);
		sendBroadcast(mybroad);
	}

	/**
	 * The receiver stays registered on ctx until it is unregistered, as onDestroy does for this
	 * activity.
	 */
	public void registerSignOutReceiver(Context ctx, BroadcastReceiver mreciver){
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CHECKPOIN_MOBILE_SINGOUT_BROADCAST_RECEIVER);
		ctx.registerReceiver(mreciver, filter);

	}
	public void registerServerCouldNotBeReached(Context ctx, BroadcastReceiver mreciver){
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CHECKPOIN_MOBILE_UNREACHABLE_SERVER_BROADCAST_RECEIVER);
		ctx.registerReceiver(mreciver, filter);
	}

	/**
	 * Stores the pause time in AppManager.idleTime; elapsedRealtime keeps counting during deep
	 * sleep, so time with the screen off counts toward the timeout.
	 */
	public static void startinActiveTimer(){
		Logger.write("AppListScreen.startinActiveTimer", Logger.LOGGER_TRACE);

			AppManager.getInstance().idleTime = SystemClock.elapsedRealtime();
	}
	/**
	 * Returns true only when a pause time is stored and more than the session timeout has passed
	 * since it, and then zeroes the stored time. Example: timeout 900 s gives 900000 ms; paused at
	 * 1000000 and resumed at 1950000 gives 950000, so true. A stored value of 0 returns false, and
	 * a false result leaves the value for the next onPause to overwrite.
	 */
	public static boolean stopinActiveTimer(){
		if(AppManager.getInstance().idleTime != 0){
			Logger.write("AppListScreen.stopinActiveTimer: idleTime == "+AppManager.getInstance().idleTime, Logger.LOGGER_INFO);
			// Seconds from CCC converted to milliseconds as an int, to compare with the
			// elapsedRealtime difference.
			int timerVal = CCC.getInstance().getActiveSessionTimeOut()*1000;
			long currentIdle = SystemClock.elapsedRealtime();
			if((currentIdle - (AppManager.getInstance().idleTime))>timerVal){
				AppManager.getInstance().idleTime = 0;
				return true;
			}
			else{
				return false;
			}

		}
		return false;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onDestroy()
	{
		// Runs on every exit path of onCreate, because both receivers and mEmailConfig are set up
		// before the early return to SplashScreen.
		Logger.write("AppListScreen.onDestroy", Logger.LOGGER_TRACE);
		unregisterReceiver(receiver);
		unregisterReceiver(serverReciver);
	
		AppListScreen.mAppListCreated = false;
		super.onDestroy();
		mEmailConfig.removeListener();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Logger must be initialised before any write below.
		Logger.Initialize(getApplicationContext());
		Logger.write("AppListScreen::onCreate", Logger.LOGGER_TRACE);
		// Receivers are registered before the early return, which is what lets onDestroy
		// unregister them on every path.
		receiver = new SignOutReceiver();
		registerSignOutReceiver(this,receiver);

		serverReciver = new ServerCouldNotBeReachedReciver();
		registerServerCouldNotBeReached(this,serverReciver);
		// Android requires requestWindowFeature before setContentView, and setFeatureInt after it,
		// for the custom title layout to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.app_list_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);

		mEmailConfig = new EmailConfigManager();
		mEmailConfig.startAccountsListener(this);
		
		// A recreated instance restores AppManager from the bundle; if that throws, SplashScreen
		// is started but this activity is not finished and setup continues below.
		if(savedInstanceState != null)
		{
			try	{
				Logger.write("AppListEditScreen.onCreate: savedInstanceState != null", Logger.LOGGER_TRACE);
				AppManager.getInstance().restoreState(savedInstanceState, this);
			}
			catch(Exception e){
				Logger.write("AppListEditScreen.onCreate: restoreState throws Exception", Logger.LOGGER_FATAL);
				e.printStackTrace();
				startActivity(new Intent(this, SplashScreen.class));
			}
		}
		else
		{
			Logger.write("AppListEditScreen.onCreate: savedInstanceState == null", Logger.LOGGER_TRACE);
			// A fresh start without a CCC instance goes to the splash screen and closes this one.
			// mAppListCreated then stays false.
			if(CCC.getInstance() == null){
				startActivity(new Intent(this, SplashScreen.class));
				finish();
				return;
			}
		}

		findViewById(R.id.custom_title_user_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.custom_title_server_layout).setVisibility(View.VISIBLE);

		TextView userText = (TextView) findViewById(R.id.custom_title_user_text);
		userText.setText(AppManager.getInstance().GetUser());

		TextView serverText = (TextView) findViewById(R.id.custom_title_server_text);
		serverText.setText(AppManager.getInstance().GetHost());

		// The mode string must not be null; for example "Always On" contains "Always" and sets
		// full VPN mode.
		String mode = CCC.getInstance().getL2tpConnectionMode();

		if(mode.contains("Always")) {
			AppListScreen.isFullVpnMode = true;
		}


		// Installs the inflater factory here, before any options menu is inflated; LayoutInflater
		// accepts only one factory and throws if setFactory is called again on the same inflater.
		setMenuBackground();

		// Initialises the manager, attaches connCallback and asks for the current state, which
		// arrives through connCallback.
		NativeVPNManager.getInstance().initialiseVpnManager(this);
		NativeVPNManager.getInstance().setConnectivityCallbacks(connCallback);
		checkVpnStatus();
		
		// Reached only after setup succeeds; a fresh timeout or connectivity resume flag is
		// cleared for this instance.
		AppListScreen.mAppListCreated = true;
		AppManager.getInstance().applicationAfterTimeOut = false; 
		AppManager.getInstance().resuming_due_to_connectivity = false; 
		
	}

	/**
	 * Saves AppManager's state into the bundle that onCreate restores from; a failure is only
	 * logged, so the bundle may then lack that state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		try
		{
			AppManager.getInstance().saveState(outState, this);
		}
		catch(Exception e){
			Logger.write("AppListEditScreen.onSaveInstanceState: saveState throws Exception", Logger.LOGGER_FATAL);
			e.printStackTrace();
		}
	}

	private void checkVpnStatus()
	{
		NativeVPNManager.getInstance().checkVpnStatus(this);
	}

	/**
	 * Rebuilds the whole list from AppManager plus the enabled built-in entries, and installs a
	 * new adapter each time.
	 */
	private void showListItems()
	{
		ListView listView = (ListView) findViewById(R.id.app_list_screen_app_list);

		// Copied into a new ArrayList so the built-in entries added below do not enter
		// AppManager's own list.
		List<AppListItem> listItems = new ArrayList<AppListItem>(AppManager.getInstance().getAppList());

		AppListItem settingsAppItem;
		SharedPreferences settings = getSharedPreferences("settings_file", MODE_PRIVATE);

		boolean vpnConfigureOption;
		boolean emailConfigureOption;
		boolean emailStartingConfigureOption;

		// The native-option default is written only once, true unless the mode is "Off", so a
		// later choice stored by the settings screen is kept.
		if(!settings.contains("settings_key_show_native_option"))
		{
		    SharedPreferences.Editor ed = settings.edit();
		    ed.putBoolean("settings_key_show_native_option", !(CCC.getInstance().getL2tpConnectionMode().equalsIgnoreCase("Off")) );
		    ed.commit();
		}
		
		// Any case of "Off", such as "off", hides all three built-in entries whatever the
		// preferences say.
		if(CCC.getInstance().getL2tpConnectionMode().equalsIgnoreCase("Off")){
			vpnConfigureOption = false;
			emailConfigureOption = false;
			emailStartingConfigureOption = false;
		}else{
			emailConfigureOption = settings.getBoolean("settings_key_show_email_option", false);
			vpnConfigureOption = settings.getBoolean("settings_key_show_native_option", false);
			emailStartingConfigureOption = settings.getBoolean("settings_key_starting_email_option", false);
		}

		if(vpnConfigureOption)
		{
			settingsAppItem = new AppListItem();

			settingsAppItem.appType = AppListItem.VPN_APP;
			settingsAppItem.url = VPN_SETTINGS_APP_URL;
			settingsAppItem.id = "CONNECT_VPN";

			// CONNECTED offers disconnect, DISCONNECTED offers connect, and UNKNOWN offers connect
			// with a "getting status" subtitle.
			switch(mVpnStatus)
			{
				case VPN_STATUS_CONNECTED:
					settingsAppItem.title = getString(R.string.vpn_settings_app_disconnect_title);
					settingsAppItem.subTitle = getString(R.string.vpn_settings_app_disconnect_subtitle);
					break;
					
				case VPN_STATUS_DISCONNECTED:
					settingsAppItem.title = getString(R.string.vpn_settings_app_connect_title);
					settingsAppItem.subTitle = getString(R.string.vpn_settings_app_connect_subtitle);
					break;

				case VPN_STATUS_UNKNOWN:
				default:
					settingsAppItem.title = getString(R.string.vpn_settings_app_connect_title);
					settingsAppItem.subTitle = getString(R.string.vpn_settings_app_getting_status_subtitle);
				break;
			}

			// Each built-in entry is inserted at index 0, so the last one added ends up on top:
			// with all three enabled the order is configure mail, start mail, VPN, then the apps.
			listItems.add(0, settingsAppItem);
		}

		if(emailStartingConfigureOption)
		{
			settingsAppItem = new AppListItem();
			settingsAppItem.appType = AppListItem.MAIL_CLIENT_APP;
			settingsAppItem.url = EMAIL_STARTING_SETTINGS_APP_URL;
			settingsAppItem.title = getString(R.string.email_starting_settings_app_title);
			settingsAppItem.subTitle = getString(R.string.email_starting_settings_app_subtitle);
			settingsAppItem.id = "MAIL_CLIENT_APP";

			listItems.add(0, settingsAppItem);		
		}

		if(emailConfigureOption)
		{
			settingsAppItem = new AppListItem();
			settingsAppItem.appType = AppListItem.SETTINGS_APP;
			settingsAppItem.url = EMAIL_SETTINGS_APP_URL;
			settingsAppItem.title = getString(R.string.email_settings_app_title);
			settingsAppItem.subTitle = getString(R.string.email_settings_app_subtitle);
			settingsAppItem.id = "SETTINGS_APP";

			listItems.add(0, settingsAppItem);
		}

		// onItemClick and getDeletableCount read positions from this adapter, so they always match
		// the list last drawn.
		mAppListAdapter = new AppListItemAdapter(this, listItems);

		listView.setAdapter(mAppListAdapter);
		listView.setOnItemClickListener(this);
	}

    /**
     * After an idle timeout, the session is signed out unless the resume was forced by a VPN drop;
     * otherwise the list is redrawn and any recommended-update notice is shown once.
     */
    protected void onResume() {
		super.onResume();
		Logger.write("AppListScreen: onResume() ", Logger.LOGGER_INFO);
		// stopinActiveTimer zeroes the stored pause time when it returns true, so the timeout
		// fires only once per pause.
		if(stopinActiveTimer() == true){
			AppManager.getInstance().applicationAfterTimeOut = true;
			if(AppManager.getInstance().resuming_due_to_connectivity == false){
				Logger.write("AppListScreen: resumming after time out", Logger.LOGGER_INFO);
				new SignOutTask().execute();
			}		
		}else{
			if(AppManager.getInstance().resuming_due_to_connectivity == true){
				Logger.write("AppListScreen: resumming due to connectivity continuing any way", Logger.LOGGER_INFO);
			}
			showListItems();
			Logger.write("AppListScreen:OnResume showListItems();", Logger.LOGGER_INFO);
			// instanceof is also false when the field is null, so no dialog is shown then.
			if(AppManager.getInstance().recommendedUpdate instanceof CCCException){
				Logger.write("AppListScreen:OnResume recommendedUpdate instanceof CCCException;", Logger.LOGGER_INFO);
				// Only the two upgrade-recommended codes show a dialog; any other code is dropped
				// without one.
				if(AppManager.getInstance().recommendedUpdate.getCode() == E.APP_VER_UPGRADE_RECOMMENDED || AppManager.getInstance().recommendedUpdate.getCode() == E.OS_VER_UPGRADE_RECOMMENDED){
					Logger.write("AppListScreen:OnResume recommendedUpdate ", Logger.LOGGER_INFO);
				AppManager.getInstance().showErrorDialog(
						AppListScreen.this,
						AppManager.getInstance().recommendedUpdate,
						getString(R.string.err_connection_failed_title),
						getString(R.string.err_connection_failed_msg));
				}
			}
			// Cleared whenever this branch runs, so the notice is not shown again on a later
			// resume.
			AppManager.getInstance().recommendedUpdate=null;
			Logger.write("AppListScreen:OnResume done on resume", Logger.LOGGER_INFO);
		}
	}
	
	protected void onPause(){
		// Records the pause time before super.onPause, and onResume compares against it.
		AppListScreen.startinActiveTimer();
		Logger.write("AppListScreen: onPause()", Logger.LOGGER_INFO);
		super.onPause();
	}


	private void showUnlockFailedDialog()
	{
		// The connecting dialog is removed first so it does not stay up behind the alert.
		removeDialog(NATIVE_VPN_PROGRESS_DIALOG);
		AlertDialog alert = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.credentials_locked_title))
		.setMessage(getString(R.string.credentials_locked_msg))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}
		)
		.create();
		alert.show();
	}

	private void showVpnConnectionErrorDialog()
	{
		removeDialog(NATIVE_VPN_PROGRESS_DIALOG);

		AlertDialog alert = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.err_generic))
		.setMessage(getString(R.string.err_connection_to_native))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}
		)
		.create();
		alert.show();
	}

	/**
	 * Runs on ConnectTask's worker thread; it reports only whether connect was accepted, and the
	 * connection's outcome arrives later through connCallback.
	 */
	private E ConnectToNative()
	{
		E res = E.OK;
		CCC ccc = CCC.getInstance();

		// connect reports false while it waits for the credential store to be unlocked.
		if(!NativeVPNManager.getInstance().connect(this, ccc.getVpnUserName(), ccc.getPassword(),
				ccc.getL2TPSecretKey(), ccc.getPreSharedKey(), ccc.getHost()))
			res = E.UNLOCK_UNSUCCESSFUL;

		return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;

		// Back sends the whole task to the background instead of finishing, so this screen and its
		// session stay alive; moveTaskToBack(true) works even when this is not the task's root.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			moveTaskToBack(true);
		else
			ret = super.onKeyDown(keyCode, event);

		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.app_list_screen_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		
		// The superclass gets the first chance; an id not matched below returns false.
		if(super.onOptionsItemSelected(item) == true){
			ret = true;
		}else{
			switch (item.getItemId())
			{
				case R.id.app_list_menu_sign_out:
					showSignOutConfirmation();
					ret = true;
					break;
				case R.id.app_list_menu_go_to:
					Intent goToIntent = new Intent(AppListScreen.this, GoToScreen.class);
					startActivityForResult(goToIntent,GOTO_ACTIVITY);
					ret = true;
					break;
				case R.id.app_list_menu_edit_apps:
					startActivity(new Intent(this, AppListEditScreen.class));
					ret = true;
					break;
				case R.id.app_list_menu_settings:
					startActivity(new Intent(this, SettingsScreen.class));
					ret = true;
					break;
				case R.id.app_list_menu_about:
					startActivity(new Intent(this, AboutScreen.class));
					ret = true;
					break;
			}
		}

		return ret;
	}

	private void showSignOutConfirmation()
	{
		AlertDialog alert = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.confirm_sign_out_title))
		.setMessage(getString(R.string.confirm_sign_out_message))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		         // The progress dialog is shown before the task starts, and the task is stored so
		         // the dialog's back key can cancel it.
		         showDialog(SIGN_OUT_PROGRESS_DIALOG);
		         mSignOutTask = new SignOutTask();
		         mSignOutTask.execute();
		     }
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		     }
		})
		.create();
		alert.show();
	}

	/**
	 * Android calls this once per id until removeDialog discards the cached dialog, which is why
	 * the code removes rather than dismisses, so the next showDialog builds a fresh one; an
	 * unknown id gets a dialog with no message.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		mProgressDialog = new ProgressDialog(this)
		{
		};

		switch(id)
		{
		  case SIGN_OUT_PROGRESS_DIALOG:
		     mProgressDialog.setMessage(getString(R.string.confirm_signing_out));
		     mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			 	 	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Reacting only to ACTION_DOWN handles each key press once; returning true
					// consumes back, so the dialog's own cancel does not also run.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						switch (keyCode)
						{
						case KeyEvent.KEYCODE_BACK:
							removeDialog(SIGN_OUT_PROGRESS_DIALOG);

							if(vpnProceesState == VPN_PROCCESS_STARTED){
							}

							// Cancelling does not stop the sign-out flow: onCancelled still opens
							// the next screen, broadcasts sign-out and removes cookies, only
							// without waiting for the server call.
							if(mSignOutTask != null){
								mSignOutTask.cancel(true);
							}
							return true;
						}
					return false;
				}
		     });
		     break;
		  case NATIVE_VPN_PROGRESS_DIALOG:
			mProgressDialog.setMessage(getString(R.string.connecting_to_vpn));
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						switch (keyCode)
						{
						case KeyEvent.KEYCODE_BACK:
							// Removes only the dialog; the ConnectTask and the VPN attempt keep
							// running and later reports still reach connCallback.
							removeDialog(NATIVE_VPN_PROGRESS_DIALOG);
							return true;
						}
					return false;
				}
		     	}
			);
			break;
		  case EMAIL_CONF_PROGRESS_DIALOG:
			mProgressDialog.setMessage(getString(R.string.email_configuration));
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						switch (keyCode)
						{
						case KeyEvent.KEYCODE_BACK:
							// Removes only the dialog; a running setup task continues and its
							// result handlers still run.
							removeDialog(EMAIL_CONF_PROGRESS_DIALOG);
							return true;
						}
					return false;
				}
		     	}
			);
			break;
		  default:
		     break;
		}

		// Indeterminate spinner, since none of these operations report progress.
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);

		return mProgressDialog;
	}

	/**
	 * Counts adapter entries whose id is not "READ_ONLY", ignoring case; built-in entries carry
	 * other ids and so are counted, and each item's id must not be null.
	 */
	private int getDeletableCount()
	{
		int ret = 0;
		AppListItem curItem;

	    for(int i=0; i<mAppListAdapter.getCount(); i++)
	    {
	        curItem = (AppListItem) mAppListAdapter.getItem(i);

	        if(!curItem.id.equalsIgnoreCase("READ_ONLY"))
	        	ret++;
	    }

		return ret;
	}

    /**
    * Starts the mail client if it was requested from the app list
    */
	public void showEmailClinet()
	{
		if(startEmailclinetActivity)
		{
			// Cleared before launching so a repeated CONNECTED report cannot start the client
			// twice; a null intent leaves nothing launched.
			startEmailclinetActivity = false;
			
			Intent iLaunchEmail = mEmailConfig.startEmailclient(AppListScreen.this);
			if(iLaunchEmail != null)
				startActivityForResult(iLaunchEmail, STARTING_EMAIL_CLIENT);
		}
	}

	public void showEmailConfiguration()
	{
		if(startEmailConfigurationActivity)
		{
			// Consumed at once so later CONNECTED reports do nothing; both device checks below run
			// independently, so a device matching both gets both paths.
			startEmailConfigurationActivity = false;
			
			Intent Config = null;

			CCC tempCCC = CCC.getInstance();

			if(tempCCC != null)
			{
				if(mEmailConfig.isMotorolaorSamsungExchangeImplementaton( AppListScreen.this)){

					// This device type is configured through an intent that the mail settings
					// activity handles; its result arrives in onActivityResult as
					// STARTING_EMAIL_CONFIGURATION.
					Config = mEmailConfig.addAccountforMotorolaorSamsung(AppListScreen.this,tempCCC.getExchEmailAddress() ,tempCCC.getPassword());
                    if(Config != null)
                    	startActivityForResult(Config, STARTING_EMAIL_CONFIGURATION);
				}

				if(mEmailConfig.isHTCExchangeImplementaton(AppListScreen.this)){

					// This device type is configured in a background task; the connecting dialog
					// is replaced by the mail-configuration dialog while it runs.
					removeDialog(NATIVE_VPN_PROGRESS_DIALOG);
					showDialog(EMAIL_CONF_PROGRESS_DIALOG);
					new HTCEmailSetup().execute();
				}
			}
		}
	}

	


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For either mail request the pending flag and mVPNconnectedbeforeActiveSync are reset
		// when the launched activity returns, whatever its result code.
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == STARTING_EMAIL_CLIENT)
		{
			mEmailConfig.accountFound();
			startEmailclinetActivity = false;

			if( mVpnStatus == VPN_STATUS_CONNECTED && !AppListScreen.isFullVpnMode && !mVPNconnectedbeforeActiveSync)
			{
			}
			mVPNconnectedbeforeActiveSync = false;
		}

		if(requestCode == STARTING_EMAIL_CONFIGURATION)
		{
			// Also ends the mail-configuration progress dialog that the background setup path
			// leaves showing.
			removeDialog(EMAIL_CONF_PROGRESS_DIALOG);
			startEmailConfigurationActivity = false;

			if( mVpnStatus == VPN_STATUS_CONNECTED && !AppListScreen.isFullVpnMode && !mVPNconnectedbeforeActiveSync)
			{
			}
			mVPNconnectedbeforeActiveSync = false;
		}
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{

		// Dispatches by the entry's url: the three marker urls run built-in actions, and anything
		// else opens as a web page.
		AppListItem item = (AppListItem) mAppListAdapter.getItem(position);

		String itemUrl = item.url;
		if(itemUrl.equals(EMAIL_STARTING_SETTINGS_APP_URL))
		{
			// A null intent means no mail account to start, which shows the error below instead.
			Intent iLaunchEmail = mEmailConfig.startEmailclient(this);
			if(iLaunchEmail != null)
			{
				mEmailConfig.accountFound();
				startEmailclinetActivity = true;
				mVPNconnectedbeforeActiveSync = false;
								
				// connect the VPN first; the email client is started once it is connected
				if( mVpnStatus == VPN_STATUS_DISCONNECTED && (CCC.getInstance().getAndroidEmailConnectionMode()).contains("L2TP"))
				{
					ConnectTask task = new ConnectTask();
					task.execute();
					showDialog(NATIVE_VPN_PROGRESS_DIALOG);
				}
				else
				{
					if( mVpnStatus == VPN_STATUS_CONNECTED ){
						// Records that the tunnel was already up before the mail client was
						// launched.
						mVPNconnectedbeforeActiveSync = true; 
					}
					startActivityForResult(iLaunchEmail, STARTING_EMAIL_CLIENT);
				}
			}
			else
			{
				AppManager.getInstance().showErrorDialog(this, null,
						getString(R.string.err_notification),
						getString(R.string.err_email_account_not_exist));
			}
		}
		else if (itemUrl.equals(EMAIL_SETTINGS_APP_URL))
		{
				// An existing account only shows a notice and redraws the list; otherwise the
				// profile fetch starts with its progress dialog.
				if(mEmailConfig.accountExists(this)){
					mEmailConfig.accountFound();
					AppManager.getInstance().showErrorDialog(this, null,
						getString(R.string.err_notification),
						getString(R.string.err_notification_exchange_account_already_exist));
					showListItems();
				}else{
					showDialog(EMAIL_CONF_PROGRESS_DIALOG);
					EmailSetup task = new EmailSetup();
					task.execute();
				}
		}
		else if(itemUrl.equals(VPN_SETTINGS_APP_URL))
		{
			// Connected disconnects; DISCONNECTED or UNKNOWN both start a connect, with the
			// progress dialog shown while ConnectTask runs.
			if(mVpnStatus == VPN_STATUS_CONNECTED)
			{
				NativeVPNManager.getInstance().disconnectVpn(this);
			}
			else
			{
				ConnectTask task = new ConnectTask();
				task.execute();
				showDialog(NATIVE_VPN_PROGRESS_DIALOG);
			}
		}
		else
		{
			Intent webViewIntent = new Intent(AppListScreen.this, WebViewScreen.class);
			webViewIntent.putExtra("url", itemUrl);

			// An empty url shows an error instead of opening WebViewScreen.
			if(itemUrl.length() > 0)
			{
				startActivityForResult(webViewIntent, WEBVIEW_ACTIVITY);
			}
			else
			{
				AppManager.getInstance().showErrorDialog(this, null, getString(R.string.err_cannot_open_page),
						getString(R.string.err_bad_url));
			}
		}

	}

	/**
	 * Installs a factory on this activity's inflater that gives the platform's two menu item view
	 * classes a custom background; every other name returns null, so the inflater creates those
	 * views the normal way.
	 */
	protected void setMenuBackground(){
		getLayoutInflater().setFactory( new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs){
				if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" )
					|| name.equalsIgnoreCase( "com.android.internal.view.menu.ListMenuItemView" )){
					try {
						final LayoutInflater f = getLayoutInflater();
						// A null prefix works because name is already a full class name.
						final View view = f.createView( name, null, attrs );
						// Posting defers the background call until the current inflation has
						// returned, so it applies after whatever the menu sets up during
						// inflation.
						new Handler().post(
							new Runnable() {
								public void run() {
									view.setBackgroundResource(R.layout.menu_background);
								}

							});

						return view;
					}
					catch ( InflateException e ) {
						Logger.write( "AppListEditScreen.onCreateView: createView throws InflateException: "+e.getMessage(), Logger.LOGGER_FATAL);

					}
					catch ( ClassNotFoundException e ) {
						Logger.write( "AppListEditScreen.onCreateView: createView throws ClassNotFoundException - "+name, Logger.LOGGER_FATAL);
					}
				}

				// Also reached after either exception, so a failed custom creation falls back to
				// normal inflation.
				return null;
			}
		});

	}

	/**
	 * Signs out on a worker thread, then on the UI thread opens the login screen for the current
	 * site, or the site list, and broadcasts sign-out so this screen finishes.
	 */
	private class SignOutTask extends AsyncTask<Object, Void, Object>
	{
		@Override
		protected Object doInBackground(Object... arg0){
			try{
				// Connection state below 1 means signed out, so the server call is skipped; an
				// exception from signOut is only logged, and onPostExecute still runs.
				if(AppManager.getInstance().getConnectionState() <  1){
					Logger.write("SignOutTask: already signed out", Logger.LOGGER_INFO);
				}else{
					CCC.getInstance().signOut();
				}
			}
			catch (Exception e){
				Logger.write("AppListEditScreen.SignOutTask.doInBackground: signOut throws Exception: "+e.getMessage(), Logger.LOGGER_FATAL);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object ex){
			removeDialog(SIGN_OUT_PROGRESS_DIALOG);
			
			if(AppManager.getInstance().getConnectionState() <  1){
				Logger.write("SignOutTask: already signed out", Logger.LOGGER_INFO);
			}else{
				// State is set to 0 first, so a second run, for example from a timeout broadcast,
				// only removes its dialog and logs; the first run's broadcast closes this screen.
				AppManager.getInstance().setConnectionState(0);

				Intent intent;

				// The site is read before it is cleared below, because the next screen's intent
				// carries it.
				SiteListItem currSite = AppManager.getInstance().GetCurrentSite();
				if(currSite != null)
				{
					intent = new Intent(AppListScreen.this, AuthScreen.class);
					intent.putExtra("siteInfo", currSite);
				}
				else
				{
					intent = new Intent(AppListScreen.this, SiteListScreen.class);
				}
				startActivity(intent);

				// The next screen is started before the broadcast closes this one.
				sendSignOutBroadcast();

		        // clear current site info from AppManager
		        AppManager.getInstance().SetCurrentSite(null);

				//Remove session cookies
  					CookieSyncManager.createInstance(AppListScreen.this);
  					CookieManager.getInstance().removeAllCookie();
			}
		}

		@Override
		protected void onCancelled(){
			removeDialog(SIGN_OUT_PROGRESS_DIALOG);

			Intent intent;

			SiteListItem currSite = AppManager.getInstance().GetCurrentSite();
			if(currSite != null)
			{
				intent = new Intent(AppListScreen.this, AuthScreen.class);
				intent.putExtra("siteInfo", currSite);
			}
			else
			{
				intent = new Intent(AppListScreen.this, SiteListScreen.class);
			}
			startActivity(intent);

			sendSignOutBroadcast();

	        // clear current site info from AppManager
	        AppManager.getInstance().SetCurrentSite(null);

			//Remove session cookies
			CookieSyncManager.createInstance(AppListScreen.this);
			CookieManager.getInstance().removeAllCookie();
		}
	}

	/**
	 * Starts a native VPN connect off the UI thread; on success the progress dialog stays up until
	 * connCallback reports a state.
	 */
	private class ConnectTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... arg0){
			// Marked STARTED here so a DISCONNECTING report during the attempt triggers the
			// session check in connCallback.
			vpnProceesState = VPN_PROCCESS_STARTED;
			try{
				// Waits 200 ms before connecting; an interrupt is logged and the connect still
				// runs.
				Thread.currentThread().sleep(200);
			}
			catch (InterruptedException e){
				Logger.write("AppListEditScreen.ConnectTask.doInBackground: sleep throws InterruptedException", Logger.LOGGER_FATAL);
				e.printStackTrace();
			}

			return ConnectToNative();
		}

		@Override
		protected void onCancelled(){
			removeDialog(NATIVE_VPN_PROGRESS_DIALOG);
		}

		@Override
		protected void onPostExecute(Object ex){
			E result = (E)ex;

			// Failure results end the process and show an error; an OK result does nothing here.
			if((result == E.NULL) || (result == E.GENERAL_EXCEPTION)){
				vpnProceesState = VPN_PROCCESS_FINISHED;
				showVpnConnectionErrorDialog();
			}

			if(result == E.UNLOCK_UNSUCCESSFUL)
			{
				vpnProceesState = VPN_PROCCESS_FINISHED;
				showUnlockFailedDialog();
			}
		}
	}

	/**
	 * Creates a mail account for the second device type on a worker thread, with the CCC mail
	 * details, and returns the result bundle only on success.
	 */
	private class HTCEmailSetup extends AsyncTask<Object, Void, Object>
	{
		@Override
		protected Object doInBackground(Object... arg0){

			Bundle tempbundle;
			try{
				CCC tempCCC = CCC.getInstance();

				if(tempCCC != null)
				{
					tempbundle = mEmailConfig.addAccountHTC(null, tempCCC.getExchUserName(),tempCCC.getPassword(),
							tempCCC.getExchEmailAddress(),
							tempCCC.getExchSslvpnHostName(),
							tempCCC.getExchExchangeDomainName());

					// A missing result key reads as -1, so only a positive stored result counts as
					// success; any other outcome, null CCC or exception returns null.
					if(tempbundle.getInt("extra.htc.eas.result",-1) > 0) // if Results is Success
					{
						return tempbundle ;
					}
				}
			}
			catch (Exception e){
				Logger.write("AppListEditScreen.HTCEmailSetup: was thrown Exception CCC", Logger.LOGGER_FATAL);
				e.printStackTrace();
			}

			return null;
		}


		@Override
		protected void onCancelled(){
			// Cancelled runs drop the flag and tell the user the operation was cancelled.
			removeDialog(EMAIL_CONF_PROGRESS_DIALOG);
			
			if( mVpnStatus == VPN_STATUS_CONNECTED && !AppListScreen.isFullVpnMode && !mVPNconnectedbeforeActiveSync)
			{
			}
			mVPNconnectedbeforeActiveSync = false;

			AppManager.getInstance().showErrorDialog(AppListScreen.this, null,
					getString(R.string.err_notification),
					getString(R.string.operaton_canceling));
		}

		@Override
		protected void onPostExecute(Object ex){
			// Success shows a non-cancelable notice whose OK opens the device mail client for
			// result, so onActivityResult later clears the configuration state.
			if(ex != null){
				new AlertDialog.Builder(AppListScreen.this)
				.setMessage(R.string.email_account_created)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent();
						intent.setComponent(new ComponentName("com.htc.android.mail", "com.htc.android.mail.easclient.EASClient"));
						startActivityForResult(intent, STARTING_EMAIL_CONFIGURATION);
					}
				}).create().show();
				removeDialog(EMAIL_CONF_PROGRESS_DIALOG);
				showListItems();

			}
			else
			{
				// Failure only removes the progress dialog; no error message is shown.
				removeDialog(EMAIL_CONF_PROGRESS_DIALOG);

				if( mVpnStatus == VPN_STATUS_CONNECTED && !AppListScreen.isFullVpnMode && !mVPNconnectedbeforeActiveSync)
				{
				}
			}

		}
	}


	/**
	 * Fetches the mail profiles on a worker thread, lets the user pick one, then configures the
	 * account for this device type, connecting the VPN first when the mail mode needs L2TP.
	 */
	private class EmailSetup extends AsyncTask
	{
        /**
         * Starts at 0 to match the preselected first choice, so OK without tapping configures
         * profile index 0.
         */
        int selectedItem = 0;
        
		@Override
		protected Object doInBackground(Object... arg0){
            // The caught exception, or null on success, is handed to onPostExecute as its result.
            Exception ex = null;
			try{
				CCC tempCCC = CCC.getInstance();

				if(tempCCC != null)
				{
					tempCCC.activeSyncProfiles();
				}
			}
			catch (Exception e){
				Logger.write("AppListScreen.EmailSetup: was thrown Exception CCC", Logger.LOGGER_FATAL);
				e.printStackTrace();
                ex = e;
			}

			return ex;
		}

		@Override
		protected void onCancelled(){
			AppManager.getInstance().showErrorDialog(AppListScreen.this, null,
					getString(R.string.err_notification),
					getString(R.string.operaton_canceling));
		}

		@Override
		protected void onPostExecute(Object ex) {
            if (ex == null) {
                final CCC tempCCC = CCC.getInstance();

                if(tempCCC != null) {
                    ArrayList<String> prof = tempCCC.getActiveSyncProfiles();
                    int profCount = prof.size();
                    
                    // Zero profiles shows an error instead of the choice dialog.
                    if(profCount > 0) {
                        CharSequence[] profNames = new CharSequence[profCount];
                        for(int i=0; i<profCount; i++)
                            profNames[i] = prof.get(i);
                        
                        // Not cancelable, so the dialog closes only through Cancel or OK; the
                        // mail-configuration progress dialog stays behind it until one is chosen.
                        new AlertDialog.Builder(AppListScreen.this)
                            .setTitle(R.string.email_profile_str)
                            .setCancelable(false)
                            .setSingleChoiceItems(profNames, 0, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedItem = which;
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    removeDialog(EMAIL_CONF_PROGRESS_DIALOG);
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    Intent Config = null;
                                    try {
                                        // Runs on the UI thread inside the click handler; the
                                        // chosen index is sent as a string, so the second profile
                                        // sends "1".
                                        tempCCC.activeSyncConfiguration(Integer.toString(selectedItem));

                                        if(mEmailConfig.isMotorolaorSamsungExchangeImplementaton(AppListScreen.this))
                                        {
                                            Config = mEmailConfig.addAccountforMotorolaorSamsung(AppListScreen.this,tempCCC.getExchEmailAddress() ,tempCCC.getPassword());
                                            // With no intent nothing is started and no error is
                                            // shown for this device type.
                                            if( Config != null)
                                            {
                                                startEmailConfigurationActivity = true;
                                                mVPNconnectedbeforeActiveSync = false;

                                                // As when starting the mail client, a disconnected
                                                // VPN with an L2TP mode connects first, and
                                                // showEmailConfiguration builds the intent again
                                                // once CONNECTED arrives.
                                                if( mVpnStatus == VPN_STATUS_DISCONNECTED && (CCC.getInstance().getAndroidEmailConnectionMode()).contains("L2TP") )
                                                {
                                                    ConnectTask task = new ConnectTask();
                                                    task.execute();
                                                    showDialog(NATIVE_VPN_PROGRESS_DIALOG);
                                                }
                                                else {
                                                    if( mVpnStatus == VPN_STATUS_CONNECTED ){
                                                        mVPNconnectedbeforeActiveSync = true; 
                                                    }
                                                    startActivityForResult(Config, STARTING_EMAIL_CONFIGURATION);
                                                }
                                            }
                                        }

                                        if(mEmailConfig.isHTCExchangeImplementaton(AppListScreen.this))
                                        {
                                            startEmailConfigurationActivity = true;
                                            mVPNconnectedbeforeActiveSync = false;

                                            // Same deferral for the second device type; when the
                                            // VPN is not needed or is already up, the background
                                            // setup runs at once under the progress dialog.
                                            if( mVpnStatus == VPN_STATUS_DISCONNECTED && (CCC.getInstance().getAndroidEmailConnectionMode()).contains("L2TP") )
                                            {
                                                ConnectTask task = new ConnectTask();
                                                task.execute();
                                                showDialog(NATIVE_VPN_PROGRESS_DIALOG);
                                            }
                                            else {
                                                showDialog(EMAIL_CONF_PROGRESS_DIALOG);
                                                if( mVpnStatus == VPN_STATUS_CONNECTED ){
                                                    mVPNconnectedbeforeActiveSync = true; 
                                                }
                                                HTCEmailSetup task = new HTCEmailSetup();
                                                task.execute();
                                            }
                                        }

                                        // Neither device type matched, so account configuration is
                                        // not available on this device.
                                        if(!mEmailConfig.isHTCExchangeImplementaton(AppListScreen.this) && !mEmailConfig.isMotorolaorSamsungExchangeImplementaton(AppListScreen.this)) {
                                            //make sure progress dialog is removed
                                            removeDialog(EMAIL_CONF_PROGRESS_DIALOG);
                                            
                                            AppManager.getInstance().showErrorDialog(AppListScreen.this, null,
                                                getString(R.string.err_notification),
                                                getString(R.string.err_email_conf_notsupported));
                                        }
                                    } catch (Exception e) {
                                        Logger.write("AppListEditScreen: Email configuration fails", Logger.LOGGER_FATAL);
                                        e.printStackTrace();
                                        removeDialog(EMAIL_CONF_PROGRESS_DIALOG);
                                        
                                        AppManager.getInstance().showErrorDialog(AppListScreen.this, null,
                                            getString(R.string.err_notification),
                                            getString(R.string.err_connection_failed_msg));
                                    }
                                }
                            })
                            .create()
                            .show();
                    }
                    else {
                        removeDialog(EMAIL_CONF_PROGRESS_DIALOG);
                        AppManager.getInstance().showErrorDialog(
                            AppListScreen.this,
                            null,
                            getString(R.string.err_connection_failed_title),
                            getString(R.string.err_email_profile_conf));
                    }
                }
                else {
                    //make sure progress dialog is removed
                    removeDialog(EMAIL_CONF_PROGRESS_DIALOG);
                    AppManager.getInstance().showErrorDialog(
                        AppListScreen.this,
                        null,
                        getString(R.string.err_connection_failed_title),
                        getString(R.string.err_email_profile_conf));
                }
            }
            else {
                //make sure progress dialog is removed
                removeDialog(EMAIL_CONF_PROGRESS_DIALOG);
                if (ex instanceof CCCException) {
                    String ExceptionMsg = ((CCCException) ex).getMessage();
                    // Only a CCCException whose message contains "forbidden" shows that message;
                    // other CCCExceptions get the generic text, and any other exception is passed
                    // on with the generic text.
                    if (ExceptionMsg != null && ExceptionMsg.contains("forbidden"))
                            AppManager.getInstance().showErrorDialog(
									AppListScreen.this,
									(Exception)ex,
									getString(R.string.err_connection_failed_title),
									((CCCException) ex).getMessage());
                    else
                    	AppManager.getInstance().showErrorDialog(
									AppListScreen.this,
									null,
									getString(R.string.err_connection_failed_title),
									getString(R.string.err_connection_failed_msg));
                }
                else {
                	AppManager.getInstance().showErrorDialog(
							AppListScreen.this,
							(Exception)ex,
							getString(R.string.err_connection_failed_title),
							getString(R.string.err_connection_failed_msg));
                }
            }
		}
	}

	/**
	 * Checks the three boolean extras in order and acts on the first one that is true; an intent
	 * with none of them does nothing.
	 */
	private class SignOutReceiver extends BroadcastReceiver
    {
       @Override
       public void onReceive(Context context, Intent intent)
       {
	    if(intent.getBooleanExtra(BROADCAST_CHECKPOINT_SIGNOUT_EVENT, false) == true){
    		finish();
	    }else if(intent.getBooleanExtra(BROADCAST_CHECKPOINT_TIMEOFF_SINGOUT_EVENT, false) == true){
    		AppManager.getInstance().applicationAfterTimeOut = true;
	    	// This run is not stored in mSignOutTask and shows no progress dialog, so the sign-out
	    	// dialog's back key cannot cancel it.
	    	new SignOutTask().execute();
	    }
	    else if (intent.getBooleanExtra(BROADCAST_CHECKPOINT_TIMEOFF_NOTIFY_EVENT,false) == true){
	    	Toast.makeText(AppListScreen.this, R.string.notification_session_timeout, Toast.LENGTH_LONG).show();
	    	Toast.makeText(AppListScreen.this, R.string.notification_session_timeout, Toast.LENGTH_LONG).show();
	    }
       }
    }
	/**
	 * Any matching broadcast shows the connection failed dialog, passing recommendedUpdate as its
	 * exception, which may be null.
	 */
	private class ServerCouldNotBeReachedReciver extends BroadcastReceiver
    {
       @Override
       public void onReceive(Context context, Intent intent)
       {
        	AppManager.getInstance().showErrorDialog(
					AppListScreen.this,
					AppManager.getInstance().recommendedUpdate,
					getString(R.string.err_connection_failed_title),
					getString(R.string.err_connection_failed_msg));
       }
    }

}
