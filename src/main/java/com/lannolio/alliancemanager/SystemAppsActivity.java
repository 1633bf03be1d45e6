/*
 * Shows system apps on two action bar tabs, Installed and Uninstalled, each attaching its own
 * fragment through MyTabsListener under the tags "installed" and "uninstalled". The selected tab
 * index is saved under "tab" and reselected after recreation, and a PingTask is started on each
 * creation.
 */
package com.lannolio.alliancemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import com.lannolio.alliancemanager.fragments.InstallSystemAppsFragment;
import com.lannolio.alliancemanager.fragments.UninstallSystemAppsFragment;
import com.lannolio.alliancemanager.superclasses.MyTabsListener;
import com.lannolio.alliancemanager.tools.PingTask;

public class SystemAppsActivity extends Activity {

	
	 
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
        tab.setTabListener(new MyTabsListener<UninstallSystemAppsFragment>(SystemAppsActivity.this, "installed", UninstallSystemAppsFragment.class));
        actionbar.addTab(tab);
         
        tab = actionbar.newTab().setText("Uninstalled");
        tab.setTabListener(new MyTabsListener<InstallSystemAppsFragment>(SystemAppsActivity.this, "uninstalled", InstallSystemAppsFragment.class));
        actionbar.addTab(tab);
        
        // Runs after both tabs are added, since the index selects among them; a missing key falls
        // back to the first tab.
        if(savedInstanceState != null)
        	actionbar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
      
        new PingTask().execute(SystemAppsActivity.this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	}
}
