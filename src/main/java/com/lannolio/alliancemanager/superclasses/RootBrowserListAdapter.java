/*
 * Builds one row view per browser entry, filling the icon, name, size, type, date and
 * read/write/execute marks from the MyBrowserListRow at that position. The four-argument getView
 * lets RootBrowserSectionedAdapter use it as one section.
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
import com.lannolio.alliancemanager.tools.MyUtils;

import java.util.ArrayList;

public class RootBrowserListAdapter extends ArrayAdapter<MyBrowserListRow> {
	private ArrayList<MyBrowserListRow> rows = new ArrayList<MyBrowserListRow>(0);
	private final Context context;
	
	public RootBrowserListAdapter(Context context, ArrayList<MyBrowserListRow> objects) {
		super(context, R.layout.root_browser_list_row, objects);
		this.context = context;
		// getView reads rows by position while getCount comes from the superclass, so both must
		// describe the same list.
		rows = objects;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so nothing carries over
		// from a recycled row.
		View rowView = inflater.inflate(R.layout.root_browser_list_row, parent, false);
		
		// The tag holds the position within this adapter, not within an enclosing sectioned list.
		rowView.setTag(Integer.valueOf(position));
		
		// With 3 rows, position 2 loses its bottom divider image.
		if (getCount()==position+1)
			((ImageView)rowView.findViewById(R.id.divider)).setImageDrawable(null);
		
		int iconId = rows.get(position).icon;
		Drawable iconDrawable = rows.get(position).drawable;
		
		// A drawable set on the row wins; otherwise the icon is loaded from its resource id.
		if (iconDrawable == null)
			iconDrawable = context.getResources().getDrawable(iconId);
		
		if (iconDrawable != null) {
			ImageView icon = (ImageView)rowView.findViewById(R.id.icon);
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(iconDrawable);
		}
		
		String filename = rows.get(position).filename;
		long size = rows.get(position).size;
		String type = rows.get(position).type;
		String dateString = rows.get(position).dateString;
		
		TextView filenameText = (TextView)rowView.findViewById(R.id.filename);
		TextView sizeText = (TextView)rowView.findViewById(R.id.size);
		TextView typeText = (TextView)rowView.findViewById(R.id.type);
		TextView modifiedText = (TextView)rowView.findViewById(R.id.modified);
		
		if (filename != null && filenameText != null) {
			filenameText.setText(filename);
		}
		
		// A size of 0 or less leaves the layout's default text.
		if (size > 0 && sizeText != null) {
			sizeText.setText(MyUtils.formatBytes(size));
		}
		
		if (type != null && typeText != null) {
			typeText.setText(type);
		}
		
		if (dateString != null && modifiedText != null) {
			modifiedText.setText(dateString);
		}
		
		// Marks are set only for true flags; a false flag leaves what the layout shows.
		if (rows.get(position).canRead)
			((ImageView)rowView.findViewById(R.id.can_read)).setImageResource(R.drawable.can_read);
		if (rows.get(position).canWrite)
			((ImageView)rowView.findViewById(R.id.can_write)).setImageResource(R.drawable.can_write);
		if (rows.get(position).canExecute)
			((ImageView)rowView.findViewById(R.id.can_execute)).setImageResource(R.drawable.can_execute);
		
		return rowView;
	}
	
	/**
	 * listIndex, the flat position in the sectioned list, is not used.
	 */
	public View getView(int position, View convertView, ViewGroup parent, int listIndex) {
		return getView(position, convertView, parent);
	}
}
