/*
 * Shows the current user's application list in a drag-and-drop list where entries can be reordered
 * and deleted. Reordering goes from the list's drop listener to AppManager.moveApp. Deletion
 * starts in onItemClick when the last x coordinate saved by onTouch falls inside the delete-icon
 * zone, then runs through a confirmation dialog, a progress dialog and a DeleteAppTask that
 * removes the item off the UI thread. The Back key on the progress dialog can cancel that task,
 * and cancellation restores the list from the AppManager backup taken just before the task starts.
 * A broadcast receiver closes the screen on sign-out, and an authentication error during deletion
 * sends the user to AuthScreen or SiteListScreen.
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
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.AlreZa.Data.Adapters.AppListEditItemAdapter;
import com.AlreZa.Data.AppListItem;
import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;
import com.velrino.nemo.CCC;

/**
 * List of all applications which are maintained for the current user in AppManager.getAppList().
 * This Activity is responsible for editing this list - i.e. navigate correct application items
 * and provide function to delete and re-order the applications.
 * 
 */
public class AppListEditScreen extends Activity implements AdapterView.OnItemClickListener, View.OnTouchListener {

	/**
	 * Dialog id passed to showDialog and removeDialog, and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;

	/**
	 * Adapter over AppManager's app list; it is refreshed after moves, deletions, cancellation and
	 * on resume.
	 */
	private AppListEditItemAdapter mAppListEditAdapter
		= null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Last touch x saved by onTouch; -1 means no pending touch, and it is reset after a delete
	 * prompt so the next prompt needs a fresh touch.
	 */
	private float xClicked = -1;
	/**
	 * Kept so the progress dialog's Back key handler can cancel the running deletion.
	 */
	private DeleteAppTask mDeleteAppTask = null;
	/**
	 * Kept so onDestroy unregisters the same instance that onCreate registered.
	 */
	private SignOutReceiver receiver = null;


	// Register signout receiver
	public void registerSignOutReceiver(Context context, BroadcastReceiver receiver) {
		// The filter matches only the sign-out action, so the receiver gets no other broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction("CHECK POINT MOBILE SIGNOUT");
		context.registerReceiver(receiver, filter);
	}

