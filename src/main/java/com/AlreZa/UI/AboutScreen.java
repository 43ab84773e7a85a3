/*
 * An activity that shows the app's version name and offers an options menu for emailing zipped log
 * files or switching logging on or off, with the destination address kept in shared preferences.
 * Choosing the send item builds mSendIntent and starts CollectLogTask. The task turns logging off,
 * deletes old .gz archives in Logger.logPath, compresses log1.txt and log2.txt into a new
 * timestamped archive, attaches it to the intent and opens a chooser. Logging is switched back
 * through loggerEnabled in onPostExecute or onCancelled. onPause cancels a running task and closes
 * the dialogs, and a sign-out broadcast registered in onCreate and unregistered in onDestroy
 * finishes the activity.
 */
package com.AlreZa.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Compress;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The fields hold the dialogs and running task so that onPause and the task callbacks can close or
 * cancel them later.
 */
public class AboutScreen extends Activity {
	
	private ProgressDialog mProgressDialog;
	private AlertDialog mMainDialog;
	private Intent mSendIntent;
	private CollectLogTask mCollectLogTask;
	private String mFormat;
	private String[] mFilterSpecs;
	private boolean mShowUi;
	private SignOutReceiver receiver = null;
	/**
	 * Holds two things at different times: the logging state saved while logs are collected, and
	 * the choice picked in the enable/disable dialog.
	 */
	boolean loggerEnabled = true;
	/**
	 * Registers the receiver for one custom action string only, so other broadcasts never reach
	 * SignOutReceiver.
	 */
	public void registerSignOutReceiver(Context context, BroadcastReceiver receiver) 
	{
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("CHECK POINT MOBILE SIGNOUT");
		context.registerReceiver(receiver, actionFilter);
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Logger is initialized before the first write, because the writes below depend on it.
		Logger.Initialize(this.getApplicationContext());
		Logger.write("AboutScreen::onCreate", Logger.LOGGER_TRACE);
		receiver = new SignOutReceiver();
		registerSignOutReceiver(this, receiver);
		// The bundle is non-null only when the activity is recreated, so AppManager restores its
		// state from what onSaveInstanceState stored; on failure SplashScreen is started.
		if(savedInstanceState != null)
		{
			try 
			{
				AppManager.getInstance().restoreState(savedInstanceState, this);
			} catch (Exception e) 
			{
				Logger.write("AboutScreen.onCreate: restoreState throws Exception " + e.toString(), Logger.LOGGER_FATAL);
				e.printStackTrace();
				super.startActivity(new Intent(this,SplashScreen.class));
			}
			
		}
		
		PackageInfo pInfo = null;
		 // get version name from manifest
         try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.write("AboutScreen.onCreate: getPackageInfo throws NameNotFoundException on package - " + getPackageName() + " " + e.toString(), Logger.LOGGER_FATAL);
			e.printStackTrace();
		}
		String version = pInfo.versionName;
		// Android requires requestWindowFeature before setContentView, and setFeatureInt for the
		// custom title only after it, so these three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
		TextView verText = (TextView)findViewById(R.id.about_screen_version_text);
		verText.setText(getString(R.string.version) + " " + version);
		// The layout factory is installed here, before the options menu is first inflated, so the
		// menu item views pick up the custom background.
		setMenuBackground();

	}
	@Override
	protected void onPause () 
	{
		// Cancelling first makes a running task end through onCancelled, which restores logging,
		// before its progress dialog is dismissed.
		cancellCollectTask();
		dismissProgressDialog();
		dismissMainDialog();
		super.onPause();
	} 
	
	@Override
  	public boolean onCreateOptionsMenu(Menu menu) 
	{  
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.about_screen_menu, menu);
		return true;
	}
	
	/**
	 * Pressing OK finishes the whole activity, not just the dialog.
	 */
	void showErrorDialog(String errorMessage) 
    {
        new AlertDialog.Builder(this)
        	.setTitle(getString(R.string.app_name))
        	.setMessage(errorMessage)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setPositiveButton(android.R.string.ok,
        	new DialogInterface.OnClickListener() 
        	{

				@Override 
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					finish();
				}
        	}
        	)
        	.show();
    }
	
	/**
	 * The field is cleared only when the dialog was showing; a hidden dialog stays referenced.
	 */
	void dismissMainDialog() 
	{
        if (mMainDialog != null && mMainDialog.isShowing()) 
        {
        	mMainDialog.dismiss();
        	mMainDialog = null;
        }
	}
	
	/**
	 * A fresh dialog replaces any earlier one in mProgressDialog; it can be cancelled with Back,
	 * which stops collection and leaves the screen.
	 */
	void showProgressDialog(String message) 
	{
    	mProgressDialog  = new ProgressDialog(this);
    	mProgressDialog.setIndeterminate(true);
    	mProgressDialog.setMessage(message);
    	mProgressDialog.setCancelable(true);
    	mProgressDialog.setOnCancelListener(
    		new DialogInterface.OnCancelListener() 
    		{
					
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					cancellCollectTask() ;
					finish();							
				}
				
			}	
    	);
    	mProgressDialog.show();
	}
	
	private void dismissProgressDialog() 
	{
    	if (mProgressDialog != null && mProgressDialog.isShowing()) 
    	{
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
	}
	
	/**
	 * Only a task in the RUNNING state is cancelled; cancel(true) may interrupt the worker thread
	 * and makes AsyncTask call onCancelled instead of onPostExecute.
	 */
	void cancellCollectTask() 
	{
		if (mCollectLogTask != null  && mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			mCollectLogTask.cancel(true);
			mCollectLogTask = null;
		}
	}
	
	 /**
	  * Builds the argument list, "-v" plus mFormat followed by any filter specs, and passes it to
	  * the task as its only parameter.
	  */
	 void collectAndSendLog() 
	 {
		 ArrayList<String>params = new ArrayList<String>();
         if (mFormat != null) 
         {
             params.add("-v");
             params.add(mFormat);
         }
         if (mFilterSpecs != null ) 
         {
             for (String filterSpec: mFilterSpecs) 
            	 params.add(filterSpec);
         }
         // execute returns the task itself, which is kept so cancellCollectTask can stop it.
         mCollectLogTask = (CollectLogTask) new CollectLogTask().execute(params);
	}
	 
	/**
	 * Returns the archive path on success or null on any failure, and onPostExecute chooses
	 * between the chooser and the error dialog from that.
	 */
	private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> 
	{
		@Override
		protected void onPreExecute() 
		{
			// onPreExecute runs on the UI thread before doInBackground; setEnable's return value
			// is kept in loggerEnabled and handed back to setEnable when collection ends.
			showProgressDialog(getString(R.string.prepare_send));
			// logging is restored after log collection is done.
			loggerEnabled=Logger.getInstance().setEnable(AboutScreen.this, false);
		}
		 
        @Override
        protected StringBuilder doInBackground(ArrayList<String>... params) 
        {
        	StringBuilder zip_name = null;
        	// External storage must be mounted and the log path known; otherwise zip_name stays
        	// null and the error dialog follows.
        	String state = Environment.getExternalStorageState();
        	if (!Environment.MEDIA_MOUNTED.equals(state)) 
        	{
				Logger.write("Unable to mount external storage", Logger.LOGGER_FATAL);
				
			}
        	else if (Logger.logPath == null) 
        	{
				Logger.write("Logger not initilized", Logger.LOGGER_FATAL);
				
			}
        	else
        	{
        		File logsDir = new File(Logger.logPath);
        		try
        		{
        			// Deletes earlier .gz archives so each collection leaves only the new one; a
        			// null listing, such as for a missing directory, throws inside the try and is
        			// only logged.
        			File[] files = logsDir.listFiles(new ZipFilter());
        			for(File file:files)
        				file.delete();
        		}
        		catch(Exception e)
        		{
        			Logger.write("Unable to mount external storage", Logger.LOGGER_FATAL);
        		}
        		// A slot stays an empty string when its log file is absent; files_exist needs at
        		// least one of the two files to exist before anything is compressed.
        		String[] log_names = {"",""};
        		boolean files_exist = false;
        		if ((new File(logsDir.getAbsolutePath(), "/log1.txt")).exists()) 
                {
        			log_names[0] =  logsDir + "/log1.txt";
        			files_exist = true;
                }
        		
        		if ((new File(logsDir.getAbsolutePath(), "/log2.txt")).exists()) 
                {
        			log_names[1] =  logsDir + "/log2.txt";
        			files_exist = true;
                }
        		if (files_exist)
        		{
        			Date currDate = new Date(); 
        			// The name comes from the pattern day_month_year__hour_minute, so two
        			// collections within the same minute produce the same file name.
        			zip_name =  new StringBuilder(logsDir + "/Logs_" + new SimpleDateFormat("dd_MM_yyyy__HH_mm").format(currDate) + ".gz");
        			File zip_file = new File(zip_name.toString());
        			try
                	{
        				// If the file cannot be created the task returns null at once, which shows
        				// the failure dialog.
        				zip_file.createNewFile();
                	}catch(Exception e){
                		Logger.write("AboutScreen.onCreate: can't create zip file - " + zip_name.toString(), Logger.LOGGER_FATAL);
                		return null;
                	}
        			// Compress fills the archive from the two log paths; only when zip reports
        			// success is the file URI attached as EXTRA_STREAM to mSendIntent, which the
        			// send menu item must have created first.
        			if (!new Compress(log_names, zip_name.toString()).zip())
        				zip_name = null;
        			else
        			{
        				Uri uri_zip = Uri.fromFile(zip_file);
        				mSendIntent.putExtra(Intent.EXTRA_STREAM, uri_zip);
        			}
        		}
        	}
        
        	return zip_name;
        }

        /**
         * Runs on the UI thread after doInBackground and restores the logging state saved in
         * onPreExecute before dealing with the result.
         */
        @Override
        protected void onPostExecute(StringBuilder file_name) 
        {
			// restore logcat enable/disable
			// log collection is done.
			Logger.getInstance().setEnable(AboutScreen.this, loggerEnabled);
        	if (file_name != null) 
        	{
                // The chooser lets the user pick an app to receive the prepared send intent with
                // the attached archive.
                startActivity(Intent.createChooser(mSendIntent, getString(R.string.app_name)));
                dismissProgressDialog();
        		dismissMainDialog();
        	} 
        	else 
        	{
        		dismissProgressDialog();
        		showErrorDialog(getString(R.string.failed_get_log));
        	}
        }
        
        @Override
        protected void onCancelled() 
        {
			// A collection stopped by onPause or the progress dialog's cancel restores logging too.
			Logger.getInstance().setEnable(AboutScreen.this, loggerEnabled);
        }
        
        /**
         * Matches files by the .gz suffix only, whatever their content.
         */
        class ZipFilter implements FilenameFilter
        {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".gz");
			}
        	
        }
	}
	
	
	/**
	 * LayoutInflater accepts only one factory, so this must run once per inflater; the factory
	 * replaces the two menu item view classes named below and returns null for any other view,
	 * leaving it to default inflation.
	 */
	protected void setMenuBackground() 
	{
		getLayoutInflater().setFactory( new LayoutInflater.Factory() 
			{
			    @Override
			    public View onCreateView(String name, Context context, AttributeSet attrs ) 
			    {
			        if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) || name.equalsIgnoreCase( "com.android.internal.view.menu.ListMenuItemView" )) 
			        {
			            try 
			            { 
			                LayoutInflater li = getLayoutInflater();
			                final View view = li.createView(name, null, attrs);
			                // The background is set in a posted Runnable, so it is applied after
			                // inflation has finished with the view rather than during creation.
			                new Handler().post(
			                    new Runnable() 
			                    {
			                    	public void run() 
			                    	{
			                    		view.setBackgroundResource( R.layout.menu_background  );
			                    	}
			                    }
			                );
			                // If creating the view throws, both exceptions are ignored and control
			                // reaches return null, so the default view is used.
			                return view;
			            } 
			            catch (InflateException e) {}
			            catch (ClassNotFoundException e) {}
			        }
			        return null;
			    }
			}
		);
	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) 
	 {
	        boolean handled = false;
	        // The menu items are handled here only when the superclass has not already consumed
	        // the selection.
	        if (! super.onOptionsItemSelected(item)) 
	        {
	            switch (item.getItemId()) 
                {
                	/*When user chooses "send log" from options menu*/
                    case R.id.send_log_menu:
                    	{
                    		mShowUi = false;
                    		// The address comes from the saved preference, or an empty string if
                    		// none was saved; the subject is the app name, the version word and
                    		// the version name, or "Unknown" if the package lookup fails.
                    		mSendIntent = new Intent(Intent.ACTION_SEND);
                            String version = "Unknown";
                            try 
                            {
                                version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
                            } 
                            catch (PackageManager.NameNotFoundException e) {} 
                            SharedPreferences settings = getSharedPreferences("settings_file", MODE_PRIVATE);
                            mSendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {settings.getString("email_send_logs_name", "")});
                            mSendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.version) + " " + version);
                            mSendIntent.setType("application/zip");
                            mFormat = "time";
                            if (mShowUi)
                            {
                            	mMainDialog =  new AlertDialog.Builder(this)
					        		   .setTitle(getString(R.string.app_name))
					        		   .setMessage("send log by email")
					        		   .setPositiveButton(android.R.string.ok,
					        				new DialogInterface.OnClickListener() 
					        				{
					        	                public void onClick(DialogInterface dialog, int whichButton) 
					        	                {
					        	                   collectAndSendLog();
					        	                }
					        	            }
					        	     )
					        		.setNegativeButton(android.R.string.cancel,
					        				 		   new DialogInterface.OnClickListener() 
					        				 		   {
					        				 			   public void onClick(DialogInterface dialog, int whichButton) 
					        				 			   {
					        				 				   finish();
					        				 			   }
					        				 		   }
					        				)
					        		.show();
                            }
                            else
                            {
                            	collectAndSendLog();
                            }
                            handled = true;
                        }	
                        break;
                    /*When user chooses "enable log" or "disable log" from options menu*/
                    case R.id.enable_log_menu:
                    	{
                    			
                         	// Index 0 means enable and 1 means disable; the current logger state
                         	// picks the preselected item and sets loggerEnabled to match.
                         	CharSequence[] profNames = {getString(R.string.enable),getString(R.string.disable)};
                         	AlertDialog.Builder alert = new AlertDialog.Builder(this);
                         	
                         	alert.setTitle(R.string.collect_logs);
                         	alert.setCancelable(true);
                         	int checkedItem=Logger.getInstance().isEnable(AboutScreen.this) ? 0:1;
                         	loggerEnabled = checkedItem == 0;
                         	alert.setSingleChoiceItems(profNames, checkedItem, new DialogInterface.OnClickListener()
                                {
	            					
        							@Override
        							public void onClick(DialogInterface dialog, int which) {
        								// A click only records the choice; nothing changes until
        								// OK, so a cancelled dialog leaves the logger as it was.
        								if(which==0)
        									loggerEnabled=true;
        								else loggerEnabled=false;            								
        							}
                        	    
                                }
            					);
                         	
                        	// Use textbox to receive e-mail from user. 
                         	LinearLayout mLayout = new LinearLayout(this);
            	            TextView tx = new TextView(this);
            	            tx.setText(getString(R.string.logs_email));
            	            mLayout.addView(tx);
            	            // The text box starts with the saved address, so pressing OK without
            	            // editing stores the same value again.
            	            final EditText input = new EditText(this);
            	            SharedPreferences settings = getSharedPreferences("settings_file", MODE_PRIVATE);
            	            input.setText(settings.getString("email_send_logs_name", ""));
            	            mLayout.addView(input);
            		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            		            LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            		        input.setLayoutParams(params);
            		        alert.setView(mLayout);
            		        
            				alert.setPositiveButton(R.string.ok,
            										new DialogInterface.OnClickListener() 
            				        				{
            				        	        public void onClick(DialogInterface dialog, int whichButton) 
            				        	        {
            				        	        	// OK saves the typed address and then applies the
            				        	        	// selected logging state.
            				        	        	SharedPreferences settings = getSharedPreferences("settings_file", MODE_PRIVATE);
            				        	            	SharedPreferences.Editor editor = settings.edit();
            				        	            	editor.putString("email_send_logs_name", input.getText().toString());
            				        	            	editor.commit();
            				        	            	Logger.getInstance().setEnable(AboutScreen.this, loggerEnabled);
            				        	        }
            				        	     });
            				        	     alert.show();
                         	handled = true;
                    		}
                            break;
                  }
             }
	        return handled;
	    }
	
	/**
	 * Finishes the activity only when the broadcast carries the sign-out boolean extra set to
	 * true; a missing extra counts as false.
	 */
	private class SignOutReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getBooleanExtra("CHECK POINT MOBILE SIGNOUT_EVENT", false))
				finish();
		}
	}
	
    @Override
	public void onDestroy()  
	{
     	// This undoes the registration made in onCreate, so each created instance unregisters its
     	// own receiver.
     	unregisterReceiver(receiver);
    	super.onDestroy();
    }
	
	 @Override
	 protected void onSaveInstanceState(Bundle bundle) 
	 {
		super.onSaveInstanceState(bundle);
		try {
			// Stores AppManager state for the restoreState call in onCreate; a failure is only
			// logged, so the later restore may fail and start SplashScreen.
			AppManager.getInstance().saveState(bundle, this);
		} catch (Exception e) {
			Logger.write("AboutScreen.onSaveInstanceState: saveState fails", Logger.LOGGER_FATAL);
			e.printStackTrace();
		}
			
	}
	
	
}
