/*
 * Lists the stored sites from AppManager in a ListView; tapping one opens AuthScreen for it and
 * closes this screen. A long press offers deletion, confirmed in a dialog. mSelectedItem holds the
 * adapter position from the context menu until the dialog is answered, and is reset to -1 on
 * delete, cancel and resume. The options menu opens the new server, reorder and about screens.
 * onResume refreshes the adapter, so changes to the site list made while another screen was in
 * front are shown.
 */
package com.AlreZa.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.AlreZa.Data.Adapters.SiteListItemAdapter;
import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;
import com.AlreZa.UI.SslVpn.SslNewServerScreen;

public class SiteListScreen extends Activity implements AdapterView.OnItemClickListener {

	private SiteListItemAdapter mSiteListAdapter = null;
	private int mSelectedItem = -1;

	/**
	 * Activity's onCreate
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The logger must be initialized before the first write below.
		Logger.Initialize(getApplicationContext());

		Logger.write("SiteListScreen::onCreate", Logger.LOGGER_TRACE);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.site_list_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_bar);

		try {
			// If loading fails, an error dialog is shown but the screen is still built from
			// whatever getSiteList returns.
			AppManager.getInstance().loadSiteList(getApplicationContext());
		} catch (Exception e) {
			Logger.write("SiteListScreen.onCreate: loadSiteList throws Exception", Logger.LOGGER_FATAL);

			AppManager.getInstance().showErrorDialog(this,
					e,
					getString(R.string.err_generic),
					getString(R.string.err_retrieving_sites_list_msg)
					);

			e.printStackTrace();
		}

		ListView siteList = (ListView) findViewById(R.id.site_list_screen_site_list);

		mSiteListAdapter = new SiteListItemAdapter(this, AppManager.getInstance().getSiteList());
		
		// With this, a long press on a row calls onCreateContextMenu and then
		// onContextItemSelected.
		registerForContextMenu(siteList);
		siteList.setAdapter (mSiteListAdapter);
		siteList.setOnItemClickListener(this);
		
		
		// The factory has to be installed before the options menu inflates its item views.
		setMenuBackground();
	}

	/**
	 * A context menu is about to be shown
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.site_list_context_menu,menu);
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled;
        // For a ListView row, info.position is the adapter position of the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.site_list_context_menu_delete_site:
            	// Kept in a field because the confirmation dialog's button callback runs later,
            	// after this method has returned.
            	mSelectedItem = info.position;
            	showDeleteConfirmation();
            	handled = true;
                break;
            default:
            	handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }
	
	/**
	 * Menu's onCreate
	 * @param menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.site_list_screen_menu, menu);

		return true;
	}

	/**
	 * Menu's onPrepare
	 * @param menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs each time the menu opens: with zero or one site there is nothing to reorder, so the
		// item is disabled; with two or more it is enabled.
		menu.findItem(R.id.site_list_menu_change_order).setEnabled(mSiteListAdapter.getCount() > 1);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Called when a menu button is pressed.
	 * @param item
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Super gets the item first; the app's own items are checked only when it returns false.
		if (super.onOptionsItemSelected(item)) {
			handled = true;
		} else {
			switch (item.getItemId()) {
			
			case R.id.site_list_menu_new_site:{
				Intent newServerIntent;
				// New sites are added through SslNewServerScreen.
				newServerIntent = new Intent(this, SslNewServerScreen.class);
				startActivity(newServerIntent);
				handled = true;
				break;
			}
			case R.id.site_list_menu_change_order:{
				startActivity(new Intent(this,SiteListReorderScreen.class));
				handled = true;
				break;
			}
			case R.id.site_list_menu_about:{
				startActivity(new Intent(this,AboutScreen.class));
				handled = true;
				break;
			}
			default:
				handled = false;
				break;					
			}
		}
		
		return handled;
	}
	
	/**
	 * Called when returning to this activity
	 */
	protected void onResume() {
		// Redraws the list from the current data and clears any selection left from before the
		// pause.
		mSiteListAdapter.notifyDataSetChanged();
		mSelectedItem = -1;
		super.onResume();
	}

	/**
	 * Asks the user to confirm deletion of the selected site
	 */
	private void showDeleteConfirmation() {
		// The message is the confirmation text, a newline, then the server name of the row at
		// mSelectedItem.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.confirm_site_deletion))
		.setMessage(getString(R.string.confirm_site_deletion_text) + '\n' + ((SiteListItem)mSiteListAdapter.getItem(mSelectedItem)).serverName)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        deleteSelectedSite();
		    }
		}).setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel only clears the selection; the site list is untouched.
				mSelectedItem = -1;
			}
		}).create().show();
	}

	/**
	 * Removes the selected site; opens the new server screen when no site is left
	 */
	private void deleteSelectedSite() {
		
		// removeSite reports failure by returning false; the error dialog is shown but the list is
		// still refreshed and the empty check still runs.
		if ( !AppManager.getInstance().removeSite((SiteListItem)mSiteListAdapter.getItem(mSelectedItem),getApplicationContext())) {
			AppManager.getInstance().showErrorDialog(this,
					getString(R.string.err_unable_to_remove_site_title),
					getString(R.string.err_unable_to_remove_site_msg));
		}
		mSiteListAdapter.notifyDataSetChanged();
		mSelectedItem = -1;
		
		// Once the last site is gone there is nothing to list, so the new server screen is opened
		// and this screen closes with RESULT_LIST_EMPTY.
		if (mSiteListAdapter.getCount() == 0) {
			Intent intent = new Intent(this, SslNewServerScreen.class);
			intent.putExtra("initialStart", false);
			startActivity(intent);

			setResult(AuthScreen.RESULT_LIST_EMPTY);
			finish();
		}						
	}

	/**
	 * This method is called when a site is selected (clicked on)
	 */
	public void onItemClick(AdapterView<?> parentAdapter, View v, int position, long id) {
		// The tapped item goes to AuthScreen as the "siteInfo" extra; finish removes this screen,
		// so going back from AuthScreen does not return here.
		Intent intent = new Intent(this, AuthScreen.class);
		intent.putExtra("siteInfo", (SiteListItem)mSiteListAdapter.getItem(position));
		startActivity(intent);

		finish();
	}
	
	/**
	 * Sets a custom background on the options menu items
	 */
	protected void setMenuBackground(){
		// The factory sees every view inflated through this inflater but acts only on the two menu
		// item view class names; for any other name it returns null, so the inflater creates the
		// view as usual.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			
			public View onCreateView(String name, Context context, AttributeSet attrs){
				if(name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")|| 
							name.equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView")){
					try{ 
						// The name is already fully qualified, so no prefix is passed.
						final View view = getLayoutInflater().createView(name, null, attrs);		
						// Posting delays the background change until after onCreateView has
						// returned the view to the inflater.
						new Handler().post(new Runnable() {
							public void run() {
								view.setBackgroundResource(R.layout.menu_background);
							}
						});
						return view;
					}catch (InflateException e){
				   		Logger.write("SiteListScreen.onCreateView: createView throws InflateException", Logger.LOGGER_FATAL);
					}catch (ClassNotFoundException e){
				   		Logger.write("SiteListScreen.onCreateView: createView throws ClassNotFoundException - " + name , Logger.LOGGER_FATAL);						   		
					}
				}
				
				// Null also follows a failed createView, which falls back to default inflation.
				return null;
			}
		});
	}
	
	

}