	//
	// Receiver that listens for broadcast sign out intent and closes app list screen
	private class SignOutReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra defaults to false and leaves the screen open.
			boolean result = intent.getBooleanExtra("CHECK POINT MOBILE SIGNOUT_EVENT", false);
			if (result){
				AppListEditScreen.this.finish();
			}
		}
	}


	//
	// Overrides
	//


	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Initialize the UI and list.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.Initialize(getApplicationContext());
        Logger.write("AppListEditScreen::onCreate", Logger.LOGGER_TRACE);

        // Registration happens before the state restore, so even the early-return path leaves a
        // registered receiver for onDestroy to remove.
        receiver = new SignOutReceiver();
        registerSignOutReceiver(this, receiver);

        // restore AppManager state if needed
        if (savedInstanceState != null) {
        	try {
        		AppManager.getInstance().restoreState(savedInstanceState, this);
        	} catch (Exception e) {
    			Logger.write("AppListEditScreen.onCreate: restoreState fails", Logger.LOGGER_FATAL);
				e.printStackTrace();

				// Navigate user to Splash Screen where it's possible to recover
				startActivity(new Intent(this, SplashScreen.class));
				// Returning here skips all view setup, because the screen is already finishing.
				finish();
				return;
        	}
        }

        // The custom title must be requested before setContentView, and its layout set with
        // setFeatureInt only afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.app_list_edit_screen);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);

        findViewById(R.id.custom_title_user_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.custom_title_server_layout).setVisibility(View.VISIBLE);
        TextView userText = (TextView) findViewById(R.id.custom_title_user_text);
        userText.setText(AppManager.getInstance().GetUser());
        TextView serverText = (TextView) findViewById(R.id.custom_title_server_text);
        serverText.setText(AppManager.getInstance().GetHost());

        // TouchInterceptor supplies the drag-and-drop and remove callbacks set below.
        TouchInterceptor listView = (TouchInterceptor) findViewById(R.id.app_list_edit_screen_app_list);
        mAppListEditAdapter = new AppListEditItemAdapter(this, AppManager.getInstance().getAppList());
        listView.setAdapter(mAppListEditAdapter);

        listView.setDropListener(mDropListener);
        listView.setRemoveListener(mRemoveListener);
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(this);
        // The touch listener records x before the item click is delivered, which is what lets
        // onItemClick tell an icon tap from a tap elsewhere on the row.
        listView.setOnTouchListener(this);

        setMenuBackground();
    }

    @Override
    protected void onResume() {
    	// Picks up any change made to AppManager's list while this screen was paused.
    	mAppListEditAdapter.notifyDataSetChanged();
    	super.onResume();
    }

    /**
     * Save state of AppManager for this screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	try {
    		// A failure is only logged, so the activity's own state is still saved; a later
    		// restoreState failure in onCreate sends the user to SplashScreen.
    		AppManager.getInstance().saveState(outState, this);
    	} catch (Exception e) {
			Logger.write("AppListEditScreen.onSaveInstanceState: saveState fails", Logger.LOGGER_FATAL);
			e.printStackTrace();
    	}
    }

    /**
     * When the item is clicked within the area of the action icon (delete), ask for deletion.
     */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// The icon's width sets the tap zone: it is twice that width from the left edge, so a 40
		// px icon gives a zone where 0 < x < 80 opens the prompt.
		View appListItem = findViewById(R.id.app_list_edit_item_deletable_icon);
		Rect r = new Rect(0, 0, 0, 0);
		appListItem.getDrawingRect(r);
		int touchArea = appListItem.getWidth() * 2;
		// Items whose id equals "READ_ONLY", ignoring case, never get the delete prompt.
		if (!((AppListItem)mAppListEditAdapter.getItem(position)).id.equalsIgnoreCase("READ_ONLY")) {
			if ((xClicked > 0) && (xClicked < touchArea)) {
				showDeleteConfirmation(position);
				xClicked = -1;
			}
		}
	}

	//
	// Implementation of OnTouchListener
	//
	/**
	 * Will be called when any action occurs on drop list adapter. Used to get x coordinate of
	 * action icons.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed, so the list still handles clicks and drags.
		xClicked = event.getX();
		return false;
	}


	//
	// Helpers
	//


	/**
	 * Custom drag-n-drop listener for the list of app items.
	 */
	private TouchInterceptor.DropListener mDropListener =
        new TouchInterceptor.DropListener() {
            // The item is taken from the adapter at its old index before AppManager moves it; on
            // failure a connection error dialog is shown and the list is not refreshed.
            public void drop(int from, int to) {
                try {
                	// from is a position of an item that was dragged and to is its position after drop.
                	AppManager.getInstance().moveApp((AppListItem) mAppListEditAdapter.getItem(from), to, getApplicationContext());
                	mAppListEditAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                  	Logger.write("AppListEditScreen.TouchInterceptor.DropListener.drop: moveApp throws Exception " + R.string.err_connection_failed_msg, Logger.LOGGER_FATAL);
                    AppManager.getInstance().showErrorDialog(AppListEditScreen.this,
                    			ex,
                    			getString(R.string.err_generic),
                    			getString(R.string.err_connection_failed_msg));
					ex.printStackTrace();
				}
            }
        };
    private TouchInterceptor.RemoveListener mRemoveListener =
        new TouchInterceptor.RemoveListener() {
            // Swipe removal does nothing here; deletion goes only through the icon tap and
            // confirmation.
            public void remove(int which) {
            	// disabled
            }
        };

	/**
	 * Shows user dialog asking him if he's sure he want to delete this app.
	 */
	private void showDeleteConfirmation(final int position) {

		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.confirm_app_deletion))
			.setMessage(getString(R.string.confirm_app_deletion_text) + "\n" + ((AppListItem)mAppListEditAdapter.getItem(position)).title)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
			  		// The progress dialog is shown and the list backed up before the task starts,
			  		// so a cancel during removal has a copy to restore.
			  		showDialog(PROGRESS_DIALOG);
			  		mDeleteAppTask = new DeleteAppTask();

			  		AppManager.getInstance().backupAppList();
			  		// position is the final parameter captured when the prompt was built.
			  		mDeleteAppTask.execute(new Integer(position));
				}
			 })
			 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				// Cancel only closes the dialog; xClicked was already reset.
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			 })
			 .create()
			 .show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.confirm_deleting_app));
			mProgressDialog.setIndeterminate(true);
			// Back is handled by the key listener: on key down it removes the dialog, cancels the
			// task with interruption and consumes the key; other keys and key-up events return
			// false for default handling.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN){
						switch(keyCode) {
						case KeyEvent.KEYCODE_BACK:
							removeDialog(PROGRESS_DIALOG);
							if (mDeleteAppTask != null){
								// The rollback itself happens in onCancelled, and in
								// doInBackground if cancellation arrives during removal.
								if (mDeleteAppTask.cancel(true)) {
									;
								}
							}
							return true;
						default: {
						}
						}
					}
					return false;
				}
			});
			return mProgressDialog;
		default:
			// Unknown ids yield no dialog.
			return null;
		}
	}

	//
	// Delete application at the position indicated.
	//
	private class DeleteAppTask extends AsyncTask<Integer, Void, Exception> {

		protected Exception doInBackground(Integer... positions) {
			Exception e = null;

			// Only the first position is used; with no positions nothing is removed and null is
			// returned, which onPostExecute treats as success.
			int count = positions.length;
			if (count > 0) {
				int position = positions[0];
				// The exception is caught and returned rather than thrown, so onPostExecute can
				// report it on the UI thread.
				try {
					AppManager.getInstance().removeApp((AppListItem) mAppListEditAdapter.getItem(position), getApplicationContext());
				} catch (Exception ex) {
					e = ex;
				}
				// If cancellation arrived while removeApp ran, the backup is restored here as well
				// as in onCancelled.
				if (isCancelled()){
					AppManager.getInstance().restoreBackedUpAppList();
				}
			}
			return e;
		}

		@Override
		protected void onCancelled () {
			// Runs on the UI thread in place of onPostExecute after a cancel; the progress dialog
			// was already removed by the Back handler.
			AppManager.getInstance().restoreBackedUpAppList();
			mAppListEditAdapter.notifyDataSetChanged();
		}
		@Override
		protected void onPostExecute(Exception result) {
			// err stays true for every failure except a CCC.CCCException whose code is
			// NEED_AUTHENTICATION, which shows the session-expired dialog instead of the deletion
			// error.
			boolean err = true;
			// The refresh and dialog removal run on both success and failure.
			mAppListEditAdapter.notifyDataSetChanged();
			removeDialog(PROGRESS_DIALOG);
			if (result != null) {
				if (result instanceof CCC.CCCException) {
					CCC.CCCException cccE = (CCC.CCCException)result;
					if (cccE.getCode() == CCC.E.NEED_AUTHENTICATION) {
						err = false;
						showSessionExpiredDialog();
					}
				}
				if (err) {
					AppManager.getInstance().showErrorDialog(AppListEditScreen.this,
							result,
							getString(R.string.err_generic),
							getString(R.string.err_deleting_app_msg));
				}
			}
		}
	}

	/**
	 * Shows user dialog notifying user that his session expired.
	 */
	private void showSessionExpiredDialog() {
		String title = getString(R.string.err_generic);
		String message = getString(R.string.err_session_expired);

		// The dialog is made non-cancelable, so the user must press OK, which always leaves this
		// screen.
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// Return to authentication screen if we know user's login
					// preferences OR to site screen, otherwise

					SiteListItem currSite = AppManager.getInstance().GetCurrentSite();

					Intent intent = null;
					// With a current site, AuthScreen receives it as the "siteInfo" extra;
					// otherwise the user goes to SiteListScreen.
					if (currSite != null) {
						intent = new Intent(AppListEditScreen.this, AuthScreen.class);
						intent.putExtra("siteInfo", currSite);
					} else {
						intent = new Intent(AppListEditScreen.this, SiteListScreen.class);
					}
					startActivity(intent);

					// The site is cleared only after it has been put into the intent.
					AppManager.getInstance().SetCurrentSite(null);

					AppListEditScreen.this.finish();
					return;
				}
			 })
			.setCancelable(false)
			.create()
			.show();
	}

	/**
	 * Installs a LayoutInflater factory so that options-menu item views built from the two named
	 * framework menu item classes get R.layout.menu_background as their background; a factory can
	 * be set only once per inflater, so this runs once at the end of onCreate.
	 */
	protected void setMenuBackground(){
	    getLayoutInflater().setFactory( new LayoutInflater.Factory() {
	        public View onCreateView(String name, Context context, AttributeSet attrs ){
	            if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" )
	            		||  name.equalsIgnoreCase( "com.android.internal.view.menu.ListMenuItemView" )
	               ) {

	                try {
	                    LayoutInflater f = getLayoutInflater();
	                    // A null prefix is passed because name is already fully qualified.
	                    final View view = f.createView( name, null, attrs );
	                    // The background is posted to run on a later pass of the message loop
	                    // instead of being set during inflation.
	                    new Handler().post( new Runnable() {
	                            public void run () {
	                                    view.setBackgroundResource( R.layout.menu_background);
	                                }
	                        });
	                    return view;
	                }
	                catch ( InflateException e ) {
	                	Logger.write("AppListEditScreen.onCreateView: throws inflate exception: " + e.getMessage(), Logger.LOGGER_FATAL);
	                }
	                catch ( ClassNotFoundException e ) {
	                }
	            }
	            // Returning null for any other name, or after an inflate or class-not-found error,
	            // lets the inflater build the view itself.
	            return null;
	        }
	    });
	}
}
