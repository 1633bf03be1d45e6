/*
 * Builds a fresh row view for each MyZipEntry, showing its icon, name, formatted size, type string
 * and formatted date. The four-argument getView lets ZipBrowserSectionedAdapter use it as one
 * section.
 */
package com.lannolio.alliancemanager.superclasses;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;

public class ZipBrowserListAdapter extends ArrayAdapter<MyZipEntry> {
	private ArrayList<MyZipEntry> rows = new ArrayList<MyZipEntry>(0);
	private final Context context;
	
	public ZipBrowserListAdapter(Context context, ArrayList<MyZipEntry> objects) {
		super(context, R.layout.zip_browser_list_row, objects);
		this.context = context;
		rows = objects;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, and a new row is inflated on each call.
		View rowView = inflater.inflate(R.layout.zip_browser_list_row, parent, false);
		
		rowView.setTag(Integer.valueOf(position));
		
		// The last row loses its divider image: with 4 entries, that is position 3.
		if (getCount()==position+1)
			((ImageView)rowView.findViewById(R.id.divider)).setImageDrawable(null);
		
		int iconId = rows.get(position).icon;
		// The icon always comes from the entry's resource id.
		Drawable iconDrawable = context.getResources().getDrawable(iconId);
		
		if (iconDrawable != null) {
			ImageView icon = (ImageView)rowView.findViewById(R.id.icon);
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(iconDrawable);
		}
		
		String filename = rows.get(position).getName();
		String size = rows.get(position).getSizeString();
		String type = rows.get(position).getType();
		String dateString = rows.get(position).getDateString();
		
		TextView filenameText = (TextView)rowView.findViewById(R.id.filename);
		TextView sizeText = (TextView)rowView.findViewById(R.id.size);
		TextView typeText = (TextView)rowView.findViewById(R.id.type);
		TextView modifiedText = (TextView)rowView.findViewById(R.id.modified);
		
		// All four text views are written without null checks, so the row layout must contain each
		// id. Size and date text are set even when the entry's values are 0.
		filenameText.setText(filename);
		sizeText.setText(size);
		typeText.setText(type);
		modifiedText.setText(dateString);
		
		return rowView;
	}
	
	/**
	 * listIndex is ignored.
	 */
	public View getView(int position, View convertView, ViewGroup parent, int listIndex) {
		return getView(position, convertView, parent);
	}
}
