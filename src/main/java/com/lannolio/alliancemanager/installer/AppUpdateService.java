/*
 * Downloads the app update in the background and completes it. onStartCommand either starts a
 * Download for the file named in its extras or attaches to one that Download already has an id
 * for, keeping those extras in downloadData. Progress broadcasts for that file refresh an ongoing
 * notification. A successful or failed status goes to notifyDone, which reports an error or, if
 * the downloaded package's name and signatures match the installed app, starts the install and
 * then stops the service. The done flag tells onDestroy whether to leave the last notification in
 * place.
 */
package com.lannolio.alliancemanager.installer;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.download.Download;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpdateService extends Service {

	private static final String TAG = "AppUpdateService";
	
	/**
	 * Extras from the latest start command, with the download's "id" added; the receiver matches
	 * broadcasts against its "file".
	 */
	Bundle downloadData = new Bundle();
	Download download;
	/** Set once the last notification is posted, which onDestroy then leaves in place. */
	boolean done = false;
	
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				receiveBroadcast(intent.getExtras());
			}
		}
	};
	
	/**
	 * Only broadcasts for our file count. A successful or failed status ends the work, and a
	 * failure also has Download clean up first; any other status refreshes the progress
	 * notification, and exceptions from building it are ignored.
	 */
	private void receiveBroadcast(Bundle extras) {
		if (downloadData.getString("file").equals(extras.getString("file"))) {
			if (extras.getInt("status") == DownloadManager.STATUS_SUCCESSFUL || extras.getInt("status") == DownloadManager.STATUS_FAILED) {
				if (extras.getInt("status") == DownloadManager.STATUS_FAILED)
					download.clean();
				notifyDone(extras.getInt("status"), extras.getString("destination"));
			} else {
				try {
					generateNotification(false);
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent; with no extras
		// to work from, the service stops.
		if (intent == null) {
			Log.w(TAG, "Intent is null!");
			this.stopSelf();
			return START_NOT_STICKY;
		}
		
		// A second start is only logged; the fields below are replaced by the new extras in either
		// case.
		if (download != null) {
			Log.w(TAG, "Already Running.");
		}

		Bundle extras = intent.getExtras();
		long downloadId = Download.getDownloadId(this, extras.getString("file"));
		// An id below 1 means Download knows no download for this file, so a new one is started
		// and its id stored. Otherwise the existing download is wrapped and its id read back.
		if (downloadId < 1) {
			Log.i(TAG, "Starting download [" + extras.getString("title") + "].");
			downloadData = extras;
			download = new Download(this, extras);
			downloadId = download.start();
			downloadData.putLong("id", downloadId);
		} else {
			Log.w(TAG, "Already downloading [" + extras.getString("title")  + "].");
			downloadData = extras;
			download = new Download(this, extras);
			long id = download.getId();
			downloadData.putLong("id", id);
		}
		
		return START_STICKY;
	}
	
	/**
	 * A failure only posts the error notification. On success the package is verified, the install
	 * is started and a completion notification is posted. Every path stops the service.
	 */
	private void notifyDone(int status, String fileName) {
		done = true;
		if (status == DownloadManager.STATUS_FAILED) {
			generateErrorNotification();
			this.stopSelf();
			return ;
		} else {
			PackageManager manager = getPackageManager();
			try {
				// Drops the first seven characters of the destination to get the file path, which
				// is then used for verification and both install routes.
				if (!matchesInstalledPackage(fileName.substring(7))) {
					Log.e(TAG, "notyfyDone(): downloaded package does not match the installed package");
					generateErrorNotification();
					this.stopSelf();
					return ;
				}
				ApplicationInfo ai = manager.getApplicationInfo(this.getPackageName(), 0);
				// An app whose code lives under /system/ is installed through Flasher. Otherwise
				// the APK is handed to the platform package installer activity, which needs
				// FLAG_ACTIVITY_NEW_TASK because it is started from a service.
				if (ai.sourceDir.startsWith("/system/")) {
					new Flasher(this).installSystemApk(fileName.substring(7));
				} else {
					String mimeType = "application/vnd.android.package-archive";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(new File(fileName.substring(7))), mimeType);
					intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
					startActivity(intent);
				}
				generateNotification(true);
			} catch (PackageManager.NameNotFoundException e) {
				// A lookup failure is only logged; no completion notification is posted, but the
				// service still stops below.
				Log.e(TAG, "notyfyDone(): " + e.getMessage());
			}
		}

		this.stopSelf();
		return ;
	}
	
	/**
	 * Returns false if the archive cannot be read, names a different package, or if either side
	 * has no signatures. Otherwise returns true only when both signature sets are equal as sets,
	 * so order does not matter.
	 */
	private boolean matchesInstalledPackage(String path) throws PackageManager.NameNotFoundException {
		PackageManager manager = getPackageManager();
		PackageInfo archive = manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo own = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		if (own.signatures == null || own.signatures.length == 0
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		return new HashSet<Signature>(Arrays.asList(own.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Receives progress for the service's whole lifetime; onDestroy unregisters it.
		this.registerReceiver(downloadReceiver, new IntentFilter(Download.NOTIFY_PROGRESS_ACTION));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		this.unregisterReceiver(downloadReceiver);
		NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A finished run keeps its final success or error notification. Otherwise all of this
		// app's notifications are cleared, including the ongoing progress one.
		if (!done) notifyManager.cancelAll();
	}
	
	private void generateErrorNotification() {
		Intent notificationIntent = new Intent(this, AppUpdateActivity.class);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	            Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification.Builder status = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Error Downloading Update")
				.setContentText("There was an error trying to download the update file. Please try again later.")
				.setOngoing(false)
				.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true);
		Notification n = status.getNotification();
		
		NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Progress and error notifications share id 17, so this one replaces the progress entry.
		notifyManager.notify(17, n);
	}
	
	private void generateNotification(boolean complete) {
		
		Intent notificationIntent = new Intent(this, AppUpdateActivity.class);
	    // Only the progress notification carries downloadData, so tapping it reopens the activity
	    // on this download. The completion notification carries none, so tapping it makes the
	    // activity ask the server again.
	    if (!complete)
	    	notificationIntent.putExtras(downloadData);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	            Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    
		Bundle status = Download.getStatus(this, downloadData.getLong("id"));
		
		String title = (complete) ? "Update Complete":status.getString("title");
		String description = (complete) ? "ROM Customizer Update Complete!":status.getString("statusText");
		// On completion, the server's "size" is used as both total and progress, so the bar reads
		// full.
		int total = (complete) ? downloadData.getInt("size"):status.getInt("total");
		int progress = (complete) ? downloadData.getInt("size"):status.getInt("progress");
		// Both values are reduced to whole mebibytes by integer division and passed through
		// Download.round, then their ratio times 100 is rounded. For example, 5,242,880 of
		// 10,485,760 bytes gives 5 and 10, shown as 50% if rounding keeps them.
		String contentInfo = (Math.round(
				(float) Download.round(progress/1024/1024, 3)/
				(float) Download.round(total/1024/1024, 3)*100.0F
				)) + "% of " + Download.computeSize(total, true);
			
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(description)
				.setContentInfo(contentInfo)
				.setOngoing(!complete)
				.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
				.setWhen(System.currentTimeMillis())
				.setDefaults((complete) ? Notification.DEFAULT_VIBRATE : Notification.DEFAULT_LIGHTS)
				.setAutoCancel(true);
		if (!complete)
			builder.setProgress(total, progress, false);
		Notification n = builder.getNotification();
		
		NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.notify(17, n);
	}
	
}
