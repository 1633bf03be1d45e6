package com.lannolio.alliancemanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent bootintent) {
		// Load service
		Intent mServiceIntent = new Intent();
		// Only the action names the service, so a service must declare this action to be started.
		mServiceIntent.setAction("com.lannolio.alliancemanager.BootService");
		context.startService(mServiceIntent);

	}

}
