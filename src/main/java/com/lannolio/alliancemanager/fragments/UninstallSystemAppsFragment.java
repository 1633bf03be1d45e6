/*
 * Shows the device's system apps as a checklist and, once the user confirms, copies each checked
 * app's files to a backup folder and then deletes them, using root shell commands. The main button
 * opens a yes/no dialog, and "Yes" starts UninstallSysytemAppsTask with the checked apps. The task
 * writes its progress into a ProgressDialog, picks a toast from its result, and then rebuilds the
 * list through refreshList, which onCreate and the refresh button also use.
 */
package com.lannolio.alliancemanager.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.applist.AppCheckListFragment;
import com.lannolio.alliancemanager.applist.AppInfo;
import com.lannolio.alliancemanager.tools.MyUtils;

import java.io.File;
import java.util.ArrayList;

public class UninstallSystemAppsFragment extends AppCheckListFragment implements View.OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshList();
	}
	
	public void setupButtons() {
		mainButton.setOnClickListener(this);
		mainButton.setVisibility(View.VISIBLE);
		mainButton.setText(R.string.menu_uninstall_selected);
		refreshButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View button) {
		// Buttons are matched by identity against the superclass fields, so any other view passed
		// in is ignored.
		if (button == mainButton) {
			uninstallAppsMain();
		} else if (button == refreshButton) {
			refreshList();
		}
	}
	
	private void refreshList(){
		createSections(new TaskParams(AppInfo.getSystemApps(getActivity().getBaseContext()), getResources().getString(R.string.sysytem_apps)));
	}
	
	private void uninstallAppsMain(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The count comes from getCheckedIds, while the task itself receives getCheckedApps.
		builder.setMessage("Are you sure you want to uninstall these " + getCheckedIds().length + " system apps?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
						new UninstallSysytemAppsTask().execute(getCheckedApps());
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	class UninstallSysytemAppsTask extends AsyncTask<AppInfo[], String, Boolean>{
		/**
		 * The field initializer runs when the task is constructed, so the dialog is already
		 * showing before execute is called.
		 */
		ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "", true);
		@Override
		protected Boolean doInBackground(AppInfo[]... params) {
			if (params.length < 1) {
				return null;
			}
			
			publishProgress("Starting...");
			
			if (MyUtils.remount("/system", "RW")) {
				File bPath = new File(AppInfo.SYSTEM_BACKUP_PATH);
				bPath.mkdirs();
				bPath.mkdir();
				
				// The RW remount is called a second time, and that result decides whether any
				// files are touched.
				boolean remount = MyUtils.remount("/system", "RW");
				
				boolean hasPreload = false;
				ArrayList<String> mounts = MyUtils.suLines("/system/bin/mount");
				for (String s : mounts){
					if (s.contains("/preload")) {
						hasPreload = true;
						// If the mount listing has several /preload lines, the last /preload
						// remount result overwrites the /system one and alone gates the loop.
						remount = MyUtils.remount("/preload", "RW");
					}
				}
				
				if (remount) {		
					for (AppInfo apk:params[0]) {
						publishProgress("Uninstalling" + apk.name + "...");
						Log.i("UninstallSystemApps","Uninstalling" + apk.file + "...");
						// Replacing ".apk" with ".*" makes a shell glob, so /system/app/Foo.apk
						// becomes /system/app/Foo.*, which matches Foo.apk and any sibling file
						// that shares the base name. The && runs rm only if cp succeeded.
						String cmd = MyUtils.BB + " cp -f " + apk.file.replace(".apk", ".*") + " " + bPath.getAbsolutePath() + "/" + " && " + MyUtils.BB + " rm " + apk.file.replace(".apk", ".*");
						MyUtils.su(cmd);
					}			
					MyUtils.remount("/system", "RO");
					if (hasPreload) {
						MyUtils.remount("/preload", "RO");
					}
					// Success means the remount passed; the exit status of each per-app command is
					// not checked.
					return true;
				}
				MyUtils.remount("/system", "RO");
			}
			return false;
		}
		
		@Override
		 protected void onProgressUpdate(String... progress) {
			if (progress.length >= 1) {
				dialog.setMessage(progress[0]);
			}
		}
		
		@Override
		 protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			Toast.makeText(getActivity(), (result)?"Success!":"Failed!", (result)?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
			// Rebuilding the list makes the removed apps drop out of the checklist.
			refreshList();
		}
	}
}
