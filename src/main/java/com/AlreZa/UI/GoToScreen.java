/*
 * Lets the user type an address, translates it through AppManager on a background AsyncTask while
 * an indeterminate progress dialog is shown, then opens WebViewScreen with the translated address.
 * Both the Go button and the keyboard's editor action reach onClick, which checks that the field
 * is non-empty before starting TranslateURLTask. The task field and the managed progress dialog
 * are shared state: Back, pressed either in the dialog or in the activity, removes the dialog and
 * cancels the task. A SignOutReceiver registered in onCreate finishes the activity on a sign-out
 * broadcast and is unregistered in onDestroy.
 */
package com.AlreZa.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;

/**
 * GoToScreen lets the user type a URL manually.
 * The URL is translated and passed to WebViewScreen
 * to be displayed.
 *
 */
public class GoToScreen extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

	/**
	 * Id used with showDialog and removeDialog. onCreateDialog builds the dialog for this id, and
	 * the Activity caches it until removeDialog discards it, so each later showDialog call builds
	 * a new one.
	 */
	private static final int PROGRESS_DIALOG = 0;

	private ProgressDialog	mProgressDialog		= null;

	/**
	 * Task started by the most recent valid Go press, kept so Back can cancel it. It stays null
	 * until the first such press.
	 */
	private TranslateURLTask	gotoTask = null;

	// The sign out receiver is used to close the activity if signOut event occurs
	private SignOutReceiver	receiver		= null;

	/**
	 * Registers the given receiver for the sign out broadcast.
	 */
	public void registerSignOutReceiver(Context context, BroadcastReceiver receiver) {
		// Only the sign-out action is matched. onReceive also requires the boolean extra before it
		// finishes the activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction(SignOutReceiver.SIGN_OUT_ACTION);
		context.registerReceiver(receiver, filter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The logger is initialized before this first write.
		Logger.Initialize(getApplicationContext());
		Logger.write("GoToScreen::onCreate", Logger.LOGGER_TRACE);

		// The receiver is registered here and unregistered in onDestroy, so each instance of the
		// screen has exactly one registration.
		receiver = new SignOutReceiver();
		registerSignOutReceiver(this, receiver);

		if (savedInstanceState != null) {
			try {
				// Restores the shared AppManager state when the activity is recreated from a saved
				// bundle.
				AppManager.getInstance().restoreState(savedInstanceState, this);
			} catch (Exception e) {
				// If the state can't be restored, move back to splash screen.
				Logger.write("GoToScreen.onCreate: restoreState throws Exception", Logger.LOGGER_FATAL);
				e.printStackTrace();
				startActivity(new Intent(this, SplashScreen.class));
			}
		}

		// requestWindowFeature must be called before setContentView, or Android throws. The custom
		// title layout can only be set after the content view.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.go_to_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
		
		View userInfoLayout = findViewById(R.id.custom_title_user_layout);
		userInfoLayout.setVisibility(View.VISIBLE);
		View serverInfoLayout = findViewById(R.id.custom_title_server_layout);
		serverInfoLayout.setVisibility(View.VISIBLE);
		TextView userText = (TextView)findViewById(R.id.custom_title_user_text);
		// The title bar shows the current user and host taken from AppManager.
		userText.setText(AppManager.getInstance().GetUser());
		TextView serverText = (TextView)findViewById(R.id.custom_title_server_text);
		serverText.setText(AppManager.getInstance().GetHost());
		
		EditText editText = (EditText)findViewById(R.id.go_to_screen_url_edit);
		editText.setOnEditorActionListener(this);
		
	    // Prefills the field with the scheme prefix. The caret is then placed after its last
	    // character (index n for an n-character prefix), so typing appends to it.
	    editText.setText(getString(R.string.https_str));
	    Editable etext = editText.getText();
	    int position = etext.length();
	    Selection.setSelection(etext, position);
	    
		((Button)findViewById(R.id.go_to_screen_go_button)).setOnClickListener(this);
	}
	
    @Override
    public void onDestroy() {
		// Matches the registration made in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
    }
	
	protected void onPause() {
		EditText edit = (EditText)findViewById(R.id.go_to_screen_url_edit);
		
		// Close the keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(
			    Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard, using the URL field's window token, so it does not stay
			// open over the next screen.
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// Saves the AppManager state that onCreate restores. A failure here is only logged.
			AppManager.getInstance().saveState(outState, this);
		} catch (Exception e) {
			Logger.write("GoToScreen.onSaveInstanceState: saveState throws Exception", Logger.LOGGER_FATAL);
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		case R.id.go_to_screen_go_button:
			
			// The text is used exactly as typed, so a field that holds only a space counts as
			// non-empty.
			String url = ((EditText)findViewById(R.id.go_to_screen_url_edit)).getText().toString();
			
			if (validateInputs(url)) {
				
				// The dialog is shown before the task starts. The task's onPostExecute removes it.
				showDialog(PROGRESS_DIALOG);
				
				gotoTask = new TranslateURLTask();
				gotoTask.execute(new String[] { url });
			}
			
			break;
		}				
	}
	
	/**
	 * Only emptiness is checked. On an empty field the user sees an explanatory dialog and the
	 * method returns false.
	 */
	private Boolean validateInputs(String url) {
		
		Boolean valid = true;
		
		if (url.length() == 0) {
			valid = false;
			showFieldEmptyDialog(getString(R.string.new_app_url));
		}

		return valid;
	}
	
	private void showFieldEmptyDialog(String field) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		AlertDialog errDlg = dlgBuilder.setTitle(getString(R.string.empty_field))
			.setMessage(getString(R.string.field_empty_msg) + " " + field)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				// The empty handler means OK just dismisses the dialog.
				public void onClick(DialogInterface dialog, int whichButton) {
				}})
			.create();

		errDlg.show();		
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		
		boolean res = false;
		
		if (view.getId() == R.id.go_to_screen_url_edit) {
			
			// A null event comes from an IME action such as Done. With a hardware key, only
			// key-down triggers, so the key-up of the same press is not consumed. performClick
			// sends the request through onClick, so the same validation applies.
			if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
				Button okButton = (Button)findViewById(R.id.go_to_screen_go_button);
				okButton.performClick();
				res = true;
			}
		}
		
		return res;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			// Built only when showDialog requests it for the first time, or again after
			// removeDialog.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.confirm_goto_url));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
					boolean ret = false;
					// Back removes the dialog, cancels any running task and consumes the key.
					// Search and other keys are left unhandled.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							removeDialog(PROGRESS_DIALOG);
							if (gotoTask != null) {
								gotoTask.cancel(true);
							}
							ret = true;
							break;
						case KeyEvent.KEYCODE_SEARCH:
							break;
						}
					}
					return ret;
				}
			});
			dialog = mProgressDialog;
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back cancels any pending translation and closes the screen as well as the dialog.
			removeDialog(PROGRESS_DIALOG);
			if (gotoTask != null) {
				gotoTask.cancel(true);
			}
			finish();
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	private class TranslateURLTask extends AsyncTask<String, Void, Exception> {
		@Override
        protected Exception doInBackground(String... urls) {
        	
			Exception ret = null;
			
            // Only the first address is used. An empty array returns null, which onPostExecute
            // treats as success.
            int count = urls.length;
            if (count > 0) {
            	
            	String url = urls[0];
            	
            	try {
            		// Translate the url and open it in WebViewScreen
					String translatedURL = AppManager.getInstance().translateURL(url, getApplicationContext());
					// Back cancels the task while the gateway translates; the page is then not opened.
					if (isCancelled())
						return null;
			
	   				Intent intent = new Intent(GoToScreen.this, WebViewScreen.class);
	   				// WebViewScreen receives the translated address under the "url" extra. This
	   				// screen then finishes.
	   				intent.putExtra("url", translatedURL);
	   				startActivity(intent);
	   				
	   				finish();
					
				} catch (Exception e) {
					Logger.write("GoToScreen.TranslateURLTask: throws Exception on url - " + url, Logger.LOGGER_FATAL);
					// The exception is returned rather than thrown, so onPostExecute can report it
					// on the UI thread.
					ret = e;
				}
            }
            
            return ret;
        }

        /**
         * AsyncTask skips this method when the task was cancelled. In that case the Back handlers
         * have already removed the dialog.
         */
        protected void onPostExecute(Exception res) {
        	
           	removeDialog(PROGRESS_DIALOG);
           	
           	if (res != null) {
           		
           		// show the error message
       			AppManager.getInstance().showErrorDialog(GoToScreen.this, res, getString(R.string.err_generic), 
       					getString(R.string.err_goto_url_msg));
           	}
           	else {
           		// The URL was translated successfully
           		finish();
           	}
        }
	}
	
	// The sign out receiver closes the activity when a sign out broadcast is received
	private class SignOutReceiver extends BroadcastReceiver {
		
		/**
		 * SIGN_OUT_EVENT is this action string followed by the suffix "_EVENT", and names the
		 * boolean extra that onReceive checks.
		 */
		public static final String SIGN_OUT_ACTION = "CHECK POINT MOBILE SIGNOUT";
		public static final String SIGN_OUT_EVENT = SIGN_OUT_ACTION + "_EVENT";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of false means a broadcast without the extra is ignored.
			boolean event = intent.getBooleanExtra(SIGN_OUT_EVENT, false);
			if (event) {
				finish();
			}
		}		
	}
	
}
