/*
 * List activity that hosts a sectioned adapter with caption headers, and offers helpers to add
 * sections, set a flat row list, hook item clicks and look up resources. The adapter field is
 * public and shared with subclasses. addSection only fills it, so sections show once it is set as
 * the list adapter.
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
import android.widget.TextView;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;

public class MyListActivity extends ListActivity {
	private Context c;
	public MySectionedAdapter adapter = new MySectionedAdapter() {
        @Override
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            View result = convertView;

            // The sectioned adapter gives headers their own view type, so a recycled view passed
            // here is a header and only its caption needs setting.
            if (convertView == null) {
                result = getLayoutInflater().inflate(R.layout.my_list_header, null);
            }

            ((TextView)result.findViewById(R.id.section_text)).setText(caption);
            return result;
        }
    };

	public void replaceAdapter() {
		// Replaces the adapter with an empty one that uses the blue header layout. Sections added
		// before are dropped, and the list keeps the old adapter until one is set again.
		adapter = new MySectionedAdapter() {
	        @Override
	        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
	            View result = convertView;

	            if (convertView == null) {
	                result = getLayoutInflater().inflate(R.layout.my_list_header_blue, null);
	               
	            }
	             ((TextView)result.findViewById(R.id.section_text)).setText(caption);
	            return result;
	        }
	    };
	}

	public void reloadAdapter() {
		// Empty like the starting adapter, but it inflates a new header on every call instead of
		// reusing convertView.
		adapter = new MySectionedAdapter() {
	        @Override
	        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
	            View result = getLayoutInflater().inflate(R.layout.my_list_header, null);
	             TextView tv = (TextView)result.findViewById(R.id.section_text);
	             tv.setText(caption);
	            return result;
	        }
	    };
	}

	   
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c = getApplicationContext();
        setContentView(R.layout.my_list);
        getListView().setTextFilterEnabled(true);
        getListView().setDivider(null);
    }
   
    public void onClick(AdapterView.OnItemClickListener listener) {
		getListView().setOnItemClickListener(listener);
	}

	public void addSection(String caption, ArrayList<MyListRow> rows) {
    	adapter.addSection(caption, new MyListAdapter(getBaseContext(), rows));
    }
    
    public void setItems(ArrayList<MyListRow> rows) {
    	setListAdapter(new MyListAdapter(this, rows));
    }
    
    public Drawable getI(int icon)  {
		return getResources().getDrawable(icon);
	}
	public String getS(int string)  {
		return getResources().getString(string);
	}
    
    protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the same cancelable, indeterminate progress dialog, and
		// ProgressDialog.show also displays it at once.
		return ProgressDialog.show(this, "", 
				"Loading...", true, true);
	}

}
