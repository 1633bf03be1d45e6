package com.lannolio.alliancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J3: the OTA browser against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtaActivityTest {
	private static Server server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.shared();
	}

	@Before
	public void clean() {
		server.clear();
	}

	@After
	public void sampleCatalog() {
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
		assertTrue(server.requests.stream().anyMatch(r -> "ping".equals(r.command) && "OtaActivity".equals(r.fields.get("caller"))));
		assertEquals(List.of("New Updates | 5 new items", "Updates | 1 updates", "Kernels | 1 kernels",
				"Bootanimations | 1 bootanimations", "Alliance ROM Themes | 2 items"), rows(ota));

		click(ota, "Alliance ROM Themes");
		assertEquals("Dark | 1 items", rows(ota).get(1));
		click(ota, "Dark");
		Sys.settle();
		assertEquals("root/visuals/Dark", lastList().fields.get("path"));
		assertTrue(rows(ota).get(0).startsWith("Dark Theme | Dark status bar"));
		ota.onBackPressed();
		assertEquals(2, rows(ota).size());
		click(ota, "Blue Theme");
		Intent download = shadowOf(ota).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("blue-theme.zip", download.getStringExtra("destination"));
		assertTrue(download.getStringExtra("file").startsWith(server.url() + "/files/visuals/"));

		ota.onBackPressed();
		Sys.settle();
		assertEquals("root", lastList().fields.get("path"));
		assertEquals(5, rows(ota).size());
		assertTrue(shadowOf(ota).clickMenuItem(R.id.downloads));
		assertEquals(DownloadsActivity.class.getName(), shadowOf(ota).getNextStartedActivity().getComponent().getClassName());
		int asked = server.requests.size();
		assertTrue(shadowOf(ota).clickMenuItem(R.id.refresh));
		Sys.settle();
		assertEquals("root", server.requests.get(asked).fields.get("path"));
		ota.onBackPressed();
		assertTrue(ota.isFinishing());
	}

	/** Categories without items are left out; themes only for a supported ROM; new items only since the last visit. */
	@Test
	public void categoriesShownOnlyWhenTheyHoldItems() throws Exception {
		File file = new File(tmp.newFolder("files"), "item.zip");
		Files.write(file.toPath(), "item".getBytes());
		file.setLastModified(System.currentTimeMillis() - 3600000);
		String item = "{\"title\": \"%s\", \"type\": \"%s\", \"file\": \"item.zip\", \"destination\": \"item.zip\"%s}";
		Files.write(new File(tmp.getRoot(), "catalog.json").toPath(), ("{\"categories\": {"
				+ "\"modems\": {\"title\": \"Modems\", \"files\": [" + String.format(item, "Other Modem", "modem", ", \"device\": \"otherphone\"") + "]},"
				+ "\"misc\": {\"title\": \"Misc\", \"files\": [" + String.format(item, "Tool", "flashable", "") + "]},"
				+ "\"visuals\": {\"title\": \"Themes\", \"files\": [" + String.format(item, "Any Theme", "theme", "") + "]}}}").getBytes());
		server.setCatalog(tmp.getRoot());
		Activity ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
		Sys.settle();
		assertEquals("ROM Customizer OTA", ota.getTitle());
		assertEquals(List.of("New Updates | 2 new items", "Misc | 1 items"), rows(ota));
		assertEquals("ROMCustomizer", lastList().fields.get("rom"));

		// The next visit, with the sample's supported ROM: asked again once the ROM is known.
		server.setCatalog(Server.SAMPLE);
		server.clear();
		ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
		Sys.settle();
		assertEquals("Alliance ROM OTA", ota.getTitle());
		assertEquals("robolectric", lastList().fields.get("rom"));
		assertFalse("0".equals(lastList().fields.get("lastcheck")));
		assertEquals(List.of("Updates | 1 updates", "Kernels | 1 kernels",
				"Bootanimations | 1 bootanimations", "Alliance ROM Themes | 2 items"), rows(ota));
	}

	private static Server.Request lastList() {
		Server.Request last = null;
		for (Server.Request request : server.requests) {
			if (request.path.equals("/listota.php")) {
				last = request;
			}
		}
		return last;
	}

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
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof MyListRow ? title.equals(((MyListRow) row).text1)
					: row instanceof Bundle && title.equals(((Bundle) row).getString("title"))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}
}
