/*
 * Tests the download screen against the shared test server. fileRow opens the OTA list and clicks
 * a category row, then a file row, to get the intent a user would start; each test builds
 * DownloadActivity from it. Progress is watched through the screen's text (screen) and the
 * broadcasts the download sends (lastBroadcast), waiting with Sys.until. slowUrl serves a download
 * from a local socket that never finishes, so a running download can be cancelled. After each test
 * every download is deleted, the catalog goes back to the sample and the slow socket is closed.
 */
package com.lannolio.alliancemanager.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.lannolio.alliancemanager.OtaActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.tools.RemoteImageActivity;
import com.lannolio.alliancemanager.tools.RemoteMultiImageActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** One download, from the OTA list's file row. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	static Server server;
	/**
	 * The socket opened by slowUrl; closing it ends both loops of its writer thread.
	 */
	static ServerSocket slow;
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.shared();
	}

	@After
	public void putBack() throws Exception {
		// Deletes every download, then settles so the service finishes before the catalog changes
		// back.
		Download.deleteAllDownloads(RuntimeEnvironment.getApplication());
		Sys.settle();
		server.setCatalog(Server.SAMPLE);
		if (slow != null) slow.close();
	}

	@Test
	public void fileRowDownloadsIntoItsDestinationWithTheServersMd5() throws Exception {
		Intent intent = fileRow("Bootanimations", "Green Bootanimation");
		Activity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		Sys.settle();
		// Title, description and the Start button, in that order.
		assertTrue(screen(activity).contains("Green Bootanimation\nGreen boot animation\nStart\n"));
		ImageView image = previewImage(activity);
		assertNotNull(image.getDrawable());
		image.performClick();
		Intent images = shadowOf(activity).getNextStartedActivity();
		assertEquals(RemoteMultiImageActivity.class.getName(), images.getComponent().getClassName());
		// This file has two preview images, so the multi-image screen opens; a file with one opens
		// the single-image screen, as the next test shows.
		assertEquals(2, images.getStringArrayExtra("files").length);
		Activity multi = Robolectric.buildActivity(RemoteMultiImageActivity.class, images).setup().get();
		Sys.settle();
		assertEquals(2, ((ViewGroup) multi.findViewById(R.id.holder)).getChildCount());

		activity.findViewById(R.id.start).performClick();
		// until gives up after 20 s and returns false, which fails the assertion.
		assertTrue(Sys.until(() -> screen(activity).contains("Download Complete\n100% of 0KB")));
		File file = new File(Environment.getExternalStorageDirectory(), "OtaDownloads/green-bootanimation.zip");
		// The saved file's MD5 must equal the md5 extra that the file row passed on from the
		// server's list.
		assertEquals(intent.getStringExtra("md5"), Download.md5sum(file.getPath()));

		shadowOf(activity).clickMenuItem(R.id.downloads);
		assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Opening the downloads list closes this screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oneImageOpensTheSingleImageScreen() throws Exception {
		Activity activity = Robolectric.buildActivity(DownloadActivity.class, fileRow("Alliance ROM Themes", "Blue Theme")).setup().get();
		Sys.settle();
		previewImage(activity).performClick();
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals(RemoteImageActivity.class.getName(), image.getComponent().getClassName());
		Activity one = Robolectric.buildActivity(RemoteImageActivity.class, image).setup().get();
		Sys.settle();
		assertNotNull(((ImageView) one.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void fileChangedAfterListingIsRetriedThenFailsAndRemoved() throws Exception {
		File catalog = temp.newFolder();
		// A catalog of one kernel file, served from files/zImage.
		Files.write(new File(catalog, "catalog.json").toPath(), ("{\"categories\": {\"kernels\": {\"title\": \"Kernels\", \"type\": \"kernels\","
				+ " \"files\": [{\"title\": \"Changing Kernel\", \"type\": \"kernel\", \"file\": \"zImage\", \"destination\": \"changing-zImage\"}]}}}")
				.getBytes(StandardCharsets.UTF_8));
		File served = new File(catalog, "files/zImage");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), "kernel as listed".getBytes(StandardCharsets.UTF_8));
		server.setCatalog(catalog);
		// The row is opened while the file still holds the listed bytes, so its md5 extra matches
		// them, not the bytes served later.
		Intent intent = fileRow("Kernels", "Changing Kernel");
		// The server now serves other bytes than those whose MD5 the list gave.
		Files.write(served.toPath(), "kernel changed after listing".getBytes(StandardCharsets.UTF_8));
		server.clear();

		Activity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		activity.findViewById(R.id.start).performClick();
		// lastBroadcast returns an empty Intent before any queue broadcast, so the status reads 0
		// until the queue ends.
		assertTrue(Sys.until(() -> lastBroadcast(Download.NOTIFY_QUEUE_ACTION).getIntExtra("status", 0) == Download.QUEUE_END));
		// One first request plus one for each retry, all for the same file.
		assertEquals(1 + Download.MAX_RETRY, server.requests.stream().filter(r -> r.path.equals("/files/zImage")).count());
		Intent last = lastBroadcast(Download.NOTIFY_PROGRESS_ACTION);
		assertEquals(DownloadManager.STATUS_FAILED, last.getIntExtra("status", 0));
		assertEquals("MD5 Check Failed", last.getStringExtra("statusText"));
		// A file failing its check is removed, and no status is kept for it.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "OtaDownloads/changing-zImage").exists());
		assertTrue(Download.getDownloadsStatuses(activity).isEmpty());
		// The screen text is the failure message, so a failed check shows what the screen held.
		assertTrue(screen(activity), screen(activity).contains("MD5 Check Failed\n"));
		// Another download's broadcast leaves the screen alone.
		activity.sendBroadcast(new Intent(Download.NOTIFY_PROGRESS_ACTION).putExtra("file", "http://127.0.0.1/other.zip").putExtra("statusText", "Download Complete"));
		Sys.settle();
		assertTrue(screen(activity).contains("MD5 Check Failed\n"));
	}

	@Test
	public void deleteCancelsTheRunningDownloadAndRemovesItsFile() throws Exception {
		// Built directly rather than from the catalog, so it carries no md5.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
				.putExtra("title", "Slow Mod").putExtra("file", slowUrl("slow-mod.zip")).putExtra("destination", "slow-mod.zip");
		// A first activity starts the download; the file appears once bytes arrive.
		Robolectric.buildActivity(DownloadActivity.class, intent).setup().get().findViewById(R.id.start).performClick();
		File file = new File(Environment.getExternalStorageDirectory(), "OtaDownloads/slow-mod.zip");
		assertTrue(Sys.until(() -> file.exists()));

		// A second screen on the same intent must show the running download.
		Activity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		Sys.settle();
		assertTrue(screen(activity).contains("Slow Mod\nDownloading\n"));
		RoboMenu menu = new RoboMenu(activity);
		// The menu is built by hand to check that delete is offered while the download runs.
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.delete));
		shadowOf(activity).clickMenuItem(R.id.delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel Download?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sys.settle();
		// Confirming the cancel closes the screen, removes the partial file and its status, and
		// broadcasts "Download Canceled".
		assertTrue(activity.isFinishing());
		assertFalse(file.exists());
		assertTrue(Download.getDownloadsStatuses(activity).isEmpty());
		assertEquals("Download Canceled", lastBroadcast(Download.NOTIFY_PROGRESS_ACTION).getStringExtra("statusText"));
	}

	/** Opens the OTA list, then the category row and the file row, as a user does; returns the intent the file row starts. */
	static Intent fileRow(String category, String title) {
		OtaActivity ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
		// Settles so the OTA list is filled before its rows are searched.
		Sys.settle();
		ListView list = (ListView) ota.findViewById(android.R.id.list);
		click(list, category);
		// The category click refills the same list with that category's files.
		Sys.settle();
		click(list, title);
		// The file row starts DownloadActivity; its intent carries the row's extras.
		Intent intent = shadowOf(ota).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void click(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matching on the row's first text line plus the line break keeps a title that only
			// begins with text from matching.
			if (Sys.texts(list.getAdapter().getView(i, null, list)).startsWith(text + "\n")) {
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		}
		// The message lists every row, so a missing title shows what was there.
		throw new AssertionError("no row " + text + " in\n" + Sys.texts(list));
	}

	/** A download URL whose server sends a byte every 50 ms, so its download keeps running. */
	static String slowUrl(String name) throws IOException {
		// Port 0 takes any free port, with a backlog of 5, on loopback only.
		slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final ServerSocket socket = slow;
		Thread thread = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					OutputStream out = s.getOutputStream();
					// It claims 100000 bytes but sends one byte per 50 ms, so finishing would take
					// 100000 × 50 ms, about 83 minutes: the download stays running for the whole
					// test.
					out.write("HTTP/1.0 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes(StandardCharsets.UTF_8));
					while (!socket.isClosed()) {
						out.write('x');
						out.flush();
						Thread.sleep(50);
					}
				} catch (Exception e) {
					// the download was removed, or the test ended
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + slow.getLocalPort() + "/files/" + name;
	}

	static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Searches newest first, so the latest broadcast of that action wins.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) return sent.get(i);
		}
		// An empty Intent lets callers read extras and get their defaults when no such broadcast
		// was sent.
		return new Intent();
	}

	static String screen(Activity activity) {
		// The decor view takes in the whole window, so every visible text on the screen is read.
		return Sys.texts(activity.getWindow().getDecorView());
	}

	/** The preview's ImageView: the fragment's root view carries the same id. */
	private static ImageView previewImage(Activity activity) {
		View root = activity.getFragmentManager().findFragmentById(R.id.image).getView();
		// findViewById(R.id.image) would return this root, so its first child is taken instead.
		return (ImageView) ((ViewGroup) root).getChildAt(0);
	}
}
