/*
 * Starts this app's service for the "com.lannolio.alliancemanager.BootService" action whenever a
 * broadcast arrives; the incoming intent is never inspected.
 */
package com.lannolio.alliancemanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent bootintent) {
		// Load service
		Intent mServiceIntent = new Intent();
		mServiceIntent.setAction("com.lannolio.alliancemanager.BootService");
		// Limiting the intent to this package lets only this app's service receive the implicit
		// action.
		mServiceIntent.setPackage(context.getPackageName());
		context.startService(mServiceIntent);

	}

}
