/*
 * Single-choice list screen on top of MyListActivity that fills rows through the radio-button
 * adapter and reports the checked row's position.
 */
package com.lannolio.alliancemanager.superclasses;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;

public class MyRadioListActivity extends MyListActivity {
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the layout that MyListActivity.onCreate set, so the list settings are applied
        // again here.
        setContentView(R.layout.my_radio_list);
        getListView().setDivider(null);
        
        getListView().setTextFilterEnabled(true);
        
    }
    
    public void onListItemClick(ListView l, View v, int position, long id) {
    	  super.onListItemClick(l, v, position, id);
    	  getListView().setItemChecked(position, getListView().isItemChecked(position));
    	}
   
    public void addSection(String caption, ArrayList<MyListRow> rows) {
    	adapter.addSection(caption, new MyRadioListAdapter(getBaseContext(), rows));
    }
    
    public void setItems(ArrayList<MyListRow> rows) {
    	setListAdapter(new MyRadioListAdapter(this, rows));
    }
    
    public int getChecked() {
		// Returns ListView.INVALID_POSITION when nothing is checked or the list is not in
		// single-choice mode; with sections, the position also counts header rows.
		return getListView().getCheckedItemPosition();    	
    }
    

}
