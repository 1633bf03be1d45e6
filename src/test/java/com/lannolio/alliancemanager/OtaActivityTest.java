/*
 * Tests the OTA browser against the local Server. Activities are built with Robolectric, and
 * Sys.settle lets their work finish. Assertions read both the rows on screen and the requests the
 * server recorded. Each test starts from a cleared request record. Each test ends by deleting
 * downloads and restoring the sample catalog, so a test that loads its own catalog from a
 * temporary folder leaves the sample for the next one. lastList, rows and click are the shared
 * helpers: they read the last list request, read the visible rows and tap a row by its title.
 */
package com.lannolio.alliancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannolio.alliancemanager.download.Download;
import com.lannolio.alliancemanager.download.DownloadActivity;
import com.lannolio.alliancemanager.download.DownloadsActivity;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.superclasses.MyListRow;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The OTA browser against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtaActivityTest {
	/**
	 * Shared by every test in the class; its requests list is what lastList and the request counts
	 * read.
	 */
	private static Server server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.shared();
	}

	@Before
	public void clean() {
		// Clearing before each test keeps requests from earlier tests out of lastList and out of
		// the request indexes.
		server.clear();
	}

	@After
	public void sampleCatalog() {
		// Runs after each test, even a failed one, so finished downloads and a swapped catalog do
		// not carry into the next test.
		Download.deleteAllDownloads(RuntimeEnvironment.getApplication());
		server.setCatalog(Server.SAMPLE);
	}

	@Test
	public void browseFromGeneralRow() {
		Activity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		Sys.settle();
		// The General list is built when the tab is shown: the next time, it holds the ROM's name.
		app.getActionBar().setSelectedNavigationItem(1);
		Sys.settle();
		app.getActionBar().setSelectedNavigationItem(0);
		Sys.settle();
		click(app, "Alliance ROM OTA");
		Activity ota = Robolectric.buildActivity(OtaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Sys.settle();
		assertEquals("Alliance ROM OTA", ota.getTitle());
		// The screen pings the server with its own class name as the caller field.
		assertTrue(server.requests.stream().anyMatch(r -> "ping".equals(r.command) && "OtaActivity".equals(r.fields.get("caller"))));
		assertEquals(List.of("New Updates | 5 new items", "Updates | 1 updates", "Kernels | 1 kernels",
				"Bootanimations | 1 bootanimations", "Alliance ROM Themes | 2 items"), rows(ota));

		click(ota, "Alliance ROM Themes");
		// Opening the themes category replaces the rows; its Dark subfolder is row 1.
		assertEquals("Dark | 1 items", rows(ota).get(1));
		click(ota, "Dark");
		Sys.settle();
		// Opening Dark asks the server for that folder, so the last list request names
		// root/visuals/Dark.
		assertEquals("root/visuals/Dark", lastList().fields.get("path"));
		assertTrue(rows(ota).get(0).startsWith("Dark Theme | Dark status bar"));
		ota.onBackPressed();
		// Back from Dark shows the themes category again, two rows.
		assertEquals(2, rows(ota).size());
		click(ota, "Blue Theme");
		// An item row starts the download screen with the file's server URL and the local name to
		// save it under.
		Intent download = shadowOf(ota).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("blue-theme.zip", download.getStringExtra("destination"));
		assertTrue(download.getStringExtra("file").startsWith(server.url() + "/files/visuals/"));

		ota.onBackPressed();
		Sys.settle();
		// Back from the category lists the root folder again, five rows.
		assertEquals("root", lastList().fields.get("path"));
		assertEquals(5, rows(ota).size());
		assertTrue(shadowOf(ota).clickMenuItem(R.id.downloads));
		assertEquals(DownloadsActivity.class.getName(), shadowOf(ota).getNextStartedActivity().getComponent().getClassName());
		// The request count before the tap is the index of the first request the refresh sends.
		int asked = server.requests.size();
		assertTrue(shadowOf(ota).clickMenuItem(R.id.refresh));
		Sys.settle();
		assertEquals("root", server.requests.get(asked).fields.get("path"));
		ota.onBackPressed();
		// At the root, Back finishes the activity.
		assertTrue(ota.isFinishing());
	}

	/** Categories without items are left out; themes only for a supported ROM; new items only since the last visit. */
	@Test
	public void categoriesShownOnlyWhenTheyHoldItems() throws Exception {
		// Dated an hour before now; on this first visit the screen counts the shown items as new.
		File file = new File(tmp.newFolder("files"), "item.zip");
		Files.write(file.toPath(), "item".getBytes());
		file.setLastModified(System.currentTimeMillis() - 3600000);
		// Item template: title, type, then an optional extra field such as a device.
		String item = "{\"title\": \"%s\", \"type\": \"%s\", \"file\": \"item.zip\", \"destination\": \"item.zip\"%s}";
		// Three categories: Modems holds only an item for another device, Misc a plain flashable,
		// and Themes a theme.
		Files.write(new File(tmp.getRoot(), "catalog.json").toPath(), ("{\"categories\": {"
				+ "\"modems\": {\"title\": \"Modems\", \"files\": [" + String.format(item, "Other Modem", "modem", ", \"device\": \"otherphone\"") + "]},"
				+ "\"misc\": {\"title\": \"Misc\", \"files\": [" + String.format(item, "Tool", "flashable", "") + "]},"
				+ "\"visuals\": {\"title\": \"Themes\", \"files\": [" + String.format(item, "Any Theme", "theme", "") + "]}}}").getBytes());
		server.setCatalog(tmp.getRoot());
		Activity ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
		Sys.settle();
		assertEquals("ROM Customizer OTA", ota.getTitle());
		// Modems is left out because its one item is for another device, and Themes because this
		// ROM is not supported for themes.
		assertEquals(List.of("New Updates | 2 new items", "Misc | 1 items"), rows(ota));
		// When the ROM is not known, the list request names ROMCustomizer.
		assertEquals("ROMCustomizer", lastList().fields.get("rom"));

		// The next visit, with the sample's supported ROM: asked again once the ROM is known.
		server.setCatalog(Server.SAMPLE);
		server.clear();
		ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
		Sys.settle();
		assertEquals("Alliance ROM OTA", ota.getTitle());
		assertEquals("robolectric", lastList().fields.get("rom"));
		// lastcheck now carries the earlier visit rather than 0, and New Updates drops out of the
		// rows.
		assertFalse("0".equals(lastList().fields.get("lastcheck")));
		assertEquals(List.of("Updates | 1 updates", "Kernels | 1 kernels",
				"Bootanimations | 1 bootanimations", "Alliance ROM Themes | 2 items"), rows(ota));
	}

	/** In a scrolled list a download's status is drawn on its own row, the others keep theirs, and a row reused for another file drops it. */
	@Test
	public void statusStaysOnItsRowWhenScrolled() throws Exception {
		File files = tmp.newFolder("files");
		StringBuilder items = new StringBuilder();
		// Twenty files of i*2048 bytes each, so every row's size differs; File 8 is 16384 bytes,
		// shown as 16KB.
		for (int i = 1; i <= 20; i++) {
			Files.write(new File(files, i + ".zip").toPath(), new byte[i * 2048]);
			items.append(i > 1 ? "," : "").append(String.format("{\"title\": \"File %d\", \"type\": \"flashable\", \"file\": \"%d.zip\", \"destination\": \"ota-%d.zip\"}", i, i, i));
		}
		Files.write(new File(tmp.getRoot(), "catalog.json").toPath(), ("{\"categories\": {\"misc\": {\"title\": \"Misc\", \"files\": [" + items + "]}}}").getBytes());
		server.setCatalog(tmp.getRoot());
		ActivityController<OtaActivity> controller = Robolectric.buildActivity(OtaActivity.class).setup();
		OtaActivity ota = controller.get();
		Sys.settle();
		click(ota, "Misc");
		Sys.settle();
		ListView list = (ListView) ota.findViewById(android.R.id.list);
		// Position p holds File p+1, so position 6 puts File 7 at the top once the looper lets the
		// list lay out.
		list.setSelection(6);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(6, list.getFirstVisiblePosition());

		click(ota, "File 8");
		// The OTA screen is paused while the download screen runs and resumed after, as when a
		// user comes back to it.
		controller.pause();
		Robolectric.buildActivity(DownloadActivity.class, shadowOf(ota).getNextStartedActivity()).setup().get().findViewById(R.id.start).performClick();
		// Waits until the download of 8.zip is marked done before resuming.
		assertTrue(Sys.until(() -> Download.isDone(ota, server.url() + "/files/8.zip")));
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// With File 7 at the top, child i shows File 7+i.
			int file = list.getFirstVisiblePosition() + i + 1;
			assertEquals("File " + file, ((TextView) row.findViewById(R.id.title)).getText().toString());
			// Only File 8's row shows the status holder, with "100% of 16KB". Every other row
			// keeps its plain size from Download.computeSize.
			assertEquals(file == 8 ? View.VISIBLE : View.GONE, row.findViewById(R.id.status_holder).getVisibility());
			assertEquals(file == 8 ? "100% of 16KB" : Download.computeSize(file * 2048, true), ((TextView) row.findViewById(R.id.bytes)).getText().toString());
		}
		// Scrolled on a row at a time, rows leaving at the top come back for the files below.
		while (list.getFirstVisiblePosition() < 12) {
			// Once position 12 (File 13) is first, File 8's row is off screen, so every visible
			// row, reused or not, must have hidden its status.
			list.scrollListBy(list.getChildAt(0).getHeight());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.status_holder).getVisibility());
		}
	}

	/**
	 * Returns the last request to /listota.php since the clear, or null if there was none; each
	 * match overwrites the previous one, so the final match wins.
	 */
	private static Server.Request lastList() {
		Server.Request last = null;
		for (Server.Request request : server.requests) {
			if (request.path.equals("/listota.php")) {
				last = request;
			}
		}
		return last;
	}

	/**
	 * The list's texts split into lines, trimmed, with blank lines dropped.
	 */
	private static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (String line : Sys.texts(list).split("\n")) {
			if (!line.trim().isEmpty()) {
				rows.add(line.trim());
			}
		}
		return rows;
	}

	/** Taps the list row with the title, as a user does. */
	private static void click(Activity activity, String title) {
		// Rows are either MyListRow, matched on text1, or Bundle, matched on its title. The first
		// match is clicked, and a missing title fails with an AssertionError.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof MyListRow ? title.equals(((MyListRow) row).text1)
					: row instanceof Bundle && title.equals(((Bundle) row).getString("title"))) {
				// Clicks with a null view and the position as both position and id.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}
}
