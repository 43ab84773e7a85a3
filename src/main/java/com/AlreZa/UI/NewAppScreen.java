/*
 * Collects a title, URL and comment for a new web application, prefilled from the launching
 * intent's url, title and comment extras, and adds it through AppManager on a background AsyncTask
 * while a progress dialog is shown. Both the OK button and the comment field's editor action reach
 * onClick, which validates the title and then the URL before building a WEB_APP AppListItem and
 * starting AddAppTask. On success the screen finishes. An authentication error opens a
 * session-expired dialog, and any other error goes to AppManager's error dialog. Back in the
 * progress dialog cancels the task, and a registered SignOutReceiver finishes the screen on
 * sign-out.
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
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.AlreZa.Data.AppListItem;
import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;
import com.velrino.nemo.CCC;

/**
 * NewAppScreen displays a screen for adding a new application.
 *
 */
public class NewAppScreen extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

	private static final int PROGRESS_DIALOG = 0;

	/**
	 * Input fields bound in onCreate and read in onClick when OK is pressed.
	 */
	EditText				mUrlEdit				= null;
	EditText				mTitleEdit				= null;
	EditText				mCommentEdit			= null;
	/**
	 * Most recently started add task, kept so Back in the progress dialog can cancel it.
	 */
	private AddAppTask		mAddAppTask				= null;

	private ProgressDialog	mProgressDialog			= null;

	// The sign out receiver is used to close the activity if signOut event occurs
	private SignOutReceiver	receiver		= null;

	/**
	 * Registers the given receiver for the sign out broadcast.
	 */
	public void registerSignOutReceiver(Context context, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(SignOutReceiver.SIGN_OUT_ACTION);
		context.registerReceiver(receiver, filter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.Initialize(getApplicationContext());
		Logger.write("NewAppScreen::onCreate", Logger.LOGGER_TRACE);

		receiver = new SignOutReceiver();
		registerSignOutReceiver(this, receiver);
		
		if (savedInstanceState != null) {
			try {
				AppManager.getInstance().restoreState(savedInstanceState, this);
			} catch (Exception e) {
				// If the state can't be restored, move back to splash screen.
				Logger.write("NewAppScreen.onCreate: restoreState throws Exception", Logger.LOGGER_FATAL);
				e.printStackTrace();
				startActivity(new Intent(this, SplashScreen.class));
				// Returns before any layout is set up, so when the state cannot be restored this
				// screen never shows and the splash screen takes over.
				finish();
				return;
			}
		}

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.new_app_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
		
		Intent intent = getIntent();
		// A missing extra yields null, which setText shows as an empty field.
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		String comment = intent.getStringExtra("comment");
		
		mUrlEdit = (EditText)findViewById(R.id.new_app_screen_url_edit);
		mTitleEdit = (EditText)findViewById(R.id.new_app_screen_title_edit);
		mCommentEdit = (EditText)findViewById(R.id.new_app_screen_comment_edit);
		// Only the comment field, the last input, has an editor-action listener that submits the
		// form.
		mCommentEdit.setOnEditorActionListener(this);
		
		mTitleEdit.setText(title);
		mUrlEdit.setText(url);
		mCommentEdit.setText(comment);
		
		((Button)findViewById(R.id.new_app_screen_ok_button)).setOnClickListener(this);
	}
	
    @Override
    public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
    }
	
	protected void onPause() {
		// The comment field supplies the window token used to hide the soft keyboard.
		EditText edit = (EditText)findViewById(R.id.new_app_screen_comment_edit);
		
		// Close the keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(
			    Context.INPUT_METHOD_SERVICE);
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
			Logger.write("NewAppScreen.onSaveInstanceState: saveState throws Exception", Logger.LOGGER_FATAL);
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View view) {
		
		AppListItem newApp = null;

		switch (view.getId()) {
		case R.id.new_app_screen_ok_button:
			
			// A new item is created on every press, but its fields are filled and it is submitted
			// only if validation passes.
			newApp = new AppListItem();
			
			BitmapFactory.decodeResource(getResources(), R.drawable.web_app_icon);
			
			String title = mTitleEdit.getText().toString();
			String url = mUrlEdit.getText().toString();
			String comment = mCommentEdit.getText().toString();
			
			// The comment is not validated, so an empty comment becomes an empty subTitle.
			if (validateInputs(title, url)) {
				newApp.appType = AppListItem.WEB_APP;
				newApp.url = url;
				newApp.title = title;
				newApp.subTitle = comment;

				showDialog(PROGRESS_DIALOG);

				mAddAppTask = new AddAppTask();
				mAddAppTask.execute(new AppListItem[] { newApp });
				
			}

			break;
		}				
	}
	
	/**
	 * The title is checked before the URL, and only one dialog appears per press. For example,
	 * with both fields empty, only the title message is shown; once the title is filled, the next
	 * press reports the empty URL.
	 */
	private Boolean validateInputs(String title, String url) {
		
		Boolean valid = true;
		
		if (title.length() == 0) {
			valid = false;
			showFieldEmptyDialog(getString(R.string.new_app_title));
		}
		else if (url.length() == 0) {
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
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			// Same managed-dialog pattern as the id constant. The message text is the one for
			// adding an app.
			mProgressDialog.setMessage(getString(R.string.confirm_adding_app));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
					boolean ret = false;
					// Back removes the dialog, cancels any running add task and consumes the key.
					// Other keys, including Search, return false and are not consumed.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							removeDialog(PROGRESS_DIALOG);
							if (mAddAppTask != null) {
								mAddAppTask.cancel(true);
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

	private class AddAppTask extends AsyncTask<AppListItem, Void, Exception> {
		@Override
        protected Exception doInBackground(AppListItem... apps) {
			Exception ret = null;
			
            // Only the first item is added. An empty array returns null, which is treated as
            // success.
            int count = apps.length;
            if (count > 0) {
            	AppListItem newApp = apps[0];

            	try {
            		// Runs off the UI thread. Any exception is caught and returned so
            		// onPostExecute can show it.
            		AppManager.getInstance().addApp(newApp, getApplicationContext());
				} catch (Exception e) {
					Logger.write("NewAppScreen.AddAppTask: addApp throws Exception", Logger.LOGGER_FATAL);
					ret = e;
				}
            }
            
            return ret;
        }

        protected void onPostExecute(Exception res) {
           	
           	// The dialog is removed before any error dialog or finish.
           	removeDialog(PROGRESS_DIALOG);
           	if (res != null) {
           		// A CCC.CCCException with code NEED_AUTHENTICATION is reported as an expired
           		// session rather than a generic failure.
           		if ((res instanceof CCC.CCCException) &&
           				((CCC.CCCException)res).getCode() == CCC.E.NEED_AUTHENTICATION) {
					// Show 'session expired' error message
           			showSessionExpiredDialog();
				} else {
					// show the error message
					AppManager.getInstance().showErrorDialog(NewAppScreen.this, res, getString(R.string.err_generic), 
						getString(R.string.err_adding_app_msg));
				}
           	}
           	else {
           		// The app was added successfully
           		finish();
           	}
        }
	}

	/**
	 * The dialog is not cancelable, so the user can leave it only through OK, which always
	 * navigates away and finishes.
	 */
	private void showSessionExpiredDialog() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		AlertDialog errDlg = dlgBuilder.setTitle(getString(R.string.err_generic))
				.setMessage(getString(R.string.err_session_expired))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The current site is read before it is cleared below. When a site is
						// known, AuthScreen receives it under "siteInfo"; otherwise the user goes
						// to SiteListScreen.
						SiteListItem currSite = AppManager.getInstance().GetCurrentSite();
						Intent intent;
						if (currSite != null) {
							intent = new Intent(NewAppScreen.this, AuthScreen.class);
							intent.putExtra("siteInfo", currSite);
						} else {
							intent = new Intent(NewAppScreen.this, SiteListScreen.class);
						}

						startActivity(intent);
						// Clears the current site only after the intent has been built from it.
						AppManager.getInstance().SetCurrentSite(null);
						finish();
					}
				})
				.setCancelable(false)
				.create();

		errDlg.show();
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		
		boolean res = false;
		
		if (view.getId() == R.id.new_app_screen_comment_edit) {
			
			// A null event comes from an IME action. Only key-down triggers, and performClick
			// reuses onClick's validation and submission.
			if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {
				Button okButton = (Button)findViewById(R.id.new_app_screen_ok_button);
				okButton.performClick();
				res = true;
			}
		}
		
		return res;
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
			// Broadcasts that lack the extra, or set it to false, leave the screen open.
			boolean event = intent.getBooleanExtra(SIGN_OUT_EVENT, false);
			if (event) {
				finish();
			}
		}		
	}
	
}
