package com.lannolio.alliancemanager.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A per-install id that the server knows the device by: made once and kept in preferences.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	private final SharedPreferences prefs;

	public DeviceUuidFactory(Context context) {
		prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}

	public String getDeviceUuid() {
		synchronized (DeviceUuidFactory.class) {
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
			}
			return id;
		}
	}
}
