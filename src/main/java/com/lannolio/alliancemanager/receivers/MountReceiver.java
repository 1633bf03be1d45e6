/*
 * Stores the path of a just-mounted storage volume in the private "device" preferences. It sorts
 * the volume as external or internal and sets that kind's mounted flag to true. The volume's
 * properties are read by reflection from the "storage_volume" extra. UnmountReceiver writes the
 * same keys with the flags set to false.
 */
package com.lannolio.alliancemanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

public class MountReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null
				&& extras.containsKey("storage_volume")) {
			// The extra's class is not known at compile time, so its methods are found by name. A
			// missing method or a failed cast goes to the catch and nothing is saved.
			Object volume = extras.get("storage_volume");

			try {
				// ugly but it'll work
				boolean allowMassStorage = (Boolean) volume.getClass()
						.getMethod("allowMassStorage").invoke(volume);
				boolean removable = (Boolean) volume.getClass()
						.getMethod("isRemovable").invoke(volume);
				boolean isEmulated = (Boolean) volume.getClass()
						.getMethod("isEmulated").invoke(volume);
				String mountedPath = (String) volume.getClass()
						.getMethod("getPath").invoke(volume);
				Log.w("MountReceiver", "MEDIA_MOUNTED: path:" + mountedPath
						+ " removable:" + removable + " emulated:" + isEmulated
						+ " allowMassStorage:" + allowMassStorage);

				SharedPreferences sp = context.getSharedPreferences("device",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				String mSdcard = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				// Let's guess external sdcard, if path doesn't contentEquals
				// with Environment.getExternalStorageDirectory()
				boolean mExternalSd = false;

				// A removable volume at a path other than primary storage counts as external. A
				// non-removable volume, or one whose path equals primary storage, is saved as
				// internal.
				if (removable && !mountedPath.contentEquals(mSdcard))
					mExternalSd = true;

				if (mExternalSd) {
					edit.putString("externalSD", mountedPath);
					edit.putBoolean("externalSDmounted", true);
				} else {
					edit.putString("internalSD", mountedPath);
					edit.putBoolean("internalSDmounted", true);
				}
				// commit writes synchronously before onReceive returns.
				edit.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
