/*
 * Opens ZipBrowseActivity on a zip written fresh for each test. The tests check the long-tap
 * options per entry, the messages shown when a delete or an extract fails, and the extraction of a
 * folder that exists only as the prefix of an entry name. The dialog and list helpers come from
 * RootBrowseActivityTest. Extractions land in external storage, as the asserted "already exists"
 * message shows.
 */
package com.lannolio.alliancemanager.rootbrowser;

import static com.lannolio.alliancemanager.RootBrowseActivityTest.longTap;
import static com.lannolio.alliancemanager.RootBrowseActivityTest.message;
import static com.lannolio.alliancemanager.RootBrowseActivityTest.options;
import static com.lannolio.alliancemanager.RootBrowseActivityTest.press;
import static com.lannolio.alliancemanager.RootBrowseActivityTest.select;
import static com.lannolio.alliancemanager.RootBrowseActivityTest.started;
import static com.lannolio.alliancemanager.RootBrowseActivityTest.tap;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.tools.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules of zip files: the options per zip entry, a failed delete, a folder the zip only implies. */
@RunWith(RobolectricTestRunner.class)
public class ZipItemHandlerTest {
	/** Named for this run: other runs of the suite may share the phone. */
	private static final String DIR = "/data/local/tmp/ZipItemHandlerTest" + ProcessHandle.current().pid();
	private ZipBrowseActivity zip;
	private ListView entries;

	@Before
	public void scratch() throws Exception {
		MyUtils.su("rm -rf " + DIR + "; mkdir -p " + DIR);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(DIR + "/pack.zip"));
		// docs/readme.txt makes docs a folder that has no entry of its own.
		for (String name : new String[] {"docs/readme.txt", "pic.png", "data.bin", "big.bin"}) {
			out.putNextEntry(new ZipEntry(name));
			// Every entry is 3 zero bytes except big.bin, which has 102400.
			out.write(new byte[name.startsWith("big") ? 102400 : 3]);
		}
		out.close();
		zip = Robolectric.buildActivity(ZipBrowseActivity.class, new Intent().putExtra("path", DIR + "/pack.zip")).setup().get();
		entries = zip.getListView();
	}

	@After
	public void clean() {
		MyUtils.su("rm -rf " + DIR);
	}

	@Test
	public void optionsFollowTheEntry() {
		assertEquals(Arrays.asList("View Image", "Extract", "Delete", "Refresh"), offered("pic.png"));
		assertEquals(Arrays.asList("View As Text", "Extract", "Delete", "Refresh"), offered("data.bin"));
		// big.bin differs from data.bin only in its name and its 102400 bytes, and it loses View
		// As Text.
		assertEquals(Arrays.asList("Extract", "Delete", "Refresh"), offered("big.bin"));
		// The implied folder offers neither a view nor Delete.
		assertEquals(Arrays.asList("Extract", "Refresh"), offered("docs"));
		// Tapping docs opens it, so readme.txt is then listed by its bare name.
		tap(entries, "docs", null);
		assertEquals(Arrays.asList("View", "Extract", "Delete", "Refresh"), offered("readme.txt"));
	}

	@Test
	public void failedDeleteShowsItsErrorLines() {
		MyUtils.installBinAssets(zip, false);
		// Removes data.bin from the archive while the screen still lists it, so the screen's own
		// delete then fails.
		MyUtils.su("zip -q -d " + DIR + "/pack.zip data.bin");
		longTap(entries, "data.bin", "Delete");
		press(AlertDialog.BUTTON_POSITIVE);
		// zip tells why on stdout, so its error lines are none.
		assertEquals("Delete Item Error: []", message());
	}

	@Test
	public void failedExtractIsShown() {
		// A directory named data.bin at the destination occupies the place where the extracted
		// file would be written.
		new File(Environment.getExternalStorageDirectory(), "data.bin").mkdirs();
		longTap(entries, "data.bin", "Extract");
		select(zip, started(zip, ZipExtractDestinationActivity.class), R.id.refresh);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Extract Item Error!", message());
	}

	@Test
	public void folderTheZipOnlyImpliesIsExtracted() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		// The second extraction finds the docs folder left by the first and asks before going on.
		for (int time = 0; time < 2; time++) {
			longTap(entries, "docs", "Extract");
			select(zip, started(zip, ZipExtractDestinationActivity.class), R.id.refresh);
		}
		assertEquals("docs already exists in " + docs.getParent() + "!", message());
		MyUtils.su("rm " + docs + "/readme.txt");
		// Answering yes extracts again, which brings back the deleted readme.txt with its 3 bytes.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, Files.size(new File(docs, "readme.txt").toPath()));
	}

	private List<String> offered(String entry) {
		longTap(entries, entry, null);
		return options();
	}
}
