/*
 * Hosts one Installer at a time and stops itself when that installation ends. onCreate registers a
 * receiver for the installer's progress broadcasts, and onDestroy unregisters it. The receiver
 * marks the service busy on STATUS_START and calls stopSelf on STATUS_COMPLETE or STATUS_ERROR.
 */
package com.lannolio.alliancemanager.installer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

public class InstallerService extends Service {
	private boolean isInstalling = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(installerReceiver, new IntentFilter(Installer.ACTION_PROGRESS_INSTALLER));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int returnCode = START_NOT_STICKY;
		// A null intent comes when the system restarts the sticky service after killing it. No
		// file list survives, so the service stops.
		if (intent == null) {
			stopSelf();
		} else {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("files")) {
				// isInstalling turns true only once the START broadcast arrives. While busy, a new
				// request is ignored and returns START_NOT_STICKY.
				if (!isInstalling) {
					new Installer(this, new Flasher(this), extras.getStringArray("files"));
					returnCode = START_STICKY;
				}
			} else {
				msgError("No files given to install!");
				stopSelf();
			}
		}
		
		return returnCode;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(installerReceiver);
	}
	
	private BroadcastReceiver installerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getIntExtra("status", 0)) {
			case Installer.STATUS_COMPLETE:
				isInstalling = false;
            	stopSelf();
				break;
			case Installer.STATUS_ERROR:
				isInstalling = false;
				stopSelf();
				break;
			case Installer.STATUS_START:
				isInstalling = true;
            	break;
			}
		}
	};
	/**
	 * Sends the same broadcast shape as Installer.post, so this service's own receiver also sees
	 * the error.
	 */
	private void msgError(String message) {
		Bundle error = new Bundle();
		error.putInt("status", Installer.STATUS_ERROR);
		error.putString("message", message);
		Intent pushUpdate = new Intent(Installer.ACTION_PROGRESS_INSTALLER);
		pushUpdate.putExtras(error);
		sendBroadcast(pushUpdate);
	}
}
