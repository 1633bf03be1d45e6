/*
 * Registers the app with the server, shows notifications for push payloads and broadcasts messages
 * to in-app receivers. register and unregister share the "id" entry in the private "gcm"
 * preferences with OTATools.getRequestBundle, which sends it as the "gcm" field, so when that
 * entry is written relative to the server call decides which id the server sees. Every
 * notification builder posts under the same NOTIFICATION_ID, so a new one replaces whichever is
 * showing. The two update notifications first check a skip flag in the default preferences, and
 * the app-update one also compares the payload against the installed package.
 */
package com.lannolio.alliancemanager.tools;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lannolio.alliancemanager.OtaActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.download.DownloadActivity;
import com.lannolio.alliancemanager.installer.AppUpdateActivity;
import com.google.android.gcm.GCMRegistrar;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for GCM actions
 */
public class GCMUtilities {
	public static final String TAG = "AllianceGCM";
	
	public static boolean register(Context context, String regId) {
		Log.i(TAG, "Registering device :" + regId);
		// Saved before the request is built because getRequestBundle reads this id to fill the
		// "gcm" parameter; reversing the order would send the old or null id.
		context.getSharedPreferences("gcm", Context.MODE_PRIVATE)
		.edit().putString("id", regId).commit();
		String result = OTATools.postData(OTATools.getRequestBundle(context, "register", null));
		// postData returns null on network or HTTP errors. Success is detected only by the marker
		// substring anywhere in the response body.
		if(result != null && result.contains("registrationSuccess")) {
			GCMRegistrar.setRegisteredOnServer(context, true);
			Log.i(TAG, "Registered device :" + regId);
		} else {
			Log.e(TAG, "Registration failed :" + regId);
		}
		// Both branches reach this line with true; the outcome is recorded only through
		// GCMRegistrar.setRegisteredOnServer.
		return true;
	}

	public static void unregister(Context context, String regId) {
		Log.i(TAG, "Unregistering device :" + regId);
		// Posted before the id is cleared below, so the unregister request still carries the
		// device's id in its "gcm" field.
		OTATools.postData(OTATools.getRequestBundle(context, "unregister", null));	
		context.getSharedPreferences("gcm", Context.MODE_PRIVATE)
			.edit().putString("id", null).commit();
		GCMRegistrar.setRegisteredOnServer(context, false);
		Log.i(TAG, "Unregistered device :" + regId);
	}

	/**
	 * Action on the Intent that displayMessage broadcasts; only receivers registered for this
	 * action get the text or bundle.
	 */
	public static final String DISPLAY_MESSAGE_ACTION =
			"com.lannolio.alliancemanager.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";

	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Copies every extra of the bundle into the broadcast, so receivers read the same keys the
	 * payload had.
	 */
	public static void displayMessage(Context context, Bundle message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtras(message);
		context.sendBroadcast(intent);
	}


