/*
 * Backs a list of SiteListItem rows: getCount, getItem and getView all read the one list given at
 * construction, by position, and getView puts each item's serverName and userName into the row's
 * two text views. Rows come from the layout passed to the constructor. A ViewHolder stored in the
 * row's tag lets a recycled row skip the id lookups.
 */
package com.AlreZa.Data.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.AlreZa.Data.SiteListItem;
import com.AlreZa.R;

import java.util.List;

/**
 * Lists sites by server name, with the user name beneath.
 */
public class SiteListItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<SiteListItem> mElements;
	private int mLayout;

	public SiteListItemAdapter (Context context, List<SiteListItem> items) {
		this(context, items, R.layout.site_list_item);
	}

	/**
	 * Any layout passed here must hold TextViews with ids site_list_item_title and
	 * site_list_item_sub_title, since getView looks both up and casts them.
	 */
	protected SiteListItemAdapter (Context context, List<SiteListItem> items, int layout) {
		mElements = items;
		mInflater = LayoutInflater.from(context);
		mLayout = layout;
	}

	public int getCount() {
		return mElements.size();
	}

	public Object getItem(int position) {
		return mElements.get(position);
	}

	public long getItemId(int position) {
		// The id is the position itself, so an item's id changes whenever the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SiteListItem curItem = (SiteListItem)getItem(position);
		ViewHolder holder;

		// A null convertView means a fresh row: inflate it, look up both views once and keep them
		// in the tag. A recycled row gets its holder back from the tag instead.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, null);
			holder = new ViewHolder();
			holder.Title = (TextView)convertView.findViewById(R.id.site_list_item_title);
			holder.SubTitle = (TextView)convertView.findViewById(R.id.site_list_item_sub_title);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.Title.setText(curItem.serverName);
		holder.SubTitle.setText(curItem.userName);
		return convertView;
	}

	static class ViewHolder {
		TextView Title;
		TextView SubTitle;
	}
}
