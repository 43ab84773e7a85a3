/*
 * Backs the main app list, where each AppListItem becomes a row with its title, an optional
 * subtitle and an icon picked by its appType. Like the edit adapter, it holds the caller's list by
 * reference and recycles rows through a ViewHolder in the view tag. It keeps the context so it can
 * load the icon bitmaps from the app's resources.
 */
package com.AlreZa.Data.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.AlreZa.Data.AppListItem;
import com.AlreZa.R;

import java.util.List;

public class AppListItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<AppListItem> mElements;
	private Context mContext = null;
	public AppListItemAdapter (Context context, List<AppListItem> items) {
		mElements = items;
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	
	public int getCount() {
		return mElements.size();
	}

	
	public Object getItem(int position) {
		return mElements.get(position);
	}

	
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		AppListItem curItem;
		
		ViewHolder holder;
		curItem = (AppListItem)getItem(position);
		// Each call decodes all four icon bitmaps from resources, and the appType test further
		// down picks which one the row shows.
		Bitmap webAppIcon = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.web_app_icon);
		Bitmap settingsAppIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.settings_app_icon);
		Bitmap mailAppIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mail_client);
		Bitmap vpnAppIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vpn);
		
		
		// A new row is inflated and its views are looked up once. A recycled row takes its holder
		// from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.app_list_item, null);
			holder = new ViewHolder();
			holder.Title = (TextView)convertView.findViewById(R.id.app_list_item_title);
			holder.SubTitle = (TextView)convertView.findViewById(R.id.app_list_item_sub_title);
			holder.Icon = (ImageView)convertView.findViewById(R.id.app_list_item_icon);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		holder.Title.setText(curItem.title);
		// subTitle must be non-null. Empty text collapses the subtitle, and VISIBLE is restored
		// for recycled rows that had hidden it.
		if (curItem.subTitle.length() == 0) {
			holder.SubTitle.setVisibility(View.GONE);
		}
		else {
			holder.SubTitle.setVisibility(View.VISIBLE);
			holder.SubTitle.setText(curItem.subTitle);
		}
		
		// appType 1 (SETTINGS_APP) gives the settings icon, 3 (VPN_APP) the VPN icon and 2
		// (MAIL_CLIENT_APP) the mail icon. Any other value, WEB_APP 0 included, falls through to
		// the web icon, so appType 7 also shows the web icon.
		if (curItem.appType == AppListItem.SETTINGS_APP) {
			holder.Icon.setImageBitmap(settingsAppIcon);
		}
		else 
			if (curItem.appType == AppListItem.VPN_APP){
			holder.Icon.setImageBitmap(vpnAppIcon);
		}
		else if (curItem.appType == AppListItem.MAIL_CLIENT_APP){
			holder.Icon.setImageBitmap(mailAppIcon);
		}
		else {
			holder.Icon.setImageBitmap(webAppIcon);
			
		}
		
		
		return convertView;
	}
	
	static class ViewHolder {

		TextView Title;
		TextView SubTitle;
		ImageView Icon;
	}
	
}
