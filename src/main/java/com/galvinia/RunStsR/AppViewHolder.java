/*
 * Caches the icon and label views of one grid cell, so the adapter looks them up only when a cell
 * is first inflated.
 */
package com.galvinia.RunStsR;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class AppViewHolder {
	final AppListAdapter adapter;
	ImageView icon;
	TextView label;

	public AppViewHolder(AppListAdapter adapter, View convertView) {
		this.adapter = adapter;
		this.icon = convertView.findViewById(R.id.imgApp);
		this.label = convertView.findViewById(R.id.label);

	}
}
