/*
 * Merges several row adapters into one list in which each section is a caption header followed by
 * that section's rows. Every lookup walks the sections in order, taking one slot for the header
 * plus the section's count, until the position falls inside a section. Subclasses supply
 * getHeaderView, and getNew builds one from an activity's header layout.
 */
package com.lannolio.alliancemanager.superclasses;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;

public abstract class MySectionedAdapter extends BaseAdapter {
	/**
	 * Headers use type 0; each section's row types are shifted past it and past the types of
	 * earlier sections.
	 */
	private static int TYPE_SECTION_HEADER = 0;

	public static MySectionedAdapter getNew(final Activity context) {
		return new MySectionedAdapter() {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				View result = convertView;
				// With a null activity and no recycled view, result stays null and is returned as
				// is.
				if (convertView == null && context != null) {
					result = context.getLayoutInflater().inflate(R.layout.my_list_header, null);
				}
				if(result != null) { ((TextView)result.findViewById(R.id.section_text)).setText(caption); }
				return result;
			}
		};
	}

	private ArrayList<MySection> sections = new ArrayList<MySection>();

	public void addSection(String caption, MyListAdapter adapter) {
		sections.add(new MySection(caption, adapter));
	}
	/**
	 * Forwards the notice to every section's adapter, then to this adapter's own observers.
	 */
	public void notifyDataSetChanged() {
		for(MySection each : sections) {
			each.adapter.notifyDataSetChanged();
		}
		super.notifyDataSetChanged();
	}
	/**
	 * Does not notify observers.
	 */
	public void clear() {
		sections.clear();
	}

	/**
	 * Example with sections of 2 and 3 rows: position 3 returns the second section object (its
	 * header), position 4 returns that section's item 0, and a position past the end gives null.
	 */
	public Object getItem(int position) {
		for (MySection section : this.sections) {
			if (position == 0)
				return section;
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return section.adapter.getItem(position - 1);
			position -= size;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		for (MySection section : this.sections)
			total += section.adapter.getCount() + 1;
		// Example: sections of 2 and 3 rows give 3 + 4 = 7.
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (MySection section : this.sections)
			total += section.adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (MySection section : this.sections) {
			if (position == 0)
				return TYPE_SECTION_HEADER;
			int size = section.adapter.getCount() + 1;
			// Example: with two single-type sections of 2 and 3 rows, position 4 maps to 2 + 0 =
			// 2; a position past the end gives -1.
			if (position < size)
				return typeOffset + section.adapter.getItemViewType(position - 1);

			position -= size;
			typeOffset += section.adapter.getViewTypeCount();
		}

		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each row, which turns headers off
		// for clicks and selection.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		int listnum = position;
		for (MySection section : this.sections) {
			if (position == 0)
				return getHeaderView(section.caption, sectionnum, convertView, parent);
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return section.adapter.getView(position - 1, convertView, parent, listnum);
			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are absolute positions, with headers included.
		return position;
	}

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	class MySection {
		String caption;
		MyListAdapter adapter;

		MySection(String c, MyListAdapter a) {
			caption = c;
			adapter = a;
		}
	}
}
