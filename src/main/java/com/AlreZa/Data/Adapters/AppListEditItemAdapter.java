/*
 * Backs a list in edit mode, where each AppListItem in the supplied list becomes a row showing its
 * title, an optional subtitle and a delete icon. The list is held by reference, not copied. Rows
 * are recycled through a ViewHolder stored in each row view's tag.
 */
package com.AlreZa.Data.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.AlreZa.Data.AppListItem;
import com.AlreZa.R;

import java.util.List;

public class AppListEditItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<AppListItem> mElements;

	public AppListEditItemAdapter (Context context, List<AppListItem> items) {
		mElements = items;
		mInflater = LayoutInflater.from(context);

	}
	
	
	public int getCount() {
		return mElements.size();
	}

	
	public Object getItem(int position) {
		return mElements.get(position);
	}

	
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
	
		
		AppListItem curItem;
		
		ViewHolder holder;
		curItem = (AppListItem)getItem(position);
		
		// A fresh row is inflated and its three child views are looked up once. A recycled row
		// reuses the holder kept in its tag, which skips the findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.app_list_edit_item, null);
			holder = new ViewHolder();
			holder.Title = (TextView)convertView.findViewById(R.id.app_list_edit_item_title);
			holder.SubTitle = (TextView)convertView.findViewById(R.id.app_list_edit_item_sub_title);
			holder.DeleteIcon = (ImageView)convertView.findViewById(R.id.app_list_edit_item_deletable_icon);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		holder.Title.setText(curItem.title);
		// subTitle must be non-null. An empty one is set to GONE so the title takes the row's
		// space. VISIBLE is set again because a recycled row may have hidden it.
		if (curItem.subTitle.length() == 0) {
			holder.SubTitle.setVisibility(View.GONE);
		}
		else {
			holder.SubTitle.setVisibility(View.VISIBLE);
			holder.SubTitle.setText(curItem.subTitle);
		}
		
		// An id equal to READ_ONLY, in any letter case, hides the delete icon but keeps its space
		// in the layout. id must be non-null.
		if (curItem.id.equalsIgnoreCase("READ_ONLY")) {
			holder.DeleteIcon.setVisibility(View.INVISIBLE);
		}
		else {
			holder.DeleteIcon.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	static class ViewHolder {

		TextView Title;
		TextView SubTitle;
		ImageView DeleteIcon;
	}
	
}
