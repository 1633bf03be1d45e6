/*
 * Builds a checklist screen of seven fixed system-data categories and adds backup and download
 * action-bar menus. Each row gets an icon and a label, the same null, null, 0 and "data"
 * arguments, and all of them are handed to the superclass in one setItems call.
 */
package com.lannolio.alliancemanager.general;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.superclasses.MyCheckListActivity;
import com.lannolio.alliancemanager.superclasses.MyListRow;

import java.util.ArrayList;

public class BackupSystemData extends MyCheckListActivity {
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.backu_restore_system_data);
		setContentView(R.layout.my_check_list);
		getListView().setDivider(null);
		getListView().setTextFilterEnabled(true);
		// The initial capacity of 0 only sizes the list; it grows as the seven rows are added.
		ArrayList<MyListRow> items = new ArrayList<MyListRow>(0);
		items.add(new MyListRow(getResources().getDrawable(R.drawable.apn), "WiFi Access Points", null, null, 0, "data"));
		items.add(new MyListRow(getResources().getDrawable(R.drawable.modem), "Custom Mobile Apns", null, null, 0, "data"));
		items.add(new MyListRow(getResources().getDrawable(R.drawable.apps), "Google Account", null, null, 0, "data"));
		items.add(new MyListRow(getResources().getDrawable(R.drawable.swype), "Contacts", null, null, 0, "data"));
		items.add(new MyListRow(getResources().getDrawable(R.drawable.wallpapers), "Calendar", null, null, 0, "data"));
		items.add(new MyListRow(getResources().getDrawable(R.drawable.fonts), "SMS/MMS", null, null, 0, "data"));
		items.add(new MyListRow(getResources().getDrawable(R.drawable.thirdparty), "CallLogs", null, null, 0, "data"));
		setItems(items);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Both menu resources are inflated into the same menu, so their items appear together
		// before the superclass adds its own.
		menuInflater.inflate(R.menu.ab_backup, menu);
		menuInflater.inflate(R.menu.ab_downloads, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
