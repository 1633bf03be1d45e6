/*
 * Shows user apps on two action bar tabs: Installed attaches the backup fragment and Uninstalled
 * the restore fragment, through MyTabsListener under the tags "installed" and "uninstalled". The
 * selected tab index is saved under "tab" and reselected after recreation, and a PingTask is
 * started on each creation.
 */
package com.lannolio.alliancemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import com.lannolio.alliancemanager.fragments.BackupUserAppsFragment;
import com.lannolio.alliancemanager.fragments.RestoreUserAppsFragment;
import com.lannolio.alliancemanager.superclasses.MyTabsListener;
import com.lannolio.alliancemanager.tools.PingTask;

public class UserAppsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        ActionBar actionbar = getActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Clears only the show-title flag, hiding the title while the tabs remain.
        actionbar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionbar.setDisplayShowHomeEnabled(false);
         
        ActionBar.Tab tab = actionbar.newTab().setText("Installed"); 
        tab.setTabListener(new MyTabsListener<BackupUserAppsFragment>(UserAppsActivity.this, "installed", BackupUserAppsFragment.class));
        actionbar.addTab(tab);
         
        tab = actionbar.newTab().setText("Uninstalled");
        tab.setTabListener(new MyTabsListener<RestoreUserAppsFragment>(UserAppsActivity.this, "uninstalled", RestoreUserAppsFragment.class));
        actionbar.addTab(tab);
        
        // Runs after both tabs exist so the saved index has a tab to select; without the key the
        // first tab is chosen.
        if(savedInstanceState != null)
        	actionbar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
        
        new PingTask().execute(UserAppsActivity.this);
        
    }
    
   

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	}
  
}
