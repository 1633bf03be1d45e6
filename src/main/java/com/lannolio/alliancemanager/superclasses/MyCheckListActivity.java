/*
 * Multi-choice list screen built on the radio-list activity, using check-box rows and adding menu
 * items that tick or clear every row. Rows go either into the inherited sectioned adapter through
 * addSection or straight into the list through setItems.
 */
package com.lannolio.alliancemanager.superclasses;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;

public class MyCheckListActivity extends MyRadioListActivity {
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the layouts set by both superclass onCreate calls, so the divider and filter
        // settings are applied again to the list in this layout.
        setContentView(R.layout.my_check_list);
        getListView().setDivider(null);
        
        getListView().setTextFilterEnabled(true);
        
    }
   
    public void addSection(String caption, ArrayList<MyListRow> rows) {
    	adapter.addSection(caption, new MyCheckListAdapter(getBaseContext(), rows));
    }
    
    public void setItems(ArrayList<MyListRow> rows) {
    	setListAdapter(new MyCheckListAdapter(this, rows));
    }
    
  
    
    public long[] getCheckedIds() {
    	// Ids come from the adapter's getItemId, and both the sectioned adapter and ArrayAdapter
    	// return the position there.
    	return getListView().getCheckItemIds();
    }
    
    public void checkAll() {
    	// Needs a list adapter already set; the count covers every row it reports, including the
    	// header rows of a sectioned adapter.
    	int counttodo = getListAdapter().getCount();
    	for(int i = 0; i < counttodo; i++) {
    		getListView().setItemChecked(i, true);
    	}
    }
    public void uncheckAll() {
    	int counttodo = getListAdapter().getCount();
    	for(int i = 0; i < counttodo; i++) {
    		getListView().setItemChecked(i, false);
    	}
    }
    

    /** called when the user first presses the MENU */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_check_list_menu, menu);
        return (super.onCreateOptionsMenu(menu));
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menuselectall:
            	checkAll();
            break;
            case R.id.menudeselectall:
            	uncheckAll();
            break;            
        }
        
        return(super.onOptionsItemSelected(item));
    }  
}
