/*
 * Takes a server name from the form, saves it as a new site through AppManager, then opens
 * AuthScreen for that site. Before AuthScreen opens, an indeterminate progress dialog stays up
 * while a background task waits about two seconds. Both a tap on the OK button and a key-down
 * editor action from the activation key field go through onClick. If addSite throws IOException,
 * an error dialog is shown and neither the progress dialog nor the task starts. onCreateDialog
 * builds the progress dialog on first showDialog, and onPostExecute discards it with removeDialog,
 * so each attempt gets a new one.
 */
package com.AlreZa.UI.NativeVpn;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.AlreZa.UI.AuthScreen;
import com.velrino.nemo.CCC;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeNewServerScreen extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

	private static final int PROGRESS_DIALOG = 0;
	
	private int mStartMode = -1;
	private ProgressDialog mProgressDialog = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView; setFeatureInt then applies the
		// title layout once the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.new_server_screen);
		
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title_bar);
        

        ((Button)findViewById(R.id.new_server_screen_ok_button)).setOnClickListener(this);
        ((EditText)findViewById(R.id.new_server_screen_activation_key_input_edit)).setOnEditorActionListener(this);
	}
	
	/**
	 * Activity about to lose focus
	 */
	protected void onPause() {
		// Hides the soft keyboard tied to the activation key field while the screen loses focus.
		EditText edit = (EditText)findViewById(R.id.new_server_screen_activation_key_input_edit);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		
		
		super.onPause();
	}
	
	/**
	 * Buttons pressed
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.new_server_screen_ok_button: {
			
			// Only serverName is filled in, and it is copied from the text field at click time;
			// this same object is stored by addSite and passed to VerifyTask, so AuthScreen
			// receives the saved item.
			SiteListItem site =  new SiteListItem();
			site.serverName = ((EditText)findViewById(R.id.new_server_screen_server_input_edit)).getText().toString();	
			
			try {
				// If saving fails, the error is shown and the screen stays.
				AppManager.getInstance().addSite(site, getApplicationContext());
			} catch (IOException e) {
				Logger.write("NativeNewServerScreen.onClick: addSite throws IOException", Logger.LOGGER_FATAL);
				e.printStackTrace();
				AppManager.getInstance().showErrorDialog(this, e, getString(R.string.err_generic), getString(R.string.err_operation_failed_msg));
				// Leaving the switch here skips showDialog and the task, so the user stays on the
				// form after the error dialog.
				break;
			}
			showDialog(PROGRESS_DIALOG);
			new VerifyTask().execute(site);
			break;
		}
		}
	}
	
	/**
	 * Returns CCC.Callbacks whose file hooks open files in this activity's own storage; output
	 * files are opened with MODE_PRIVATE.
	 */
	private CCC.Callbacks createCallbacks() {
		
		return new CCC.Callbacks() {
			
			protected FileOutputStream openFileOutput(String name) throws FileNotFoundException {
				return NativeNewServerScreen.this.openFileOutput(name, Activity.MODE_PRIVATE);
			}
			
			protected FileInputStream openFileInput(String name) throws FileNotFoundException {
				return NativeNewServerScreen.this.openFileInput(name);
			}
		};		
	}
	
	/**
	 * Create application dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.connecting_to_checkpoint));
			mProgressDialog.setIndeterminate(true);
			// The user can dismiss the dialog with back, but nothing here cancels VerifyTask, so
			// AuthScreen is still started when the task ends.
			mProgressDialog.setCancelable(true);
			dialog = mProgressDialog;
			break;
		}
		// Any id other than PROGRESS_DIALOG yields null.
		return dialog;
	}
	
	/**
	 * IME event
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		boolean result = false;

		if (v.getId() == R.id.new_server_screen_activation_key_input_edit) {
			// Only a key-down event clicks OK, so one press fires once; a null event, as sent for
			// soft keyboard action buttons, returns false and leaves default handling in place.
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
				((Button)findViewById(R.id.new_server_screen_ok_button)).performClick();
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Receives the SiteListItem from onClick as params[0] and hands the same object to
	 * onPostExecute.
	 */
	private class VerifyTask extends AsyncTask<Object, Void, Object> {

	@Override
		protected Object doInBackground(Object... params) {
		
			String url = ((TextView)findViewById(R.id.new_server_screen_server_input_edit)).getText().toString();
			
			Object[] args = new Object[4];
			args[0] = "host";
			args[1] = url;
			args[2] = "cacert";
			args[3] = "phoenix.cer";
			
			try {
				// The 2000 ms sleep keeps the progress dialog on screen; if interrupted, the error
				// is logged and the site is still returned.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Logger.write("NativeNewServerScreen.VerifyTask: sleep throws InterruptedException", Logger.LOGGER_FATAL);
				e.printStackTrace();
			}
			
			return params[0];
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread after doInBackground and removes the dialog before the next
			// activity starts.
			removeDialog(PROGRESS_DIALOG);
			
			// AuthScreen is started for the saved site.
			Intent intent = new Intent(NativeNewServerScreen.this, AuthScreen.class);
			intent.putExtra("siteInfo", (SiteListItem) result);
			startActivity(intent);
		}		
	}
	
}