	/**
	 * GCM SENDER ID 
	 * */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
    /**
     * One shared id for all notifications, so each notify call replaces the notification currently
     * shown instead of stacking.
     */
    static final int NOTIFICATION_ID = 0;
    static final Class<? extends Activity> DISPLAY_ACTIVITY = OtaActivity.class;
    static final Class<? extends Activity> DOWNLOAD_ACTIVITY = DownloadActivity.class;
    static final Class<? extends Activity> APPUPDATE_ACTIVITY = AppUpdateActivity.class;

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    public static void generateNotification(Context context, String message) {
        
        Intent notificationIntent = new Intent(context, DISPLAY_ACTIVITY);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is used everywhere, so FLAG_CANCEL_CURRENT drops any earlier
        // PendingIntent for this activity and the new one replaces it.
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification.Builder(context)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(intent)
            .setWhen(System.currentTimeMillis())
            .setDefaults(Notification.DEFAULT_ALL)
            .getNotification();
        // Removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
    
    public static void generateNotification(Context context, Bundle payload) {
        
        Intent notificationIntent = new Intent(context, DISPLAY_ACTIVITY);
        // The whole payload travels as extras so the opened activity can read it; the text shown
        // comes from its "message" key.
        notificationIntent.putExtras(payload);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification.Builder(context)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(payload.getString("message"))
            .setContentIntent(intent)
            .setWhen(System.currentTimeMillis())
            .setDefaults(Notification.DEFAULT_ALL)
            .getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
    
    public static void generateNewItemNotification(Context context, Bundle payload) {
    	SharedPreferences prefs = 
    			PreferenceManager.getDefaultSharedPreferences(context);
    	// Default false, so notifications show unless the user turned this preference on.
    	if(prefs.getBoolean("skip_notify_on_update", false)) {
            Log.w(GCMUtilities.TAG, "Skipping OTA Update Notification!");
    	} else {
    		Bundle result = new Bundle();
    		try {
    			// The payload carries a JSON string under "data". Its keys are copied into result,
    			// the four numeric keys as ints and every other key as a string.
    			JSONObject data = new JSONObject(payload.getString("data"));
    			Iterator<?> keys = data.keys();

    			while( keys.hasNext() ){
    				String key = (String)keys.next();
    				if (key.equals("size") || key.equals("time") || key.equals("version") || key.equals("min_sdk")) { 
    					// org.json's getInt also converts numeric strings, so "size":"1024" yields
    					// 1024; a non-numeric value throws JSONException and stops the loop,
    					// leaving the keys copied so far.
    					result.putInt(key, data.getInt(key));
    				} else {
    					if (key.equals("title") || key.equals("file") || key.equals("type")) { 
    						Log.i("GCMUtilities", "NewItemNotification["+key+"]: " + data.getString(key));
    					}
    					result.putString(key, data.getString(key));
    				}
    			}
    		} catch (JSONException e) {
    			Log.e("GCMUtilities", "JSONException: " + e.getMessage());
    		}
    		// Example: data {"size":1024,"title":"X"} fills two entries, so the notification is
    		// shown. A parse failure before any key was copied leaves size 0 and nothing is
    		// posted. The bundle decides only whether to notify, since the intent below carries no
    		// extras.
    		if(result.size() > 0) {
    			Intent notificationIntent = new Intent(context, DISPLAY_ACTIVITY);
    			// set intent so it does not start a new activity
    			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    					Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			PendingIntent intent =
    					PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    			String text = "New content is available for yout to download through OTA! Click this notification to go see what's new.";
    			Notification notification = new Notification.Builder(context)
    			.setSmallIcon(R.drawable.ota)
    			.setContentTitle("New OTA Content")
    			.setContentText(text)
    			.setContentIntent(intent)
    			.setWhen(System.currentTimeMillis())
    			.setDefaults(Notification.DEFAULT_VIBRATE)
    			.getNotification();
    			notification.flags |= Notification.FLAG_AUTO_CANCEL;
    			NotificationManager notificationManager = (NotificationManager)
    					context.getSystemService(Context.NOTIFICATION_SERVICE);
    			notificationManager.notify(NOTIFICATION_ID, notification);
    		}
    	}
    }

    public static void generateAppUpdateNotification(Context context, Bundle payload) {
    	SharedPreferences prefs = 
    			PreferenceManager.getDefaultSharedPreferences(context);
    	if(prefs.getBoolean("skip_notify_on_appupdate", false)) {
            Log.w(GCMUtilities.TAG, "Skipping App Update Notification!");
    	} else {
    		try {
    			PackageManager pm = context.getPackageManager();
    			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
    			// Bundle.getInt returns 0 for a missing key. A missing min_sdk therefore always
    			// passes, and a missing version never exceeds a positive versionCode.
    			int version = payload.getInt("version");
    			int minSdk = payload.getInt("min_sdk");
    			String packageName = payload.getString("package_name");
    			// Example: installed versionCode 5 on SDK 19, payload version 6 and min_sdk 16
    			// gives a notification; payload version 5 instead lands in the "not older" branch
    			// below.
    			if(packageName != null && packageName.equals(packageInfo.packageName)
    					&& version > packageInfo.versionCode 
    					&& minSdk <= Build.VERSION.SDK_INT) {
    				Log.i(GCMUtilities.TAG, "Notifying for Application Update: " 
    						+ "OURS: package:" + packageInfo.packageName 
    						+ " version:" + packageInfo.versionCode 
    						+ " sdk:" + Build.VERSION.SDK_INT
    						+ " SERVER: package:" + packageName
    						+ " version:" + version
    						+ " min_sdk:" + minSdk);

    				Intent notificationIntent = new Intent(context, APPUPDATE_ACTIVITY);
    				notificationIntent.putExtras(payload);
    				// set intent so it does not start a new activity
    				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    						Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				PendingIntent intent =
    						PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    				String text = "A new version of ROM Customizer is available! Click this notification to download and update you app.";
    				Notification notification = new Notification.Builder(context)
    				.setSmallIcon(R.drawable.ic_launcher)
    				.setContentTitle("ROM Customizer Update")
    				.setContentText(text)
    				.setContentIntent(intent)
    				.setWhen(System.currentTimeMillis())
    				.setDefaults(Notification.DEFAULT_ALL)
    				.getNotification();
    				notification.flags |= Notification.FLAG_AUTO_CANCEL;
    				NotificationManager notificationManager = (NotificationManager)
    						context.getSystemService(Context.NOTIFICATION_SERVICE);
    				notificationManager.notify(NOTIFICATION_ID, notification);
    			} else if(packageName == null) {
    				Log.e(GCMUtilities.TAG, "Package Name is NULL");
    			} else if(!packageName.equals(packageInfo.packageName)) {
    				Log.e(GCMUtilities.TAG, "Package Name is different than ours! " 
    						+ "OURS:" + packageInfo.packageName 
    						+ " SERVER:" + packageName);
    			} else if(packageInfo.versionCode >= version) {
    				Log.w(GCMUtilities.TAG, "Our version is not older than the one on the server! " 
    						+ "OURS:" + packageInfo.versionCode 
    						+ " SERVER:" + version);
    			} else if(Build.VERSION.SDK_INT < minSdk) {
    				Log.w(GCMUtilities.TAG, "Our Android version does not meet the requirements! " 
    						+ "OURS:" + Build.VERSION.SDK_INT
    						+ "  SERVER:" + minSdk);
    			} else {
    				Log.e(GCMUtilities.TAG, "Unknown Error: " 
    						+ "OURS: package:" + packageInfo.packageName 
    						+ " version:" + packageInfo.versionCode 
    						+ " sdk:" + Build.VERSION.SDK_INT
    						+ " SERVER: package:" + packageName
    						+ " version:" + version
    						+ " min_sdk:" + minSdk);
    				
    			}
    		} catch (PackageManager.NameNotFoundException e) {

    		}
    	}
    }

}
