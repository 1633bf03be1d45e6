/*
 * Flattens captioned sections into one list for a ListView, where each section gives a header row
 * followed by the rows of its own adapter. The position-based methods walk the sections in order
 * and subtract each section's size (its count plus one for the header) until the position falls
 * inside one. They then forward to that section's adapter with the header removed. Subclasses
 * supply the header views.
 */
package com.lannolio.alliancemanager.applist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class AppCheckListSectionedAdapter extends BaseAdapter {
	
	class MySection {
		String caption;
		AppCheckListArrayAdapter adapter;
		
		MySection(String caption, AppCheckListArrayAdapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}
	}
	
	private static int TYPE_SECTION_HEADER = 0;
	private ArrayList<MySection> sections = new ArrayList<MySection>();
	
	public void addSection(String caption, AppCheckListArrayAdapter adapter) {
		sections.add(new MySection(caption,adapter));
	}
	
	/**
	 * Forwards to each section's adapter, then to the observers of this adapter itself.
	 */
	public void notifyDataSetChanged() {
		for (MySection section : sections) {
			section.adapter.notifyDataSetChanged();
		}
		super.notifyDataSetChanged();
	}
	
	public void clear() {
		sections.clear();
	}
	
	public Object getItem(int position) {
		for (MySection section : sections) {
			// Example: sections of 2 and 3 rows put headers at 0 and 3; position 4 passes the
			// first section (size 3), becomes 1 in the second and maps to its row 0.
			if (position == 0) { return section; }
			int size = section.adapter.getCount() + 1;
			if (position < size) { return section.adapter.getItem(position - 1); }
			position -= size;
		}
		return null;
	}
	
	public int getCount() {
		int total = 0;
		for (MySection section : sections) {
			if (section != null && section.adapter != null)
				total += section.adapter.getCount() + 1; 
		}
		return total;
	}
	
	@Override
	public int getViewTypeCount() {
		// Type 0 is kept for headers, and each section's view types follow it in their own block.
		int total = 1;
		for (MySection section : sections) {
			total += section.adapter.getViewTypeCount();
		}
		return total;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Types are shifted past the header type and the blocks of earlier sections, so no two
		// sections ever report the same type.
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (MySection section : sections) {
			if (position == 0) { return TYPE_SECTION_HEADER; }
			int size = section.adapter.getCount() + 1;
			
			if (position < size) { return typeOffset + section.adapter.getItemViewType(position - 1); }
			
			position -= size;
			typeOffset += section.adapter.getViewTypeCount();
		}
		return -1;
	}
	
	@Override
	public boolean areAllItemsEnabled() { return false; }
	
	@Override
	public boolean isEnabled(int position) { return (getItemViewType(position) != TYPE_SECTION_HEADER); }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		int listIndex = position;
		for (MySection section : sections) {
			if (position == 0) { return getHeaderView(section.caption, sectionIndex, convertView, parent); }
			int size = section.adapter.getCount() + 1;
			
			// listIndex keeps the position in the whole flattened list, passed along with the
			// section-relative one.
			if (position < size) { return section.adapter.getView(position - 1, convertView, parent, listIndex); }
			
			position -= size;
			sectionIndex++;
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) { return position; }
	
	/**
	 * index is the section's zero-based order among the added sections.
	 */
	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);
}
