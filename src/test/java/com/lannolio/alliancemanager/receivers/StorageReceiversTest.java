/*
 * Checks how the mount and unmount receivers record storage volumes in the "device" preferences,
 * and that RootBrowseActivity shows its external card button only while the card is mounted. Each
 * broadcast carries a StorageVolume extra and is handed straight to the single receiver the
 * manifest resolves for it. A removable card folder is stored as externalSD. Primary storage is
 * stored as internalSD even when marked removable, and a later non-removable volume replaces it
 * there.
 */
package com.lannolio.alliancemanager.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageVolume;
import android.view.View;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.RootBrowseActivity;
import com.lannolio.alliancemanager.host.Server;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.List;

/** MEDIA_MOUNTED / MEDIA_UNMOUNTED reach MountReceiver / UnmountReceiver. */
@RunWith(RobolectricTestRunner.class)
public class StorageReceiversTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The receivers' results are read back from here; Robolectric gives each test a fresh
	 * application, so values written in the other test are not seen.
	 */
	private final SharedPreferences device = context.getSharedPreferences("device", Context.MODE_PRIVATE);

	@BeforeClass
	public static void startServer() throws Exception {
		Server.shared();
	}

	@Test
	public void externalCardShowsItsButtonWhileMounted() throws Exception {
		File card = new File(context.getCacheDir(), "StorageReceiversTest/sdcard1");
		card.mkdirs();
		broadcast(Intent.ACTION_MEDIA_MOUNTED, card, true);
		assertEquals(card.getPath(), device.getString("externalSD", null));
		assertTrue(device.getBoolean("externalSDmounted", false));
		assertEquals(View.VISIBLE, externalSdButton());

		broadcast(Intent.ACTION_MEDIA_UNMOUNTED, card, true);
		assertFalse(device.getBoolean("externalSDmounted", true));
		assertEquals(View.GONE, externalSdButton());
	}

	@Test
	public void primaryStorageIsNotTheExternalCard() throws Exception {
		File primary = Environment.getExternalStorageDirectory();
		broadcast(Intent.ACTION_MEDIA_MOUNTED, primary, true);
		assertEquals(primary.getPath(), device.getString("internalSD", null));
		assertTrue(device.getBoolean("internalSDmounted", false));

		File usb = new File(context.getCacheDir(), "StorageReceiversTest/usb");
		// The usb volume is not removable, so it is recorded as internalSD, overwriting primary
		// storage, and never becomes externalSD.
		broadcast(Intent.ACTION_MEDIA_MOUNTED, usb, false);
		assertEquals(usb.getPath(), device.getString("internalSD", null));
		assertFalse(device.contains("externalSD"));
	}

	/**
	 * The system announces a volume, as Android 4 did, under the extra "storage_volume", to the
	 * receivers whose manifest filter takes it (Robolectric's own delivery ignores the file scheme).
	 */
	private void broadcast(String action, File path, boolean removable) throws Exception {
		StorageVolume volume = new StorageVolumeBuilder("volume", path, "card", Process.myUserHandle(), "mounted")
				.setIsRemovable(removable).build();
		Intent intent = new Intent(action, Uri.fromFile(path)).putExtra("storage_volume", volume);
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Fails if the manifest routes the action to no receiver or to several.
		assertEquals(1, receivers.size());
		// The receiver is created by reflection and its onReceive is called directly on this
		// thread, so no broadcast delivery or looper idling is involved.
		Class<?> receiver = Class.forName(receivers.get(0).activityInfo.name);
		((BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(context, intent);
	}

	/**
	 * A new activity is built for every check, so the button reflects the preferences as they are
	 * at that moment.
	 */
	private static int externalSdButton() {
		RootBrowseActivity browser = Robolectric.buildActivity(RootBrowseActivity.class).setup().get();
		return browser.findViewById(R.id.externalsd_button).getVisibility();
	}
}
