/*
 * Installs a batch of files passed in the "files" extra, after one confirmation. Each Bundle
 * carries a "destination" URI. On Yes, the scheme prefix is stripped and all the paths go to one
 * Installer built with a Flasher. installerReceiver, active between onResume and onPause, turns
 * Installer progress broadcasts into log lines. It keeps isInstalling set from start until
 * completion or error, which blocks Back.
 */
package com.lannolio.alliancemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lannolio.alliancemanager.installer.Flasher;
import com.lannolio.alliancemanager.installer.Installer;
import com.lannolio.alliancemanager.tools.LogFragment;

import java.util.ArrayList;

public class InstallerActivity extends Activity {
	
	ArrayList<Bundle> files;
	LogFragment log;
	private boolean isInstalling = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installer_activity);
        setTitle("ROM Customizer Installer");
        // Null when the activity is started without the extra; the Yes handler then passes an
        // empty array.
        files = getIntent().getParcelableArrayListExtra("files");
        log = (LogFragment) getFragmentManager().findFragmentById(R.id.fragment);
        promptInstallUpdates();
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing while isInstalling is set.
		if (!isInstalling) super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(installerReceiver, new IntentFilter(Installer.ACTION_PROGRESS_INSTALLER), Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(installerReceiver);
	}
	
	private BroadcastReceiver installerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status reads as 0 and matches no case, so it is ignored. Only START,
			// COMPLETE and ERROR change isInstalling.
			int status = intent.getIntExtra("status", 0);
			switch (status) {
				case Installer.STATUS_START:
					isInstalling = true;
					log.i(intent.getStringExtra("message"));
				break;
				case Installer.STATUS_COMPLETE:
					isInstalling = false;
					log.i(intent.getStringExtra("message"));
				break;
				case Installer.STATUS_MESSAGE:
					log.i(intent.getStringExtra("message"));
				break;
				case Installer.STATUS_DEBUG:
					log.d(intent.getStringExtra("message"));
				break;
				case Installer.STATUS_WARN:
					log.w(intent.getStringExtra("message"));
				break;
				case Installer.STATUS_ERROR:
					isInstalling = false;
					log.e(intent.getStringExtra("message"));
				break;
			}
		}
	};
	
	public void promptInstallUpdates() {
		final Activity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage("Are you sure that you want to install all pending files?").setTitle("Install Files?").setCancelable(true)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ArrayList<String> load = new ArrayList<String>();
					if (files != null) {
						for (Bundle b : files) {
							load.add(b.getString("destination").substring(7));
						}
					}
					// Given an empty array, toArray allocates a String array of the list's size.
					new Installer(activity, new Flasher(activity), load.toArray(new String[]{}));
					dialog.cancel();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void promptStopInstall() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage("Are you sure that you want to cancel the running install?").setTitle("Cancel Install?").setCancelable(true)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cleared before finish so the install state no longer blocks Back.
					isInstalling = false;
					finish();
					dialog.cancel();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
