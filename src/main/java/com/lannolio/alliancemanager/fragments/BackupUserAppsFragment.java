/*
 * Lists the device's user-installed apps in a checkable list and acts on the checked ones, either
 * copying their APK files with root or opening the system uninstall screen for each. Both actions
 * first ask for confirmation in a dialog. Loading and backup run in AsyncTasks whose results come
 * back on the UI thread. Uninstalls are tracked in a shared queue that onActivityResult drains,
 * and the list reloads once the queue is empty.
 */
package com.lannolio.alliancemanager.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

public class BackupUserAppsFragment extends AppCheckListFragment implements View.OnClickListener {

	/**
	 * Apps whose uninstall screens have been started and have not yet reported back; index i holds
	 * the app launched with request code i+1.
	 */
	private ArrayList<AppInfo> appsQueue = new ArrayList<AppInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading starts at creation, and LoadUserAppsTask.onPostExecute turns the result into
		// sections.
		refreshList();
	}

	@Override
	public void setupButtons() {
		mainButton.setOnClickListener(this);
		mainButton.setVisibility(View.VISIBLE);
		mainButton.setText(R.string.menu_backup_selected);
		secondaryButton.setOnClickListener(this);
		secondaryButton.setVisibility(View.VISIBLE);
		secondaryButton.setText(R.string.menu_uninstall_selected);
		refreshButton.setOnClickListener(this);			
	}

	@Override
	public void onClick(View button) {
		if (button == mainButton) {
			backupAppsMain();
		} else if (button == secondaryButton) {
			uninstallAppsMain();
		} else if (button == refreshButton) {
			refreshList();
		}
	}

	private void refreshList() {
		// The context and the section title are passed as untyped arguments, and LoadUserAppsTask
		// casts them back in that order.
		new LoadUserAppsTask().execute(getActivity().getBaseContext(), getResources().getString(R.string.user_apps));
	}

	private void backupAppsMain() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The count shown is read when the dialog opens, but the apps handed to the task are read
		// only when Yes is pressed.
		builder.setMessage("Are you sure you want to backup these "+getCheckedIds().length+" apps?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new BackupUserAppsTask().execute(getCheckedApps());
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes are 1-based, so requestCode - 1 is the list index, and a code larger than
		// the queue is ignored. For example, with three checked apps, codes 1, 2 and 3 are used,
		// and a result for code 2 reads index 1.
		if (requestCode <= appsQueue.size()) {
			final AppInfo app = appsQueue.get(requestCode - 1);
			appsQueue.remove(requestCode - 1);
			if (isAppInstalled(app.id)) {
				Log.d("ActivityResult", app.name + " was not uninstalled!");
			} else {
				Log.d("ActivityResult", app.name + " was uninstalled!");
			}
			// The list is reloaded only after the last queued uninstall reports back.
			if (appsQueue.size() == 0) {
				refreshList();
				return;
			}
		}
	}

	private void uninstallApps() {
		// A new queue replaces the old one, so each confirmation starts numbering again from 1.
		appsQueue = new ArrayList<AppInfo>();
		for (final AppInfo app : getCheckedApps()) {
			appsQueue.add(app);
			final Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setData(Uri.parse("package:" + app.id));
			// Every uninstall screen is launched in this loop. The request code is the queue size
			// just after adding, which is this app's 1-based position.
			startActivityForResult(intent, appsQueue.size());
		}
	}

	private void uninstallAppsMain() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Are you sure you want to uninstall these "+getCheckedIds().length+" apps?").setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				uninstallApps();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	class BackupUserAppsTask extends AsyncTask<AppInfo[], String, Boolean> {
		/**
		 * Created in the field initializer, so the progress dialog appears as soon as the task
		 * object is built, before execute is called.
		 */
		ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "", true);

		@Override
		protected Boolean doInBackground(AppInfo[]... params) {
			if (params.length >= 1) {
				publishProgress("Starting...");
				new File(AppInfo.USER_BACKUP_PATH).mkdirs();
				for (final AppInfo apk : params[0]) {
					// Apps with a null id are skipped, since the id names the backup file.
					if (apk.id != null) {
						publishProgress("Backing Up "+apk.name+"...");
						// Copies the APK through a root shell and names the copy after the package
						// id, so com.example.app becomes com.example.app.apk under
						// USER_BACKUP_PATH.
						MyUtils.su("/system/bin/cat " + apk.file + " > " + AppInfo.USER_BACKUP_PATH + apk.id + ".apk");
					}
				}
				return true;
			} else {
				return false;
			}

		}

		protected void onProgressUpdate(String... progress) {
			if (progress.length >= 1) {
				dialog.setMessage(progress[0]);
			}
		}

		protected void onPostExecute(Boolean result) {
			try {
				dialog.dismiss();
				// A failure is shown briefly and a success for longer.
				Toast.makeText(getActivity(), result ? "Success!" : "Failed!",
						result ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
			// Runs even when the dismiss or the toast threw, because the empty catch swallows the
			// error, so the checks are always cleared.
			uncheckAll();
		}

	}
	

	class LoadUserAppsTask extends AsyncTask<Object, Void, TaskParams> {

		protected TaskParams doInBackground(Object... in) {
			// in[0] must be a Context and in[1] a String; any other types fail the casts.
			String[] apps = AppInfo.getUserApps((Context) in[0]);
			return new TaskParams(apps, (String) in[1]);
	    }

		protected void onPostExecute(TaskParams result) {
			createSections(result);
	    }

	}

}
