package com.lannolio.alliancemanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lannolio.alliancemanager.tools.OTATools;

/**
 * Started by BootReceiver after boot: checks in with the server, then stops.
 */
public class BootService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		OTATools.ping(this);
		stopSelf();
		return START_NOT_STICKY;
	}
}
