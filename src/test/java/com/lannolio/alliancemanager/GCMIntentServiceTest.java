/*
 * Drives GCMIntentService by starting it with the push RECEIVE intent and reading the notification
 * it posts. It covers registration and unregistration against the shared test server, a
 * new-content message and a deleted-messages notice. It also covers the app update offer with its
 * filters on package, version and minimum SDK, and the two settings check boxes that suppress both
 * kinds of notification.
 */
package com.lannolio.alliancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.installer.AppUpdateActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Settings and push messages: Google's push service delivers to GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private static Server server;
	private Context context;
	private NotificationManager notifications;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.shared();
	}

	@Before
	public void setUp() {
		server.clear();
		context = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushServiceRegistersAndNotifies() {
		Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		Sys.settle();
		String regId = GCMRegistrar.getRegistrationId(activity);
		assertTrue(server.registered.containsValue(regId));

		// A newitem push posts the OTA content notification that opens OtaActivity, and logs its
		// message text under the AllianceGCM tag.
		Notification n = push("type", "newitem", "message", "Fresh kernel", "data", "{\"title\":\"Kernel\",\"size\":12}");
		assertEquals("New OTA Content", shadowOf(n).getContentTitle());
		assertEquals(OtaActivity.class.getName(), opens(n));
		assertTrue(ShadowLog.getLogsForTag("AllianceGCM").stream()
				.anyMatch(log -> log.msg.equals("Message Received :Fresh kernel")));

		n = push("message_type", "deleted_messages", "total_deleted", "3");
		// total_deleted arrives as the string "3" and is shown through the gcm_deleted format with
		// the number 3.
		assertEquals(context.getString(R.string.gcm_deleted, 3), shadowOf(n).getContentText());

		GCMRegistrar.unregister(activity);
		Sys.settle();
		assertEquals("unregister", server.requests.get(server.requests.size() - 1).command);
		assertFalse(server.registered.containsValue(regId));
	}

	@Test
	public void appUpdateOfferedOnlyForNewerVersionOnSupportedSdk() {
		Notification n = pushUpdate("com.lannolio.alliancemanager", "2", "14");
		assertEquals(AppUpdateActivity.class.getName(), opens(n));
		Intent offered = shadowOf(n.contentIntent).getSavedIntent();
		// The version and min_sdk extras are pushed as strings but come back as ints on the
		// offered intent, so the service converts them.
		assertEquals(2, offered.getIntExtra("version", 0));
		assertEquals(14, offered.getIntExtra("min_sdk", 0));

		// Only version 2 with a minimum SDK of 14 gets an offer; version 1, a minimum SDK of 99 or
		// another package post nothing.
		assertNull(pushUpdate("com.lannolio.alliancemanager", "1", "14"));
		assertNull(pushUpdate("com.lannolio.alliancemanager", "2", "99"));
		assertNull(pushUpdate("com.example.other", "2", "14"));
	}

	@Test
	public void settingsCheckBoxesSkipNotifications() {
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = settings.findViewById(android.R.id.list);
		String texts = Sys.texts(list);
		assertTrue(texts, texts.contains("Skip new content notifications"));
		assertTrue(texts, texts.contains("Skip app update notifications"));
		// Clicking rows 0 and 1 ticks both skip check boxes, stored in the default preferences, so
		// neither push below posts anything.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);

		assertNull(push("type", "newitem", "data", "{\"title\":\"Kernel\"}"));
		assertNull(pushUpdate("com.lannolio.alliancemanager", "2", "14"));
	}

	private Notification pushUpdate(String packageName, String version, String minSdk) {
		return push("type", "appupdate", "package_name", packageName, "version", version, "min_sdk", minSdk);
	}

	/** Sends a push message as Google's service does; the notification it posted, or null. */
	private Notification push(String... extras) {
		// Cancelling first means notification 0 afterwards can only come from this push; it is
		// null when the push posted nothing.
		notifications.cancelAll();
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setClassName(context, GCMIntentService.class.getName());
		// Extras come in key and value pairs; an odd count throws when the last key has no value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		context.startService(intent);
		Sys.settle();
		return shadowOf(notifications).getNotification(0);
	}

	private static String opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}
}
