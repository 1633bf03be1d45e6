/*
 * Starts AppActivity under Robolectric against the shared test server, once with root and once
 * with the su deny file in place. With root it expects the progress dialog, the two tabs, the
 * installed bin tools, the ROM, device and registration requests and their answers stored in
 * preferences. It then checks that the selected tab and its attached fragment survive a save and
 * restore. Without root it expects only the not-rooted alert and no bin folder.
 */
package com.lannolio.alliancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.tools.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private static Server server;
	/**
	 * The no-root test creates this file before building the activity and expects the not-rooted
	 * alert; allowRoot deletes it after every test, so each test starts without it.
	 */
	private static final File DENY = new File("/data/local/tmp/su.deny");
	private static final File BIN = new File(MyUtils.BIN_FOLDER);

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.shared();
	}

	@Before
	public void clean() throws Exception {
		server.clear();
		// Removing the tools folder before each test lets the first test see installBinAssets fill
		// it, and lets the no-root test assert that it stays absent.
		MyUtils.su("rm -rf " + MyUtils.BIN_FOLDER);
	}

	@After
	public void allowRoot() {
		DENY.delete();
	}

	@Test
	public void startWithRootInstallsAssetsAndAsksTheServer() {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		Activity activity = controller.get();
		assertEquals("Checking support. Please wait...",
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		Sys.settle();
		assertEquals(2, activity.getActionBar().getTabCount());
		assertEquals("General", activity.getActionBar().getTabAt(0).getText());
		assertEquals("Info", activity.getActionBar().getTabAt(1).getText());
		assertTrue(new File(BIN, "zip").canExecute());
		assertTrue(new File(BIN, "theme-from-zip").exists());

		// Device info is asked for after the ROM answer; the push registration runs beside them.
		List<String> commands = commands();
		// Exactly three after filtering, so none of refresh_rom, refresh_device and register is
		// sent twice.
		assertEquals(3, commands.size());
		assertTrue(commands.indexOf("refresh_rom") < commands.indexOf("refresh_device"));
		assertTrue(commands.contains("register"));
		assertTrue(activity.getSharedPreferences("rom", Context.MODE_PRIVATE).getBoolean("supported", false));
		assertEquals("Alliance ROM", activity.getSharedPreferences("rom", Context.MODE_PRIVATE).getString("name", null));
		assertEquals("zImage", activity.getSharedPreferences("device", Context.MODE_PRIVATE).getString("kernelFile", null));
		String regId = GCMRegistrar.getRegistrationId(activity);
		assertTrue(server.registered.containsValue(regId));
		assertTrue(GCMRegistrar.isRegisteredOnServer(activity));

		// The selected tab survives recreation.
		activity.getActionBar().setSelectedNavigationItem(1);
		Bundle state = new Bundle();
		// State is saved before destroy, so the selected index 1 is in the bundle handed to the
		// new activity.
		controller.saveInstanceState(state).pause().stop().destroy();
		Activity again = Robolectric.buildActivity(AppActivity.class).setup(state).get();
		Sys.settle();
		assertEquals(1, again.getActionBar().getSelectedNavigationIndex());
		// MyTabsListener detaches any restored fragment in its constructor and attaches only the
		// selected tab's one, so info is attached and general stays detached.
		assertFalse(again.getFragmentManager().findFragmentByTag("info").isDetached());
		assertTrue(again.getFragmentManager().findFragmentByTag("general").isDetached());
	}

	@Test
	public void startWithoutRootOnlyInforms() throws Exception {
		DENY.createNewFile();
		Robolectric.buildActivity(AppActivity.class).setup();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("not rooted"));
		Sys.settle();
		assertFalse(BIN.exists());
	}

	private static List<String> commands() {
		List<String> commands = new ArrayList<String>();
		for (Server.Request request : server.requests) {
			// Requests without a command and ping check-ins are dropped, so the count covers only
			// what the activity itself asks for.
			if (request.command != null && !request.command.equals("ping")) {
				commands.add(request.command);
			}
		}
		return commands;
	}
}
