/*
 * Feeds the app grid from a list it is given, showing at most the first ten entries, each as an
 * icon and label cell sized as a square of the column width. Cells are inflated once and then
 * reused through a tag that holds their views.
 */
package com.galvinia.RunStsR;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.galvinia.RunStsR.model.AppInfo;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int itemWidth;
	private List items;

	public AppListAdapter(Context context, int columnWidth, List items) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemWidth = columnWidth;
		this.items = items;
	}

	@Override
	public int getCount() {

		if (items == null) {
			return 0;
		}

		int size = items.size();
		// Longer lists are cut off: 14 apps show only the first 10, while a null list shows none.
		if (size > 10)
			size = 10;

		return size;
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AppViewHolder holder;

		// A recycled view without a holder tag is inflated anew rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.browse_app_item, null);
			// Both width and height use the column width, so each cell is square.
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth,
					itemWidth));
			holder = new AppViewHolder(this, convertView);
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();
		}

		AppInfo appInfo = (AppInfo) getItem(position);
		holder.icon.setImageDrawable(appInfo.getIcon());
		holder.label.setText(appInfo.getLabel());

		return convertView;
	}
}
