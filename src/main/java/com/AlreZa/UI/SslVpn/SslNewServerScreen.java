package com.AlreZa.UI.SslVpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;
import com.AlreZa.UI.AboutScreen;
import com.AlreZa.UI.AuthScreen;
import com.velrino.nemo.CCC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*------------------------------------------------------------------------------------------------------------
This class is the "new server" screen. Its purpose is to add a new secure gateway connection.
------------------------------------------------------------------------------------------------------------*/
public class SslNewServerScreen extends Activity implements View.OnClickListener, 
															TextView.OnEditorActionListener{
	/**
	 * Id passed to showDialog and removeDialog for the connecting dialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * Filled in by VerifyTask (server name, reg key, user name, file names), then stored and
	 * passed to the authentication screen.
	 */
	private SiteListItem mCurrentSite = new SiteListItem();
	private ProgressDialog mProgressDialog = null;
	/**
	 * These fixed names are handed to the library as output files in serverParams and later
	 * renamed to per-site names, so each enrollment attempt writes to the same four files.
	 */
	private final String TEMP_CERT_FILE_NAME = "tempCertFile.cer";
	private final String TEMP_P12CLIENTCERT_FILE_NAME = "tempP12ClientCertFile.p12";
	private final String TEMP_P12CASERVERCERT_FILE_NAME = "tempP12CAServerCert.p12";
	private final String TEMP_P12SERVERCERT_FILE_NAME = "tempP12ServerCert.p12";
	/**
	 * Kept in a field so the BACK key handler of the progress dialog can cancel the running
	 * enrollment.
	 */
	private VerifyTask mVerifyTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.new_server_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
		
		EditText serverText = (EditText) findViewById(R.id.new_server_screen_server_input_edit);
		serverText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Clear selection when field is not in focus
				if(!hasFocus)((EditText)view).setSelection(0);
			}
		});
		
		EditText activationKeyText = (EditText)findViewById(R.id.new_server_screen_activation_key_input_edit);
		activationKeyText.setOnEditorActionListener(this);
		
		Button okButton = (Button) findViewById(R.id.new_server_screen_ok_button);
		okButton.setOnClickListener(this);

		// Set background and color to menu items
		setMenuBackground();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.new_site_screen_menu, menu);
		return true;
	}

	
	/*------------------------------------------------------------------------------------------------------------
	This method is used to set background and color to menu items.
	------------------------------------------------------------------------------------------------------------*/
	protected void setMenuBackground(){
	    getLayoutInflater().setFactory( new LayoutInflater.Factory(){
	    	
	        @Override
	        public View onCreateView(String name, Context context, AttributeSet attrs){
	            // Look for the start of the path of classes created in the Android OS
	            if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")
	            		|| name.equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView")){
	                try{ // Ask to create the View by passing over these values
	                    // The name is fully qualified, so no package prefix is passed.
	                    final View view = getLayoutInflater().createView(name, null, attrs);
	                    // Creates the Handler that launches the thread
	                    new Handler().post(new Runnable(){
	                        public void run(){
	                            // Configure properties of View here
	                        	view.setBackgroundResource(R.layout.menu_background);
	                        }
	                    });
	                    // Returns the View created for the original system can continue
	                    // with the creation and drawing of the View
	                    return view;
	                }
	                catch (InflateException e){
	                	Logger.write("SslNewServerScreen.onCreateView: " +
	                			"createView throws InflateException", Logger.LOGGER_FATAL);
	                }
	                catch (ClassNotFoundException e){
	                	Logger.write("SslNewServerScreen.onCreateView: " +
	                			"createView throws ClassNotFoundException", Logger.LOGGER_FATAL);
	                }
	            }
	            // Returns null to let the system create our View instead
	            return null;
	        }
	    });
	}
	

	/*------------------------------------------------------------------------------------------------------------
	Handle item selection from the screen menu. This method is called whenever an item in the menu is selected.
	@param MenuItem item -- The menu item that was selected.
	@return boolean -- True indicates that the menu selection is handled here.
	------------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// See if the parent class has handled the selection
		if (super.onOptionsItemSelected(item)) {
			result = true;
		}
		else {
			// Performs the appropriate action depending on the user selection.
			switch (item.getItemId()) {
				case R.id.site_list_menu_about:
					Intent myIntent = new Intent(this,AboutScreen.class);
		            startActivity(myIntent);
					break;
	
				default: 
					result = false;
			}
		}
		return result;
	}
	
	
	/*------------------------------------------------------------------------------------------------------------
	We use this function in order to make sure the device keyboard will be closed
	------------------------------------------------------------------------------------------------------------*/
	@Override
	protected void onPause(){
		EditText edit = (EditText) findViewById(R.id.new_server_screen_activation_key_input_edit);
		InputMethodManager imm = (InputMethodManager) 
									getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before the screen leaves the foreground.
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		super.onPause();
	}
	
	
	/*------------------------------------------------------------------------------------------------------------
	This method handle clicks on the OK button by verifying the information the user entered for the gateway.
	@param View v -- A pointer to the view that was clicked.
	------------------------------------------------------------------------------------------------------------*/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.new_server_screen_ok_button:
				//Make sure the server name field was entered
				EditText edit = (EditText) findViewById(R.id.new_server_screen_server_input_edit);
				String serverName = edit.getText().toString();
				// Only a length of zero counts as empty; a name of spaces passes this check.
				if (serverName.length() == 0) {
					showFieldEmptyDialog(getString(R.string.empty_field),
							getString(R.string.server_field_empty_msg));
				}
				else {
					// Make sure the activation key field was entered
					edit = (EditText) findViewById(R.id.new_server_screen_activation_key_input_edit);
					String key = edit.getText().toString();
					if (key.length() == 0) {
						showFieldEmptyDialog(getString(R.string.empty_field),
								getString(R.string.activation_key_field_empty_msg));
					}
					else {
						// Validate the connection parameters by trying to connect to the Checkpoint
						// device and obtaining a certificate. Since this can take a long amount of time
						// show a progress dialog while we do that. 
						showDialog(SslNewServerScreen.PROGRESS_DIALOG);
						mVerifyTask = new VerifyTask();
						mVerifyTask.execute();
					}
				}
				break;
		}
	}

	/*------------------------------------------------------------------------------------------------------------
	This method obtains the best known location of the device for user verification purposes.
	------------------------------------------------------------------------------------------------------------*/
	private Location getLocation() {
		// Get a Location Manager
		LocationManager locManager = 
			(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		// Prepare a Criteria to select the best Location Provider 
		// and fill it with the best criteria
		Criteria providerCriteria = new Criteria();
		// Coarse accuracy is enough here; getBestProvider with true returns only an enabled
		// provider, or null when none is enabled.
		providerCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		
		// Get the best provider
		String bestProvider =
			locManager.getBestProvider(providerCriteria, true);
		
		Location location = null;
		
		// If there is a provider, get its last known location
		if (bestProvider != null) {
			// Can still be null when the provider has no fix yet, so callers must handle a null
			// location.
			location = locManager.getLastKnownLocation(bestProvider);
		}
		
		return location;
	}
	
	
	/*------------------------------------------------------------------------------------------------------------
	This method displays the Field Empty dialog with the specified title and message.
	@param String title -- The title of the dialog.
	@param String message -- The error message.
	------------------------------------------------------------------------------------------------------------*/
	private void showFieldEmptyDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SslNewServerScreen.this);
		
		// Set the error message to display
		builder.setTitle(title).setMessage(message);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			// Clicking on the OK button causes the dialog box to be dismissed
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/*------------------------------------------------------------------------------------------------------------
	This method initializes a callbacks object to pass the file access methods to the Checkpoint Nemo library.
	------------------------------------------------------------------------------------------------------------*/
	private CCC.Callbacks createCallbacks() {
		return new CCC.Callbacks() {
				// These route the library's file reads and writes to this app's private file
				// directory.
				protected FileOutputStream openFileOutput(String name)
			    throws FileNotFoundException
				{
					// A private file that replaces any existing file of the same name.
					return SslNewServerScreen.this.openFileOutput(name, MODE_PRIVATE);	
				}
				
				protected FileInputStream openFileInput(String name)
			    throws FileNotFoundException
				{
					return SslNewServerScreen.this.openFileInput(name);	
				}
				
				protected File getFileStreamPath(String name) {
					return SslNewServerScreen.this.getFileStreamPath(name);
				}
			};
	}
	
	
	/*------------------------------------------------------------------------------------------------------------
	This method is an implementation of the onCreateDialog method. It creates a progress dialog while a very
	long operation is in progress.
	------------------------------------------------------------------------------------------------------------*/
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case PROGRESS_DIALOG:
				mProgressDialog = new ProgressDialog(SslNewServerScreen.this);
				mProgressDialog.setMessage(getString(R.string.connecting_to_checkpoint));
				mProgressDialog.setIndeterminate(true);
				// BACK is still intercepted by the key listener below, which also cancels the task
				// instead of only closing the dialog.
				mProgressDialog.setCancelable(true);
				
				mProgressDialog.setOnKeyListener(
						new DialogInterface.OnKeyListener() {
							
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									switch(keyCode) {
										// Intercept dialog BACK press
										case KeyEvent.KEYCODE_BACK:
											// Cancelling makes onCancelled run instead of
											// onPostExecute, so no site is added and no screen
											// change follows.
											removeDialog(SslNewServerScreen.PROGRESS_DIALOG);
											if (mVerifyTask != null) {
												mVerifyTask.cancel(true);
											}
											return true;
									}
								}
								return false;
							}
						}
				);
				
				return mProgressDialog;
			default:
				return null;
		}
	}
	
	/**
	 * Runs enrollment off the UI thread and reports the outcome as a null or an exception.
	 */
	private class VerifyTask extends AsyncTask<Object, Void, Object> {
		
		@Override
		protected Object doInBackground(Object... params) {
			
			// Get the server name as provided by the user
			mCurrentSite.serverName = 
					((EditText)findViewById(R.id.new_server_screen_server_input_edit)).getText().toString();
			try {
				
				// Cleared before every enrollment attempt.
				AppManager.getInstance().ispassiveSignOutTimerOver = false;
				
				// This is where the CheckPoint library is used to obtain a certificate
				Object[] serverParams = {
						"host", mCurrentSite.serverName,
						"p12file", TEMP_P12CLIENTCERT_FILE_NAME,
						"cacert", TEMP_CERT_FILE_NAME,
						"regkey",
						((EditText)findViewById(R.id.new_server_screen_activation_key_input_edit)).getText().toString(),
						"p12caserver", TEMP_P12CASERVERCERT_FILE_NAME,
						"p12servercert",TEMP_P12SERVERCERT_FILE_NAME,
						"version", AppManager.getInstance().getAppVersion(getApplicationContext())
					};
				
				// Get phone and location information for server side recordkeeping purposes
				TelephonyManager telManager = 
					(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				Location location = getLocation();
				
				// Pass the server parameters to the initialization routine of the Checkpoint interface
				CCC nemo = CCC.initialiseCCC(createCallbacks(), serverParams);
				// Get reg key
				mCurrentSite.regKey = nemo.getRegKey();
				
				nemo.mobileAppPortal();
				// Fall back to another version string when the OS release looks like "0.0"
				String app_ver = android.os.Build.VERSION.RELEASE;
				// A release such as "4.0.0" contains "0.0" and is replaced by mVersion, or by the
				// library version when mVersion also contains "0.0".
				if(app_ver!=null && app_ver.contains("0.0")){
					if(AppManager.getInstance().mVersion!=null && AppManager.getInstance().mVersion.contains("0.0"))
						app_ver = nemo.version;
					else
						app_ver = AppManager.getInstance().mVersion;
				}
								
				try{
					nemo.mobileAppURLPrefix(telManager.getDeviceId(), // IMEI
											app_ver, // App ver
						                    android.os.Build.MODEL, // MODEL
							                location!=null ? String.valueOf(location.getLongitude()) : "0",
											location!=null ? String.valueOf(location.getLatitude()) : "0");
				}
				catch (CCC.CCCException e) {
					
					Logger.write("SslNewServerScreen.VerifyTask: mobileAppURLPrefix throws CCCException code -- " + e.getCode(), Logger.LOGGER_FATAL);

					// Disable and upgrade-required codes are rethrown and abort enrollment;
					// recommended-upgrade codes are saved for later and enrollment goes on, as
					// does any other code, which is only logged.
					if (e.getCode()==CCC.E.MOBILEAPP_DISABLE){
						throw e;
					}
					else if (e.getCode()==CCC.E.APP_VER_UPGRADE_REQUIRED){
						throw e;
					}
					else if (e.getCode()==CCC.E.OS_VER_UPGRADE_REQUIRED){
						throw e;
					}
					else if(e.getCode()==CCC.E.APP_VER_UPGRADE_RECOMMENDED){
						AppManager.getInstance().recommendedUpdate = e;
					}
					else if(e.getCode()==CCC.E.OS_VER_UPGRADE_RECOMMENDED){
						AppManager.getInstance().recommendedUpdate = e;
					}
				}
								
				try{
					nemo.EstablishTrust();
				}
				catch (CCC.CCCException e) {
					// Any trust failure is wrapped as ENROLL_FAILED with the original exception
					// kept as its cause.
					throw new CCC.CCCException(CCC.E.ENROLL_FAILED, e);
				}
				
				// Enroll certificate
				nemo.enrollCert_new();
				// The user name is known only after enrollCert_new, so the final file names cannot
				// be built earlier.
				mCurrentSite.userName = nemo.getUser();
				// Per-site file names are the server name followed by the user name and a suffix,
				// e.g. server "vpn1" and user "user1" give "vpn1user1cert.cer" and
				// "vpn1user1client.p12".
				String filePrefix = mCurrentSite.serverName + mCurrentSite.userName;
				mCurrentSite.certFile = filePrefix + "cert.cer";
				mCurrentSite.p12File = filePrefix + "client.p12";
				mCurrentSite.p12CAServerCertFile = filePrefix +"caservercert.p12";
				mCurrentSite.p12ServerCertFile = filePrefix + "servercert.cer";
				
				// Rename the temporary certificate files to their real names
				File tempCertFile = getFileStreamPath(TEMP_CERT_FILE_NAME);
				File tempP12File = getFileStreamPath(TEMP_P12CLIENTCERT_FILE_NAME);
				File tempp12CAServerCertFile = getFileStreamPath(TEMP_P12CASERVERCERT_FILE_NAME);
				File tempp12ServerCertFile = getFileStreamPath(TEMP_P12SERVERCERT_FILE_NAME);
				File finalCertFile = getFileStreamPath(mCurrentSite.certFile);
				File finalP12File = getFileStreamPath(mCurrentSite.p12File);
				File finalp12CAServerCert = getFileStreamPath(mCurrentSite.p12CAServerCertFile);
				File finalp12ServerCert = getFileStreamPath(mCurrentSite.p12ServerCertFile);
				// Renaming happens only after every library step above succeeded; any earlier
				// exception leaves the files under their temporary names.
				tempCertFile.renameTo(finalCertFile);
				tempP12File.renameTo(finalP12File);
				tempp12CAServerCertFile.renameTo(finalp12CAServerCert);
				tempp12ServerCertFile.renameTo(finalp12ServerCert);
			}
			catch (Exception e) {
				
				Logger.write("SslNewServerScreen.VerifyTask: was thrown Exception", Logger.LOGGER_FATAL);
				e.printStackTrace();
				// The exception is returned rather than thrown; a null result means success and
				// onPostExecute branches on it.
				return e;
			}

			return null;			
		}
		
		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after cancel, so the dialog must be removed here as
			// well.
			removeDialog(PROGRESS_DIALOG);
		}
		
		@Override
		protected void onPostExecute(Object ex) {
			if (ex == null) {
				// All went well. Add the site to the list.
				try {
					AppManager.getInstance().addSite(mCurrentSite, getApplicationContext());
				} catch (IOException e) {
					
					Logger.write("SslNewServerScreen.onPostExecute: addSite throws IOException", Logger.LOGGER_FATAL);
					e.printStackTrace();

					AppManager.getInstance().showErrorDialog(SslNewServerScreen.this, 
							e, 
								getString(R.string.err_generic),
								getString(R.string.err_operation_failed_msg));
					removeDialog(PROGRESS_DIALOG);
					// The site was not saved, so this screen stays for another try.
					return;
				}
				// The progress dialog is removed before leaving for the authentication screen.
				removeDialog(PROGRESS_DIALOG);
				// Now go to authentication screen
				Intent myIntent = new Intent(SslNewServerScreen.this, AuthScreen.class);
				// The authentication screen gets the enrolled site under "siteInfo" and the
				// caller's "initialStart" flag, which defaults to false.
				myIntent.putExtra("siteInfo", mCurrentSite);
				Boolean initialStart = SslNewServerScreen.this.getIntent().getBooleanExtra("initialStart", false);
				myIntent.putExtra("initialStart", initialStart);
				startActivity(myIntent);

				// Finishing keeps BACK from the authentication screen from returning to this form.
				finish();
			}
			else {
				AppManager.getInstance().showErrorDialog(SslNewServerScreen.this, 
						(Exception)ex, 
							getString(R.string.err_generic),
							getString(R.string.err_enroll_msg));
				removeDialog(PROGRESS_DIALOG);
			}
												
		}
		
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if(v.getId() == R.id.new_server_screen_activation_key_input_edit){
		    // A null event comes from a soft keyboard action; otherwise only ACTION_DOWN counts,
		    // so a hardware Enter clicks OK once, not on both down and up.
		    if (event == null || event.getAction()==KeyEvent.ACTION_DOWN) {
		    	((Button)findViewById(R.id.new_server_screen_ok_button)).performClick();
		    	handled=true;
		    }
		}
	    return handled;
	}


}
