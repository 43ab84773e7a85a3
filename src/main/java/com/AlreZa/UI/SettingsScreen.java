/*
 * Settings activity that loads four checkbox options from a private preferences file in onCreate
 * and writes them back on every pause. It shows or hides rows according to the connection mode and
 * the cert-export flag read from CCC.getInstance(). It also offers certificate export: the export
 * row opens a dialog for the folder and format, and the current site's certificate file is copied
 * from app-private storage into that folder. A confirmation dialog then shows a password cut from
 * the current site's regKey. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy closes the screen on sign-out.
 */
package com.AlreZa.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;
import com.velrino.nemo.CCC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class SettingsScreen extends Activity {
	// ************************************************************************************************************
	// Constants
	// ************************************************************************************************************
	public static final String SETTINGS_FILE = "settings_file";
	/**
	 * Preference keys for the checkboxes. When a key is absent, onCreate falls back to false for
	 * email, true for the native VPN key, false for email start and false for allowing untrusted.
	 */
	public static final String CONFIGURE_EMAIL_OPTION_KEY = "settings_key_show_email_option";
	public static final String CONFIGURE_VPN_OPTION_KEY = "settings_key_show_native_option";
	public static final String CONFIGURE_EMAIL_STARTING_OPTION_KEY = "settings_key_starting_email_option";
	public static final String CONFIGURE_ALLOW_CERT_EXPORT = "settings_key_allow_cert_export";
	public static final String CONFIGURE_ALLOW_UNTRUSTED_OPTION_KEY = "settings_key_allow_untrusted_option";
	public static final String EMAIL_SEND_LOGS_NAME = "email_send_logs_name";
	public static final String LOGS_ENABLED = "logs_enabled";
	// ************************************************************************************************************
	// Private members
	// ************************************************************************************************************
	private static boolean isFullVpnMode = false;
	
	// List supported cert formats
	public enum certFormat {P12_FORMAT,PFX_FORMAT}; 
	/**
	 * Format for the next export, changed by the format list in the export dialog. Its PFX default
	 * matches that list's preselected item 0, and as a field it keeps the last choice between
	 * dialogs.
	 */
	private certFormat userSelectedFormat = certFormat.PFX_FORMAT;
	/**
	 * The export dialog most recently built by showExportCertDialog; dismissExportCertDialog
	 * closes it, so it must be set before the key listener can fire. The confirmation and error
	 * dialogs use local builders named alert, which shadow this field and leave it pointing at the
	 * export dialog.
	 */
	AlertDialog alert = null;
	
	// ************************************************************************************************************
	// Private methods
	// ************************************************************************************************************
	private class SignOutReceiver extends BroadcastReceiver
	{
		public void onReceive(Context arg0, Intent arg1) 
		{
			// The screen closes only when the boolean extra is true; a sign-out broadcast without
			// the flag leaves it open.
			if (arg1.getBooleanExtra("CHECK POINT MOBILE SIGNOUT_EVENT", false))
				finish();
		}
	}

	private SignOutReceiver receiver = null;
	
	/**
	 * Registers the receiver for the sign-out action on the given context. The same receiver must
	 * later be unregistered, which onDestroy does for the instance created in onCreate.
	 */
	public void registerSignOutReceiver(Context receivedContext, BroadcastReceiver receivedReceiver)
	{
		IntentFilter lfilter=new IntentFilter();
		lfilter.addAction("CHECK POINT MOBILE SIGNOUT");
		receivedContext.registerReceiver(receivedReceiver, lfilter);
	}	
	
/*
 * Handle onKey method for exportCert
 * 
 */
	private class onExportCertEnterKeyListener implements View.OnKeyListener {

		/**
		 * Acts only on key-down, so each press is handled once. Back closes the export dialog.
		 * Enter or D-pad center runs the same export as OK using the field's text, shows the error
		 * dialog if the copy throws, and closes the export dialog either way. Returning true
		 * consumes the key; other keys return false and get default handling.
		 */
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			Boolean rc = false;
			Logger.write("Pressed key with keyCode:"+keyCode,Logger.LOGGER_INFO);
			if (event.getAction() == KeyEvent.ACTION_DOWN){
				switch(keyCode){
				case KeyEvent.KEYCODE_BACK: // catch users back action 
					// close the dialog on back click event
					dismissExportCertDialog();
					rc = true;
					break;
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					//The handling of the  click event is similar to the ok button
					try {
						// The cast holds because this listener is set only on the path field built
						// in showExportCertDialog.
						EditText exportedCertInput = (EditText)v;
						handleExportCertRequest(exportedCertInput.getText().toString());
						dismissExportCertDialog();
					} catch (IOException e) {
						showCertExportErrorMsgDialog(R.string.export_cert_failure_msg);
						e.printStackTrace();
					}
					dismissExportCertDialog();
					rc = true;
					break;
				default:
					break;
				}
			}
			Logger.write("onKey returns: "+rc,Logger.LOGGER_INFO);
			return rc;
		}
	}
	
	
	/**
	 * Builds the target as the folder plus MyCert.p12 or MyCert.pfx according to
	 * userSelectedFormat, copies the certificate, then shows the password and location. Example:
	 * folder /x with PFX chosen copies to /x/MyCert.pfx. If external storage is not mounted,
	 * nothing is copied and the error dialog is shown; copy failures reach the caller as
	 * IOException.
	 */
	private void handleExportCertRequest(String exportedCertPath) throws IOException{
		if (isExternalResourcesAvailable()){
			if (userSelectedFormat ==  certFormat.P12_FORMAT){ // user select the p12 format certificate
				copyCertFileToFolder(exportedCertPath+"/MyCert.p12");
			}else{ // user select the pfx format certificate
				copyCertFileToFolder(exportedCertPath + "/MyCert.pfx");
			}
			showExportCertConfirmationDialog(exportedCertPath);
		}else{ //handle the case that we don't have the external resources
			Logger.write("external resources are not available",Logger.LOGGER_ERROR);
			showCertExportErrorMsgDialog(R.string.export_cert_failure_msg);
		}
		
		
	}
	private void showExportCertDialog() {
		// Storage is checked before anything is built, so an unmounted card gives the
		// not-available message instead of the dialog.
		if (isExternalResourcesAvailable()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.export_cert_title);
			LinearLayout layout = new LinearLayout(this);
			TextView saveAs = new TextView(this);
			saveAs.setTextSize(20);
			saveAs.setText(getString(R.string.Save_as));
			layout.addView(saveAs);
	
			final EditText certPathinput = new EditText(this);
			// Prefills the folder with the default external path, which the user may edit before
			// confirming.
			certPathinput.setText(showExtResourceDefaultPath());
			certPathinput.setOnKeyListener(new onExportCertEnterKeyListener());
			certPathinput.setId(341);
			layout.addView(certPathinput);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			certPathinput.setLayoutParams(layoutParams);
			
			builder.setView(layout);
			// Item order must match the index test in onClick below: index 0 is PFX and any other
			// index is P12.
			final CharSequence[] profNames = {getString(R.string.pfx_format), getString(R.string.p12_format)};
			builder.setSingleChoiceItems(profNames, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0){ // case pfx format certificate
						userSelectedFormat = certFormat.PFX_FORMAT;
					}else{ //case p12 format certificate
						userSelectedFormat = certFormat.P12_FORMAT;
					}
				}
			}); 
			
			// OK runs the export with the current field text. An AlertDialog button closes its
			// dialog by itself, so no explicit dismiss is needed here.
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//Handle what happened when user click event is invoked

					try {
						handleExportCertRequest(certPathinput.getText().toString());
					} catch (IOException e) {
						Logger.write("Failed to handleExportCertRequest",Logger.LOGGER_FATAL);
						showCertExportErrorMsgDialog(R.string.export_cert_failure_msg);
						e.printStackTrace();
					}

				}
			});
			
			alert = builder.create();
			alert.show();
		}else{// handle the case we don't don't have external resources
			showCertExportErrorMsgDialog(R.string.export_cert_not_available_resources_msg);
		}
		
	}

	private void dismissExportCertDialog(){
		alert.dismiss();
	}
	
	private void showExportCertConfirmationDialog(String exportedCertPath) throws UnsupportedEncodingException {
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(SettingsScreen.this);
		alert.setTitle(R.string.export_cert_confirmation);
		LinearLayout layout = new LinearLayout(SettingsScreen.this);

		// The password is the bytes after the first '-' in the current site's regKey, decoded as
		// ASCII. The same string is shown in the message and copied to the clipboard by the
		// neutral button.
		final byte[] p12Pass = getP12PassFromRegKey(AppManager.getInstance().GetCurrentSite().regKey);
		final String p12PassInStr = new String(p12Pass,"ASCII");
		String alertMessage = getString(R.string.export_cert_password_msg)+ " " + p12PassInStr;
		alertMessage += "\n\n"+getString(R.string.export_cert_location_msg) + " "+exportedCertPath;
		alert.setMessage(alertMessage);
		
		alert.setNeutralButton("Copy password to clipboard", 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText(p12PassInStr);
					}
				});
		
		alert.setView(layout);
		alert.show();
	}
	/**
	 * Shows a one-button error dialog with the given string resource. Its OK handler is empty
	 * because the dialog closes itself when the button is pressed.
	 */
	private void showCertExportErrorMsgDialog(int msg) {
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(SettingsScreen.this);
		alert.setTitle(R.string.export_cert_failure_title);
		alert.setMessage(msg);
		alert.setPositiveButton("OK", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// we have nothing to handle except of closing the dialog
					}
				});
		alert.show();
	}
	
	private class onExportCertClickListener implements View.OnClickListener{
		@Override 
		public void onClick(View arg0) {
			showExportCertDialog();
		}
	}
	
	private class onAllowTrustClickListener implements View.OnClickListener{
		public void onClick(View arg0) {
			// allow untrusted option: show toast message
			if(!((CheckBox) arg0).isChecked())
				Toast.makeText(SettingsScreen.this, R.string.notification_uncheck_allow_untrust, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Bytes before the first '-' are skipped. That '-' sets begin to the next index and allocates
	 * the remainder; every later byte, including any further '-', is copied to index i-begin.
	 * Because begin is i+1, it is always at least 1 once set, so begin > 0 means copying has
	 * started. Example: the 5-byte key ab-cd gives begin 3, an array of 2 and the result cd. With
	 * no '-' the result is null, and a trailing '-' gives an empty array.
	 */
	private byte[] getP12PassFromRegKey(byte[] regKey){
		byte[] p12Pass = null;
		int begin = -1;
		int i;
		for (i=0 ; i<regKey.length;i++){
			if(begin < 0 && regKey[i] != '-')
				continue;
			else
				if (begin > 0)
					p12Pass[i-begin] = regKey[i];
			else{ 
				begin = i+1;
				p12Pass = new byte[regKey.length - begin];
			}
	
					
		}
		return p12Pass;
	}

	/**
	 * Copies the current site's p12File from the app's private files directory to folderPath in 1
	 * KB chunks. The finally block closes both streams, including when opening the output fails.
	 * Failures are logged and rethrown as new exceptions of the same type, so callers see only the
	 * type. FileNotFoundException is caught first because it is a subclass of IOException.
	 */
	private void copyCertFileToFolder(String folderPath) throws IOException {
		try {
			File certFile = getFileStreamPath(AppManager.getInstance().getmCurrentSite().p12File);
			File copiedCertFile = new File(folderPath);
			Logger.write("Going to copy certificate to:"+copiedCertFile.toString(),Logger.LOGGER_FATAL);
			InputStream in = new FileInputStream(certFile);
			OutputStream out = null;
			try {
			out = new FileOutputStream(copiedCertFile);
			
			// Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    // read returns -1 at end of stream, and the > 0 test stops the loop there.
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
			} finally {
		    if(in != null)
				in.close();
			if(out != null)
				out.close();
			}
			
		} catch (FileNotFoundException e) {
			Logger.write("File not found",Logger.LOGGER_FATAL);
			throw new FileNotFoundException();
		} catch (IOException e) {
			Logger.write("General IOException",Logger.LOGGER_FATAL);
			throw new IOException();
		}
	}
	
	/**
	 * Only MEDIA_MOUNTED counts, so storage that is read-only or absent returns false.
	 */
	private boolean isExternalResourcesAvailable(){
	    boolean isExternalStorageAvailable = false;
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        isExternalStorageAvailable = true;
	    }
	    return isExternalStorageAvailable;
	    
	}
	private String showExtResourceDefaultPath(){
		String ExtResourcePath;
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		Context context = getApplicationContext();
		// From API 8 the app-specific external files directory is used; older devices fall back to
		// the external storage root.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO){
			Logger.write("Path to save Cert: "+context.getExternalFilesDir(null).toString(),Logger.LOGGER_TRACE);
			ExtResourcePath = context.getExternalFilesDir(null).toString();
		}else{ // Deprecated code
			Logger.write("Path to save Cert: "+ Environment.getExternalStorageDirectory().toString(),Logger.LOGGER_TRACE);
			ExtResourcePath = Environment.getExternalStorageDirectory().toString();
		}
		
		return ExtResourcePath;
	}

	// ************************************************************************************************************
	// Public methods
	// ************************************************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logger is initialised before this activity writes its first log line.
		Logger.Initialize(getApplicationContext());
		Logger.write("SettingsScreen::onCreate", Logger.LOGGER_TRACE);
		receiver = new SignOutReceiver();
		// The receiver is registered at the start of setup, so a sign-out broadcast arriving
		// during the rest of setup still closes the screen; onDestroy unregisters it.
		registerSignOutReceiver(this, receiver);

		// After recreation, restores the shared app state. If that fails the splash screen is
		// started, but setup of this screen still continues.
		if (savedInstanceState != null) {
			try {	
				AppManager.getInstance().restoreState(savedInstanceState, this);
			} catch (Exception e) {
				Logger.write("SettingsScreen.onCreate: restoreState throws Exception",
						Logger.LOGGER_FATAL);
				e.printStackTrace();
				startActivity(new Intent(this, SplashScreen.class));
				
			}
		}

		// The custom title feature must be requested before setContentView; setFeatureInt then
		// fills the title with the layout that shows user and host.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
		findViewById(R.id.custom_title_user_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.custom_title_server_layout).setVisibility(View.VISIBLE);
		TextView user_text = (TextView)findViewById(R.id.custom_title_user_text);
		user_text.setText(AppManager.getInstance().GetUser());
		TextView server_text = (TextView)findViewById(R.id.custom_title_server_text);
		server_text.setText(AppManager.getInstance().GetHost());


		// Read the email/vpn and allow untrusted checkbox setting from shared
		// preferences
		SharedPreferences settings = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
		boolean emailConfigureOption = settings.getBoolean(CONFIGURE_EMAIL_OPTION_KEY, false);
		boolean vpnConfigureOption = settings.getBoolean(CONFIGURE_VPN_OPTION_KEY, true);
		boolean emailStartingConfigureOption = settings.getBoolean(CONFIGURE_EMAIL_STARTING_OPTION_KEY, false);
		boolean allowUntrusted = settings.getBoolean(CONFIGURE_ALLOW_UNTRUSTED_OPTION_KEY, false);
		
		LinearLayout configureemailLayout;
		configureemailLayout = (LinearLayout) findViewById(R.id.settings_screen_configure_email_option_layout);
		((CheckBox) findViewById(R.id.settings_screen_configure_email_option_checkbox)).setChecked(emailConfigureOption);
		// The email option row is always hidden, but its checkbox is still loaded so that onPause
		// writes the stored value back unchanged.
		configureemailLayout.setVisibility(View.GONE);

		// Modes containing "Off" hide the native VPN and email-start rows. Their checkboxes are
		// still loaded from preferences, so onPause saves them as they were.
		// Sets the vpn configuration checkbox
		((CheckBox) findViewById(R.id.settings_screen_native_vpn_option_checkbox))
				.setChecked(vpnConfigureOption);
		((CheckBox) findViewById(R.id.settings_screen_start_email_client_checkbox))
				.setChecked(emailStartingConfigureOption);
		if (CCC.getInstance().getL2tpConnectionMode().contains("Off")) {
			findViewById(R.id.settings_screen_native_vpn_option_layout).setVisibility(View.GONE);
			findViewById(R.id.settings_screen_start_email_client_layout).setVisibility(View.GONE);
		}
		((CheckBox) findViewById(R.id.settings_screen_allow_untrusted_checkbox)).setChecked(allowUntrusted);
		// allow untrusted option: add onclick listener to show toast notification
		findViewById(R.id.settings_screen_allow_untrusted_checkbox).setOnClickListener(new onAllowTrustClickListener());
		
		
		
		if (CCC.getInstance().getL2tpConnectionMode().contains("Always"))
			isFullVpnMode = true;
		
		// A zero flag hides the export row and leaves its button without a listener. Any other
		// value shows the row and wires the button to the export dialog.
		if (CCC.getInstance().getAllowCertExport()==0){ // don't allow export certificate 
			findViewById(R.id.settings_screen_allow_cert_export).setVisibility(View.GONE);
		}else{
			findViewById(R.id.settings_screen_allow_cert_export).setVisibility(View.VISIBLE);
			
			findViewById(R.id.settings_screen_exportCert).setOnClickListener(new onExportCertClickListener());
		}


	}

	/**
	 * Unregisters the same receiver instance that onCreate registered, as unregisterReceiver
	 * requires.
	 */
	public void onDestroy (){	
		unregisterReceiver(receiver);
		super.onDestroy();
	}


	/**
	 * Saves the shared app state that restoreState reads back in onCreate. A failure is only
	 * logged, so the activity's own state is still saved.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			AppManager.getInstance().saveState(outState, this);
		} catch (Exception e) {
			Logger.write("SettingsScreen.onSaveInstanceState: saveState throws Exception",
					Logger.LOGGER_FATAL);
			e.printStackTrace();
		}
	}

	/**
	 * Writes all four checkboxes back on every pause, including those on hidden rows, so edits are
	 * kept however the screen is left. commit writes synchronously before returning.
	 */
	@Override
	protected void onPause() {
		super.onPause();


		// Writes the email/VPN checkbox settings to shared preferences
		SharedPreferences settings = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		boolean emailConfigureOption = ((CheckBox) findViewById(R.id.settings_screen_configure_email_option_checkbox))
				.isChecked();
		boolean vpnConfigureOption = ((CheckBox) findViewById(R.id.settings_screen_native_vpn_option_checkbox))
				.isChecked();
		boolean emailstartConfigureOption = ((CheckBox) findViewById(R.id.settings_screen_start_email_client_checkbox))
				.isChecked();
		boolean allowUntrusted = ((CheckBox) findViewById(R.id.settings_screen_allow_untrusted_checkbox))
				.isChecked();
		
		if(isFullVpnMode || vpnConfigureOption){
		}

		editor.putBoolean(CONFIGURE_EMAIL_OPTION_KEY, emailConfigureOption);
		editor.putBoolean(CONFIGURE_VPN_OPTION_KEY, vpnConfigureOption);
		editor.putBoolean(CONFIGURE_EMAIL_STARTING_OPTION_KEY, emailstartConfigureOption);
		editor.putBoolean(CONFIGURE_ALLOW_UNTRUSTED_OPTION_KEY, allowUntrusted);
		editor.commit();

	}
}
