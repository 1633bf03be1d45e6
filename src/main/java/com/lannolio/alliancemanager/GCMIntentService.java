/*
 * Handles GCM callbacks in a background service. onMessage shows each payload through
 * GCMUtilities, then dispatchMessage copies it into a typed Bundle and picks a notification by its
 * "type" value. The registration callbacks keep the app server's record of this device in step,
 * and errors are only logged.
 */
package com.lannolio.alliancemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lannolio.alliancemanager.tools.GCMUtilities;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Set;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(GCMUtilities.SENDER_ID);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			GCMUtilities.displayMessage(context, extras);
			dispatchMessage(extras);
		}
	}
	
	private void dispatchMessage(Bundle extras) {
		if (extras == null) {
			return;
		}
		Bundle bundle = new Bundle();
		for (String key : extras.keySet()) {
			// These four keys arrive as strings and are stored as ints, so "42" becomes 42.
			// Integer.parseInt throws on a missing or non-numeric value.
			if (key.equals("size") || key.equals("time") || key.equals("version") || key.equals("min_sdk")) {
				bundle.putInt(key, Integer.parseInt(extras.getString(key)));
			} else {
				bundle.putString(key, extras.getString(key));
			}
		}
		String type = bundle.getString("type");
		if ("newitem".equals(type)) {
			GCMUtilities.generateNewItemNotification(this, bundle);
		} else if ("appupdate".equals(type)) {
			GCMUtilities.generateAppUpdateNotification(this, bundle);
		} else {
			// A missing or unknown type only logs the payload.
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				Log.d("AllianceGCM", "GCM Payload[" + key + "] : " + bundle.getString(key));
			}
		}
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
		String message = getString(R.string.gcm_deleted, total);
		GCMUtilities.displayMessage(context, message);
		// notifies user
		GCMUtilities.generateNotification(context, message);
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMUtilities.register(context, registrationId);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// The server is asked to drop the ID only if it was recorded there.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMUtilities.unregister(context, registrationId);
		}
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.e("AllianceGCM", getString(R.string.gcm_error, errorId));
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.w("AllianceGCM", getString(R.string.gcm_recoverable_error, errorId));
		// The return value comes from the base class, which decides whether the operation is
		// retried.
		return super.onRecoverableError(context, errorId);
	}
}
