/*
 * Activity that lets the user drag sites into a new order. Each drop is passed straight to
 * AppManager.moveSite, so the stored order changes while the user drags. A copy of the list taken
 * in onCreate is what Cancel writes back through setSiteList, while Save only closes. The remove
 * listener does nothing, so sites cannot be removed here, and an inflater factory restyles the
 * options menu items.
 */
package com.AlreZa.UI;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.AlreZa.Data.Adapters.SiteListReorderItemAdapter;
import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;

import java.util.ArrayList;
import java.util.List;

public class SiteListReorderScreen extends Activity 
{
	// ************************************************************************************************************
	// Private members
	// ************************************************************************************************************

	
	
	private ArrayList<SiteListItem> mSiteList; 
	private SiteListReorderItemAdapter mSiteListReorderAdapter = null;
	
	/**
	 * Moves the adapter item at the dragged position to the drop position and shows an error
	 * dialog if moveSite fails. The adapter is refreshed in both cases, so the list is redrawn
	 * after every drop.
	 */
	private TouchInterceptor.DropListener mDropListener = 
		new TouchInterceptor.DropListener() {

			public void drop(int from, int to) {
				if (!AppManager.getInstance().moveSite((SiteListItem) mSiteListReorderAdapter.getItem(from), to, getApplicationContext()))
				{
					AppManager.getInstance().showErrorDialog(
						SiteListReorderScreen.this,
						getString(R.string.err_unable_to_reorder_site_title),
						getString(R.string.err_unable_to_reorder_site_msg));
				}
				mSiteListReorderAdapter.notifyDataSetChanged();
			}
	};

	private TouchInterceptor.RemoveListener mRemoveListener = 
	new TouchInterceptor.RemoveListener() {
		
		public void remove(int which) {
			// removing sites from this screen is not supported
		}
	};
	
	// ************************************************************************************************************
	// Public methods
	// ************************************************************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.Initialize(getApplicationContext());
		Logger.write("SiteListReorderScreen::onCreate", Logger.LOGGER_TRACE);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.site_list_reorder_screen);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
        
        TouchInterceptor reorderListView = (TouchInterceptor)findViewById(R.id.site_list_reorder_screen_site_list);
        
        List<SiteListItem> listItems = AppManager.getInstance().getSiteList();
        mSiteListReorderAdapter = new SiteListReorderItemAdapter(this, listItems);
		
		reorderListView.setAdapter(mSiteListReorderAdapter);
		reorderListView.setDropListener(mDropListener);
		reorderListView.setRemoveListener(mRemoveListener);
		// A zero cache color hint turns off the solid-color scrolling cache, so the list
		// background stays visible while scrolling.
		reorderListView.setCacheColorHint(0);
		
		// A new ArrayList copy of the order at open time. Later drops do not change it, so Cancel
		// can restore it.
		mSiteList = new ArrayList<SiteListItem>(AppManager.getInstance().getSiteList());
		
		// setFactory can be set only once per inflater, so this must run a single time, before the
		// options menu is inflated.
		setMenuBackground();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.site_list_reorder_screen_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = true;
        // The base class gets the item first; the save and cancel ids are checked only if it
        // declines.
        if (super.onOptionsItemSelected(item)) { return true; }
        
        switch(item.getItemId()) 
		{
            case R.id.site_list_reorder_menu_save:
            	// Drops were already applied through moveSite, so Save only refreshes the list and
            	// closes.
            	mSiteListReorderAdapter.notifyDataSetChanged();
	            finish();
	            break;
            case R.id.site_list_reorder_menu_cancel:
            	// Cancel writes back the snapshot taken in onCreate. If that fails the error
            	// dialog is shown, and the screen still closes.
            	if (!AppManager.getInstance().setSiteList(mSiteList, getApplicationContext()))
            	{
					AppManager.getInstance().showErrorDialog(
						this,
						getString(R.string.err_unable_to_reorder_site_title),
						getString(R.string.err_unable_to_reorder_site_msg));
            	}
            	mSiteListReorderAdapter.notifyDataSetChanged();
	            finish();
            	break;
            default:
            	handled = false;
            	break;
		}
		return handled;
	}

	protected void setMenuBackground(){
		getLayoutInflater().setFactory( new LayoutInflater.Factory() {

			// Only the two internal menu item view classes are built here, by their full names, so
			// createView needs no prefix. Returning null for every other name, or after an
			// exception, makes the inflater create the view its usual way. The background is set
			// in a posted Runnable, so it runs after the current inflation has finished.
			public View onCreateView(final String name, final Context context, final AttributeSet attrs) {    
				if ( name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")
					|| name.equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView") ) {
					try {                   
						final View view = getLayoutInflater().createView( name, null, attrs );
						new Handler().post(new Runnable() {
							public void run() {
								// set the background drawable
								view.setBackgroundResource( R.layout.menu_background );
							}
						});
						return view;
					}
				catch ( final InflateException e ) {
					Logger.write("SiteListReorderScreen.setMenuBackground: createView throws InflateException",
							Logger.LOGGER_FATAL);
				}
				catch ( final ClassNotFoundException e ) {
					Logger.write("SiteListReorderScreen.setMenuBackground: createView throws ClassNotFoundException - "+name,
							Logger.LOGGER_FATAL);
	            }
	        }

	        return null;
	    }
	});
}
	
}
