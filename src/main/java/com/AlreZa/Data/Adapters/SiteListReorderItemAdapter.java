/*
 * Passes the reorder row layout to SiteListItemAdapter's protected constructor; that layout must
 * carry the same two text view ids that getView looks up.
 */
package com.AlreZa.Data.Adapters;

import android.content.Context;

import com.AlreZa.Data.SiteListItem;
import com.AlreZa.R;

import java.util.List;

/**
 * Lists sites as SiteListItemAdapter does, on rows that also show the reorder grab handle.
 */
public class SiteListReorderItemAdapter extends SiteListItemAdapter {
	public SiteListReorderItemAdapter (Context context, List<SiteListItem> items) {
		super(context, items, R.layout.site_list_reorder_item);
	}
}
