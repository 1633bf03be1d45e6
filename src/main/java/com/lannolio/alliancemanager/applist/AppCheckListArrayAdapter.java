/*
 * Adapter for one list of app file paths. The constructor wraps each path in an AppInfo, sorts
 * these by display name, and writes the sorted files back into the given array, so that item
 * positions and appInfos stay aligned. Both getView methods build a checklist row from the AppInfo
 * at the same position.
 */
package com.lannolio.alliancemanager.applist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AppCheckListArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	private final ArrayList<AppInfo> appInfos;

	public AppCheckListArrayAdapter(Context context, String[] values) {
		super(context, R.layout.my_check_list_row, values);
		this.appInfos = new ArrayList<AppInfo>(0);
		this.context = context;
		this.values = values;
		for (int i = 0; i < values.length; i++)
			appInfos.add(new AppInfo(context, values[i]));
		try {
			// Names are compared after lower-casing with Locale.US, so case is ignored, and a null
			// AppInfo or name compares equal to anything. Any exception from sorting is swallowed,
			// and the loop below copies back whatever order appInfos then holds.
			Collections.sort(appInfos, new Comparator<AppInfo>() {
				public int compare(AppInfo file1, AppInfo file2) {
					return (file1 == null || file1.name == null
							|| file2 == null || file2.name == null ? 0 : file1.name
							.toLowerCase(Locale.US)
							.compareTo(file2.name.toLowerCase(Locale.US)));
				}
			});
		} catch (Exception ignored) {
		}
		// Rewrites the caller's array in place. For example, if p1 is named Zed and p2 is named
		// alpha, they sort as alpha then Zed, so values[0] gets the alpha entry's file.
		for (int i = 0; i < values.length; i++)
			values[i] = appInfos.get(i).file;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.my_check_list_row, parent,
				false);
		rowView.setTag(position);
		// The last row of this adapter has its divider image cleared.
		if (this.getCount() == position + 1)
			((ImageView) rowView.findViewById(R.id.divider))
					.setImageDrawable(null);
		CheckBox checkbox = (CheckBox) rowView
				.findViewById(android.R.id.checkbox);

		// The parent must be a ListView; the checkbox mirrors the list's checked state for this
		// position rather than any state kept here.
		ListView listView = (ListView) parent;
		checkbox.setChecked(listView.isItemChecked(position));

		ImageView image = (ImageView) rowView.findViewById(android.R.id.icon1);
		image.setVisibility(View.VISIBLE);

		image.setImageDrawable(appInfos.get(position).icon);

		TextView app_title = (TextView) rowView.findViewById(android.R.id.text1);
		app_title.setVisibility(View.VISIBLE);
		app_title.setText(appInfos.get(position).name);
		TextView app_filename = (TextView) rowView
				.findViewById(android.R.id.text2);
		app_filename.setVisibility(View.VISIBLE);
		app_filename.setText(appInfos.get(position).fileName);
		return rowView;
	}

	/**
	 * Used when a row's place in the containing ListView differs from its index in this adapter.
	 * position picks the data and decides the last-row divider, while listIndex sets the tag and
	 * the check state.
	 */
	public View getView(int position, View convertView, ViewGroup parent,
			int listIndex) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.my_check_list_row, parent,
				false);
		rowView.setTag(listIndex);
		if (this.getCount() == position + 1)
			((ImageView) rowView.findViewById(R.id.divider))
					.setImageDrawable(null);
		CheckBox checkbox = (CheckBox) rowView
				.findViewById(android.R.id.checkbox);
		ListView listView = (ListView) parent;
		checkbox.setChecked(listView.isItemChecked(listIndex));

		ImageView image = (ImageView) rowView.findViewById(android.R.id.icon1);
		image.setVisibility(View.VISIBLE);

		image.setImageDrawable(appInfos.get(position).icon);

		TextView app_title = (TextView) rowView.findViewById(android.R.id.text1);
		app_title.setVisibility(View.VISIBLE);
		app_title.setText(appInfos.get(position).name);
		TextView app_filename = (TextView) rowView
				.findViewById(android.R.id.text2);
		app_filename.setVisibility(View.VISIBLE);
		app_filename.setText(appInfos.get(position).fileName);
		return rowView;
	}
}
