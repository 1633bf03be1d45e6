/*
 * Checks the boot path. A BOOT_COMPLETED broadcast starts BootService, which stops itself once
 * started and sends the shared test server a ping request whose caller field is BootService. The
 * main looper is idled so the broadcast is delivered before the started service is read.
 */
package com.lannolio.alliancemanager.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.lannolio.alliancemanager.BootService;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After boot the app checks in with the server. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.shared();
	}

	@Test
	public void bootStartsTheCheckIn() {
		// Clears old requests so that a ping from an earlier test cannot satisfy the final check.
		server.clear();
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// Android resolves the receiver's intent to the service that declares its action.
		Intent started = shadowOf(app).getNextStartedService();
		ServiceInfo service = app.getPackageManager().resolveService(started, 0).serviceInfo;
		assertEquals(BootService.class.getName(), service.name);
		// Runs the service by hand, with create and one start command with id 1, because
		// Robolectric only records a started service and does not run it.
		BootService boot = Robolectric.buildService(BootService.class, started).create().startCommand(0, 1).get();
		assertTrue(shadowOf(boot).isStoppedBySelf());

		// The ping is polled for with Sys.until because it may arrive after startCommand has
		// returned.
		assertTrue(Sys.until(() -> server.requests.stream()
				.anyMatch(r -> "ping".equals(r.command) && "BootService".equals(r.fields.get("caller")))));
	}
}
