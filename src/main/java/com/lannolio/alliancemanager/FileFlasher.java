/*
 * Installs a single file opened through an intent, after the user confirms. onCreate reads the
 * file from the intent's data path and writes an error to the log fragment if su is missing or the
 * file does not exist. Otherwise it asks for confirmation and starts a PingTask. Confirming hands
 * the path to an Installer built with a Flasher. installerReceiver turns that Installer's progress
 * broadcasts into log lines and into the isInstalling flag that blocks Back.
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
import com.lannolio.alliancemanager.tools.MyUtils;
import com.lannolio.alliancemanager.tools.PingTask;

import java.io.File;

public class FileFlasher extends Activity {
	
	private File inputFile;
	LogFragment log;
	private boolean isInstalling = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installer_activity);
        // With no data URI, inputFile stays null, and the checks below report that as an error.
        inputFile = getIntent().getData() == null ? null : new File(getIntent().getData().getPath());
        log = (LogFragment) getFragmentManager().findFragmentById(R.id.fragment);
	    if (!MyUtils.hasSu()) {
	    	log.e("Your phone is not rooted or root was denied! Please root your device or grant access for this app to work.");
	    } else if (inputFile == null || !inputFile.exists()) {
	    	log.e("No file given to install or file was not found!");
	    } else {
	    	setTitle(inputFile.getName());
	    	promptInstallUpdates();
	    	new PingTask().execute(this);
	    }
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored from STATUS_START until STATUS_COMPLETE or STATUS_ERROR arrives.
		if (!isInstalling) super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so progress broadcasts are only received
		// while the activity is in the foreground; senders must hold C2D_MESSAGE.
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
			if (intent != null) {
				// Only START, COMPLETE and ERROR change isInstalling. MESSAGE, DEBUG and WARN only
				// log, at different levels, and 0 or unknown codes are ignored.
				int status = intent.getIntExtra("status", 0);
				switch (status) {
					case Installer.STATUS_START:
						isInstalling = true;
						// log is checked before each use because findFragmentById returns null
						// when no fragment with that ID is found.
						if (log != null) log.i(intent.getStringExtra("message"));
					break;
					case Installer.STATUS_COMPLETE:
						isInstalling = false;
						if (log != null) log.i(intent.getStringExtra("message"));
					break;
					case Installer.STATUS_MESSAGE:
						if (log != null) log.i(intent.getStringExtra("message"));
					break;
					case Installer.STATUS_DEBUG:
						if (log != null) log.d(intent.getStringExtra("message"));
					break;
					case Installer.STATUS_WARN:
						if (log != null) log.w(intent.getStringExtra("message"));
					break;
					case Installer.STATUS_ERROR:
						isInstalling = false;
						if (log != null) log.e(intent.getStringExtra("message"));
					break;
				}
			}
		}
	};
	
	public void promptInstallUpdates() {
		// Captured as final locals so the anonymous click listeners can use them.
		final String file = inputFile.getAbsolutePath();
		final Activity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage("Are you sure that you want to install " + inputFile.getName() + "?").setTitle("Flash/Install File?").setCancelable(true)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The file goes in as a one-element array, the same form InstallerActivity
					// builds from its list.
					new Installer(activity, new Flasher(activity), new String[]{ file });
					dialog.cancel();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Declining closes the activity, since it has nothing else to show.
					finish();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
