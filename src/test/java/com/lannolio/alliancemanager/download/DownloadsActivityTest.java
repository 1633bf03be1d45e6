/*
 * Robolectric tests of the download queue screen. Downloads are queued through Download or
 * directly through the platform DownloadManager, then DownloadsActivity is opened and its list and
 * its Install and Delete menu items are checked against the queue's state. The tests share a local
 * Server and reuse helpers and the slow socket from DownloadActivityTest. Queued downloads and
 * their files outlive a test, so cancelAll empties the queue after each one. Before asserting, the
 * tests wait on Sys.until conditions and call Sys.settle.
 */
package com.lannolio.alliancemanager.download;

import static com.lannolio.alliancemanager.download.DownloadActivityTest.click;
import static com.lannolio.alliancemanager.download.DownloadActivityTest.lastBroadcast;
import static com.lannolio.alliancemanager.download.DownloadActivityTest.screen;
import static com.lannolio.alliancemanager.download.DownloadActivityTest.slowUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import com.lannolio.alliancemanager.AppActivity;
import com.lannolio.alliancemanager.InstallerActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.installer.InstallSteps;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.tools.LogFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

/** The download queue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
	/**
	 * Shared by all tests in the class; its url() is the base of the kernel download URLs below.
	 */
	static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.shared();
	}

	@After
	public void cancelAll() throws Exception {
		// Removes every download and its file so the next test starts with an empty queue. The
		// slow socket is set only by tests that need a server that never answers, so it is closed
		// only when present.
		Download.deleteAllDownloads(RuntimeEnvironment.getApplication());
		Sys.settle();
		if (DownloadActivityTest.slow != null) DownloadActivityTest.slow.close();
	}

	@Test
	public void generalRowOpensTheQueueAndInstallHandsTheFileOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A download row titled "Alliance Mod" in the "Updates" section; pressing its start button
		// queues the download.
		Intent row = DownloadActivityTest.fileRow("Updates", "Alliance Mod");
		Robolectric.buildActivity(DownloadActivity.class, row).setup().get().findViewById(R.id.start).performClick();
		// The latest queue broadcast carrying QUEUE_END marks the end of the queue, which here
		// means the one download has finished.
		assertTrue(Sys.until(() -> lastBroadcast(Download.NOTIFY_QUEUE_ACTION).getIntExtra("status", 0) == Download.QUEUE_END));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The content intent of notification 123 is a PendingIntent, and getSavedIntent unwraps
		// the Intent it will start.
		Intent fromNotification = shadowOf(shadowOf(notifications).getNotification(123).contentIntent).getSavedIntent();
		assertEquals(DownloadsActivity.class.getName(), fromNotification.getComponent().getClassName());

		Activity main = Robolectric.buildActivity(AppActivity.class).setup().get();
		Sys.settle();
		// The General tab's "Download Queue" row is a second way into the same screen.
		click((ListView) main.getFragmentManager().findFragmentByTag("general").getView().findViewById(android.R.id.list), "Download Queue");
		Intent queueIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadsActivity.class.getName(), queueIntent.getComponent().getClassName());
		Activity queue = Robolectric.buildActivity(DownloadsActivity.class, queueIntent).setup().get();
		Sys.settle();
		// The row reads title, description, status and progress, with the fields separated by " |
		// ".
		assertTrue(screen(queue).contains("  Alliance Mod | Flashable zip for recovery | Download Complete | 100% of 0KB\n"));

		// Install hands the finished file on as a one-element "files" list. The entry's
		// destination is the file URI under external storage in OtaDownloads.
		shadowOf(queue).clickMenuItem(R.id.install);
		Intent install = shadowOf(queue).getNextStartedActivity();
		assertEquals(InstallerActivity.class.getName(), install.getComponent().getClassName());
		ArrayList<Bundle> files = install.getParcelableArrayListExtra("files");
		assertEquals(1, files.size());
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "OtaDownloads/alliance-mod.zip")).toString(),
				files.get(0).getString("destination"));
		Activity installer = Robolectric.buildActivity(InstallerActivity.class, install).setup().get();
		assertTrue(installer.getFragmentManager().findFragmentById(R.id.fragment) instanceof LogFragment);
		// Recovery reads the flashed zip after the reboot: it stays on the sdcard and in the queue.
		InstallSteps.press("Yes");
		Sys.settle();
		InstallSteps.press("Flash");
		assertTrue(InstallSteps.dialogText().startsWith("You need to reboot into recovery"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "OtaDownloads/alliance-mod.zip").exists());
		// The flashed zip is still counted as the queue's single entry.
		assertEquals(1, Download.getDownloadsStatuses(app).size());
	}

	@Test
	public void queueListsOneEntryPerUrlAndDeleteCancelsAll() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Two rows for one URL, as the platform keeps them when asked twice, and one running download.
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Two destination files for one URL. Enqueued straight through DownloadManager, they give
		// two rows that share a URL and a title.
		File[] twice = {new File(Environment.getExternalStorageDirectory(), "OtaDownloads/twice-1"),
				new File(Environment.getExternalStorageDirectory(), "OtaDownloads/twice-2")};
		for (File file : twice) {
			manager.enqueue(new DownloadManager.Request(Uri.parse(server.url() + "/files/kernels/zImage")).setTitle("Twice Kernel")
					.setDestinationUri(Uri.fromFile(file)));
		}
		// The download helper's destination "slow-mod.zip" lands in OtaDownloads/slow-mod.zip,
		// which is the file checked next.
		Download.queueDownload(app, download("Slow Mod", slowUrl("slow-mod.zip"), "slow-mod.zip"));
		File slow = new File(Environment.getExternalStorageDirectory(), "OtaDownloads/slow-mod.zip");
		// The slow file existing means its transfer has begun; both kernel rows must also be
		// complete before the screen is built.
		assertTrue(Sys.until(() -> slow.exists() && Download.getSuccessfulDownloads(app).size() == 2));

		Activity queue = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		Sys.settle();
		ListView list = (ListView) queue.findViewById(android.R.id.list);
		// The two rows for one URL appear as a single entry, so three downloads give two list
		// entries.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(screen(queue).contains("  Slow Mod | Downloading | "));
		// A download queued without a description shows only title, status and progress.
		assertTrue(screen(queue).contains("  Twice Kernel | Download Complete | 100% of 0KB\n"));

		shadowOf(queue).clickMenuItem(R.id.delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel Updates?", shadowOf(dialog).getTitle().toString());
		// Confirming "Cancel Updates?" must remove both duplicate rows and the running download,
		// delete their files, empty the list and broadcast QUEUE_END.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sys.settle();
		assertTrue(Download.getDownloadsStatuses(app).isEmpty());
		assertFalse(slow.exists() || twice[0].exists() || twice[1].exists());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(Download.QUEUE_END, lastBroadcast(Download.NOTIFY_QUEUE_ACTION).getIntExtra("status", 0));
	}

	@Test
	public void installHandsOnlyFinishedDownloadsToTheInstaller() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		InstallSteps.appStarted();
		String done = server.url() + "/files/kernels/zImage";
		Download.queueDownload(app, download("Done Kernel", done, "done-zImage"));
		// Waits until the first download has finished, before the second one is queued.
		assertTrue(Sys.until(() -> Download.isDone(app, done)));
		// A server that takes the connection but has not answered yet: that download waits without a file.
		DownloadActivityTest.slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		String waiting = "http://127.0.0.1:" + DownloadActivityTest.slow.getLocalPort() + "/files/waiting.zip";
		Download.queueDownload(app, download("Waiting Mod", waiting, "waiting.zip"));
		// The waiting download counts as running even though no data has arrived.
		assertTrue(Sys.until(() -> Download.getStatus(app, waiting).getInt("status") == DownloadManager.STATUS_RUNNING));

		Activity queue = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		shadowOf(queue).clickMenuItem(R.id.install);
		Intent install = shadowOf(queue).getNextStartedActivity();
		ArrayList<Bundle> files = install.getParcelableArrayListExtra("files");
		assertEquals(1, files.size());
		// Only the finished "Done Kernel" is handed to the installer; the running download is left
		// out.
		assertEquals("Done Kernel", files.get(0).getString("title"));
		// Flashed, it leaves the queue; the waiting download stays.
		InstallSteps.install(install);
		assertTrue(InstallSteps.dialogText().startsWith("You need to reboot to finish"));
		assertFalse(Download.isDone(app, done));
		assertEquals(1, Download.getDownloadsStatuses(app).size());

		// With the finished download deleted, only the unfinished one remains. Install then starts
		// nothing and shows a toast instead.
		Download.deleteDownload(app, done, true);
		queue = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		shadowOf(queue).clickMenuItem(R.id.install);
		assertNull(shadowOf(queue).getNextStartedActivity());
		assertEquals("Update Queue Empty or Unfinished", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds the bundle Download.queueDownload takes: "file" is the URL and "destination" is a
	 * file name under OtaDownloads.
	 */
	private static Bundle download(String title, String file, String destination) {
		Bundle data = new Bundle();
		data.putString("title", title);
		data.putString("file", file);
		data.putString("destination", destination);
		return data;
	}
}
