/*
 * Base list screen for browsing zip archive entries. It keeps a sectioned adapter of MyZipEntry
 * sections with inflated caption headers and offers listener, resource and loading-dialog helpers.
 * addSection fills that adapter, while setItems puts one unsectioned ZipBrowserListAdapter
 * directly on the list. Nothing in this class attaches the sectioned adapter to the list view.
 */
package com.lannolio.alliancemanager.superclasses;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;

public class ZipBrowserListActivity extends ListActivity {
	private Context context;
	/**
	 * Headers have their own view type in the sectioned adapter, so a non-null convertView here is
	 * a header view and is reused.
	 */
	public ZipBrowserSectionedAdapter adapter = new ZipBrowserSectionedAdapter() {
		@Override
		protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
			View result = convertView;
			if (convertView == null) {
				result = getLayoutInflater().inflate(R.layout.my_list_header, null);
			}
			((TextView)result.findViewById(R.id.section_text)).setText(caption);
			return result;
		} };
	
	/**
	 * Replaces the adapter with an empty one that uses blue headers; earlier sections are lost and
	 * must be added again.
	 */
	public void replaceAdapter() {
		adapter = new ZipBrowserSectionedAdapter() {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				View result = convertView;
				if (convertView == null) {
					result = getLayoutInflater().inflate(R.layout.my_list_header_blue, null);
				}
				((TextView)result.findViewById(R.id.section_text)).setText(caption);
				return result;
			} };
	}
	
	/**
	 * This also starts empty, but it inflates a new header view on every call.
	 */
	public void reloadAdapter() {
		adapter = new ZipBrowserSectionedAdapter() {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				View result = getLayoutInflater().inflate(R.layout.my_list_header, null);
				TextView tv = (TextView)result.findViewById(R.id.section_text);
				tv.setText(caption);
				return result;
			} };
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.zip_list);
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		// List dividers are turned off because each row draws its own divider image.
		lv.setDivider(null);
	}
	
	public void onClick(AdapterView.OnItemClickListener callBack) {
		getListView().setOnItemClickListener(callBack);
	}
	
	public void onLongClick(AdapterView.OnItemLongClickListener callBack) {
		getListView().setOnItemLongClickListener(callBack);
	}
	
	public void addSection(String title, ArrayList<MyZipEntry> items) {
		adapter.addSection(title, new ZipBrowserListAdapter(getBaseContext(), items));
	}
	
	public void setItems(ArrayList<MyZipEntry> items) {
		setListAdapter(new ZipBrowserListAdapter(this, items));
	}
	
	public Drawable getI(int id) {
		return getResources().getDrawable(id);
	}
	
    public String getS(int id) {
		return getResources().getString(id);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Every id yields the same indeterminate, cancelable progress dialog.
        return ProgressDialog.show(this, "", "Loading...", true, true);
    }
}
