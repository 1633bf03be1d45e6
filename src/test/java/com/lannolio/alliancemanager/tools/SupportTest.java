/*
 * Checks how ROMSupport and DeviceSupport store the server's ROM and device answers in shared
 * preferences. Before each test, both checks are run against the local Server on its sample
 * catalog, and a listener counts the answers. Tests then point the server at a temporary catalog
 * folder and ask again. After each test the sample catalog is served again.
 */
package com.lannolio.alliancemanager.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The server's ROM and device answers in prefs "rom" and "device" (the start, the OTA browser and the Info tab rest on them). */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
	/**
	 * One server for the whole class; Server.shared() also sets the alliance.server property to
	 * its URL.
	 */
	private static Server server;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Callback counts: index 0 for ROM answers, index 1 for device answers. JUnit makes a new
	 * instance for each test, so each count starts at 0.
	 */
	private final int[] answers = new int[2];

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.shared();
	}

	@Before
	public void askTheSample() {
		// Clearing here means server.requests holds only the requests of the latest ask.
		server.clear();
		new ROMSupport(context).refreshRomInfo(new ROMSupport.RomCheckListener() {
			public void onResult(ROMSupport d) { answers[0]++; }
		});
		new DeviceSupport(context).refreshDeviceInfo(new DeviceSupport.DeviceCheckListener() {
			public void onResult(DeviceSupport d) { answers[1]++; }
		});
		Sys.settle();
	}

	@After
	public void sampleCatalog() {
		// Tests switch to a temporary catalog, so the sample catalog is restored for the next
		// test.
		server.setCatalog(Server.SAMPLE);
	}

	/** Stored on success; on a failed check the ROM's stay and the device's are cleared. */
	@Test
	public void answersStoredOrClearedOnFailure() throws Exception {
		assertEquals("Alliance ROM", new ROMSupport(context).getName());
		assertTrue(new ROMSupport(context).hasThemes());
		DeviceSupport device = new DeviceSupport(context);
		assertTrue(device.hasKernel() && device.hasModem() && device.hasRecovery());
		assertEquals("zImage", device.getKernelFile());

		// With empty "roms" and "devices" lists the server finds no match and answers success
		// false for both checks.
		Files.write(new File(tmp.getRoot(), "catalog.json").toPath(), "{\"roms\": [], \"devices\": []}".getBytes());
		server.setCatalog(tmp.getRoot());
		askTheSample();
		// Two requests, one for each check, from the second ask only, because askTheSample clears
		// them first.
		assertEquals(2, server.requests.size());
		// A failed check still calls the listener, so @Before plus this ask make 2.
		assertEquals(2, answers[0]);
		assertEquals(2, answers[1]);
		// The ROM's stored answer survives the failure, so it still reads as supported.
		assertTrue(new ROMSupport(context).isSupported());
		assertEquals("Alliance ROM", new ROMSupport(context).getName());
		assertFalse(new DeviceSupport(context).isSupported());
		SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		assertNull(prefs.getString("kernelFile", null));
	}

	/** A refresh that ends support ends it on the object that asked too. */
	@Test
	public void supportEndedByARefresh() throws Exception {
		ROMSupport rom = new ROMSupport(context);
		DeviceSupport device = new DeviceSupport(context);
		assertTrue(rom.hasThemes() && device.hasKernel());
		// The server matches ROM entries when the sent value contains "search". This entry's
		// "supported" is false, and the empty devices list fails the device check.
		Files.write(new File(tmp.getRoot(), "catalog.json").toPath(),
				"{\"roms\": [{\"search\": \"robolectric\", \"name\": \"Alliance ROM\", \"supported\": false}], \"devices\": []}".getBytes());
		server.setCatalog(tmp.getRoot());
		// Null listeners are accepted.
		rom.refreshRomInfo(null);
		device.refreshDeviceInfo(null);
		Sys.settle();
		assertFalse(rom.isSupported() || rom.hasThemes());
		assertFalse(device.isSupported() || device.hasKernel());
	}

	/** Offline nothing is asked and the stored answers stay. */
	@Test
	public void offlineAsksNothing() {
		// Setting no active network makes the device offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The temporary folder has no catalog.json, so any request would fail; zero requests
		// proves none were sent.
		server.setCatalog(tmp.getRoot());
		askTheSample();
		assertEquals(0, server.requests.size());
		// Offline, each listener is still called once.
		assertEquals(1, answers[0]);
		assertEquals(1, answers[1]);
		assertTrue(new DeviceSupport(context).hasKernel());
	}
}
