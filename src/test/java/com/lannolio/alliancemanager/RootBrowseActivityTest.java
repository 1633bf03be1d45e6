/*
 * Tests the root browser in a scratch folder that MyUtils.su creates before each test and removes
 * after it. The helpers act as a user would. open taps folders along a path, tap and longTap press
 * a row and pick an option from the dialog it opens, and started builds the activity the last tap
 * launched. started keeps that launch intent in the static request field. select then presses a
 * picker's button and hands the picker's result back to the caller, so a select must follow the
 * started call for that picker. Rows are looked up by name, and the position is shifted by one for
 * the header row.
 */
package com.lannolio.alliancemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannolio.alliancemanager.fragments.GeneralListFragment;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.rootbrowser.FileInfoActivity;
import com.lannolio.alliancemanager.rootbrowser.FilePermissionActivity;
import com.lannolio.alliancemanager.rootbrowser.RootBrowseDestinationActivity;
import com.lannolio.alliancemanager.rootbrowser.ViewAsTextActivity;
import com.lannolio.alliancemanager.rootbrowser.ViewAsTextZipActivity;
import com.lannolio.alliancemanager.rootbrowser.ZipBrowseActivity;
import com.lannolio.alliancemanager.rootbrowser.ZipExtractDestinationActivity;
import com.lannolio.alliancemanager.superclasses.MyBrowserListRow;
import com.lannolio.alliancemanager.superclasses.MyListRow;
import com.lannolio.alliancemanager.superclasses.MyZipEntry;
import com.lannolio.alliancemanager.tools.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The root browser, its file operations and zip files, in a scratch folder on the phone. */
@RunWith(RobolectricTestRunner.class)
public class RootBrowseActivityTest {
	/** Named for this run: other runs of the suite may share the phone. */
	private static final String DIR = "/data/local/tmp/RootBrowseActivityTest" + ProcessHandle.current().pid();
	/**
	 * Set by started and read by select, which passes it back as the request the result answers.
	 */
	private static Intent request;

	@BeforeClass
	public static void startServer() throws Exception {
		Server.shared();
	}

	@Before
	public void scratch() throws Exception {
		// Recreates the scratch folder with an empty sub folder and note.txt: two 6-byte lines, 12
		// bytes in all, at mode 644.
		MyUtils.su("rm -rf " + DIR + " && mkdir -p " + DIR + "/sub && printf 'hello\\nworld\\n' > " + DIR + "/note.txt && chmod 644 " + DIR + "/note.txt");
		// pack.zip holds a file inside a docs folder, a real image for View Image, and a
		// three-byte top.bin for Extract and Delete.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(DIR + "/pack.zip"));
		zip.putNextEntry(new ZipEntry("docs/readme.txt"));
		zip.write("inside\n".getBytes());
		zip.putNextEntry(new ZipEntry("img.png"));
		zip.write(Files.readAllBytes(new File("src/main/res/drawable/file.png").toPath()));
		zip.putNextEntry(new ZipEntry("top.bin"));
		zip.write(new byte[] {1, 2, 3});
		zip.close();
	}

	@After
	public void clean() {
		// Runs after each test, even a failed one, so nothing is left in /data/local/tmp.
		MyUtils.su("rm -rf " + DIR);
	}

	@Test
	public void browseFromTheGeneralRow() {
		Activity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		Sys.settle();
		ListView general = ((GeneralListFragment) app.getFragmentManager().findFragmentByTag("general")).getListView();
		for (int i = 0; i < general.getAdapter().getCount(); i++) {
			Object row = general.getAdapter().getItem(i);
			// The Root Browser row is found by its title rather than by its position.
			if (row instanceof MyListRow && "Root Browser".equals(((MyListRow) row).text1)) shadowOf(general).performItemClick(i);
		}
		RootBrowseActivity browser = started(app, RootBrowseActivity.class);
		ListView list = browser.getListView();
		String root = Sys.texts(list);
		// The root listing starts with the "/" header, and rows read name | type | ...; system,
		// data and cache must be present.
		assertTrue(root, root.startsWith("  /\n") && root.contains("  system | dir | ") && root.contains("  data | dir | ") && root.contains("  cache | dir | "));
		// With no external SD prefs set, its button is hidden.
		assertEquals(View.GONE, browser.findViewById(R.id.externalsd_button).getVisibility());

		// A 3G truncate gives 3221225472 bytes, which the row must show as 3.00 GB.
		MyUtils.su("truncate -s 3G " + DIR + "/big.img");
		open(list, DIR);
		String folder = Sys.texts(list);
		assertTrue(folder, folder.contains("  big.img | img | 3.00 GB | "));
		// Rows read name | type | size | date as yyyy-mm-dd hh:mm; note.txt's 12 bytes show as 12
		// B.
		assertTrue(folder, folder.startsWith("  " + DIR + "\n") && folder.matches("(?s).*  note\\.txt \\| txt \\| 12 B \\| \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n.*")
				&& folder.contains("  pack.zip | zip | ") && folder.contains("  sub | dir | "));
		// Mode 644 shows as readable and writable but not executable.
		assertEquals("can_read can_write cant_execute", rights(list, "note.txt"));
		// A file made outside the browser appears only after refresh.
		MyUtils.su("touch " + DIR + "/later.txt");
		click(browser, R.id.refresh);
		assertTrue(names(list).contains("later.txt"));

		// Back climbs to the parent folder.
		browser.onBackPressed();
		Sys.settle();
		assertEquals("/data/local/tmp", header(list));
		click(browser, R.id.sdcard_button);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), header(list));
		click(browser, R.id.root_button);
		assertEquals("/", header(list));
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void externalSdButtonFollowsTheDevicePrefs() {
		// The prefs point the external SD at the scratch folder and mark it mounted before the
		// browser is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("device", 0).edit().putString("externalSD", DIR).putBoolean("externalSDmounted", true).commit();
		RootBrowseActivity browser = browser();
		assertEquals(View.VISIBLE, browser.findViewById(R.id.externalsd_button).getVisibility());
		click(browser, R.id.externalsd_button);
		assertEquals(DIR, header(browser.getListView()));
		// The mounted flag is read again when the button is clicked: turned off later, it gives
		// the error instead.
		browser.getSharedPreferences("device", 0).edit().putBoolean("externalSDmounted", false).commit();
		click(browser, R.id.externalsd_button);
		assertEquals("External Storage is not mounted!", message());
	}

	@Test
	public void fileOperations() throws Exception {
		RootBrowseActivity browser = browser();
		ListView list = browser.getListView();
		open(list, DIR);
		// View shows the text inside the app, while Open hands an ACTION_VIEW intent of type
		// text/plain to other apps.
		tap(list, "note.txt", "View");
		assertEquals("hello\nworld\n", ((TextView) started(browser, ViewAsTextActivity.class).findViewById(R.id.text)).getText().toString());
		tap(list, "note.txt", "Open");
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, "text/plain", DIR + "/note.txt"), Arrays.asList(view.getAction(), view.getType(), view.getData().getPath()));
		tap(list, "note.txt", "Info");
		String info = Sys.texts(started(browser, FileInfoActivity.class).getWindow().getDecorView());
		assertTrue(info, info.startsWith("note.txt\nPath\n" + DIR + "\nSize\n12 B\n"));

		tap(list, "note.txt", "Permissions");
		Activity permissions = started(browser, FilePermissionActivity.class);
		((CheckBox) permissions.findViewById(R.id.others_write)).setChecked(true);
		// Adding write for others turns 644 into 646, -rw-r--rw-.
		select(browser, permissions, R.id.button);
		assertTrue(ls("note.txt").startsWith("-rw-r--rw- root"));

		tap(list, "note.txt", "Copy");
		RootBrowseDestinationActivity destination = started(browser, RootBrowseDestinationActivity.class);
		open(destination.getListView(), DIR + "/sub");
		// Pressing the picker's refresh button and returning its result copies into sub; the copy
		// keeps the 646 mode.
		select(browser, destination, R.id.refresh);
		assertTrue(ls("sub/note.txt").startsWith("-rw-r--rw- root"));

		tap(list, "note.txt", "Move");
		destination = started(browser, RootBrowseDestinationActivity.class);
		click(destination, R.id.sdcard_button);
		// Moving to the SD card takes note.txt out of the scratch folder, leaving pack.zip and
		// sub.
		select(browser, destination, R.id.refresh);
		assertEquals("hello\nworld\n", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "note.txt").toPath())));
		assertEquals(Arrays.asList("pack.zip", "sub"), names(list));

		longTap(list, "sub", "Rename");
		name("box");
		// The same name, or none, is taken: no Overwrite, which would remove the folder or the item.
		for (String same : new String[] {"box", ""}) {
			longTap(list, "box", "Rename");
			name(same);
			// For these names the positive Overwrite button is hidden, and the neutral button
			// leaves the dialog.
			assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
			press(AlertDialog.BUTTON_NEUTRAL);
		}
		// The create options act on the folder shown, not on the long-pressed row, so new.txt and
		// newdir appear beside box.
		longTap(list, "box", "Create Empty File");
		name("new.txt");
		longTap(list, "box", "Create New Folder");
		name("newdir");
		assertEquals(Arrays.asList("box", "new.txt", "newdir", "pack.zip"), names(list));
		// box kept the copied note's mode, and an empty new file comes out as -rw-rw-rw-.
		assertTrue(ls("box/note.txt").startsWith("-rw-r--rw- ") && ls("new.txt").startsWith("-rw-rw-rw- "));
		// Deleting a folder asks first; confirming removes box from the list.
		longTap(list, "box", "Delete");
		assertEquals("Are you sure that you want to delete this folder?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("new.txt", "newdir", "pack.zip"), names(list));
	}

	@Test
	public void zipFiles() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		RootBrowseActivity browser = browser();
		ListView list = browser.getListView();
		open(list, DIR);
		tap(list, "pack.zip", "Explore Zip");
		ZipBrowseActivity zip = started(browser, ZipBrowseActivity.class);
		ListView entries = zip.getListView();
		// Entries are listed one level at a time: the top holds the docs folder and two files.
		assertEquals(Arrays.asList("docs", "img.png", "top.bin"), names(entries));
		// A folder entry brings up no options dialog: tapping it opens it, and the header becomes
		// /docs.
		tap(entries, "docs", null);
		assertEquals("/docs", header(entries));
		tap(entries, "readme.txt", "View");
		assertEquals("inside\n", ((TextView) started(zip, ViewAsTextZipActivity.class).findViewById(R.id.text)).getText().toString());
		// Back in the zip browser climbs from /docs to the top level, where img.png is.
		zip.onBackPressed();
		tap(entries, "img.png", "View Image");
		assertNotNull(((ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.image)).getDrawable());

		tap(entries, "top.bin", "Extract");
		// Confirmed as the picker opens, the destination is the SD card's root, where top.bin
		// lands.
		select(zip, started(zip, ZipExtractDestinationActivity.class), R.id.refresh);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(sd, "top.bin").toPath()));
		MyUtils.installBinAssets(zip, false);
		tap(entries, "top.bin", "Delete");
		press(AlertDialog.BUTTON_POSITIVE);
		// After confirming, top.bin is gone from the listing.
		assertEquals(Arrays.asList("docs", "img.png"), names(entries));

		// Extract Zip unpacks the whole archive into a folder named after it, pack, keeping
		// docs/readme.txt.
		tap(list, "pack.zip", "Extract Zip");
		select(browser, started(browser, ZipExtractDestinationActivity.class), R.id.refresh);
		assertEquals("inside\n", new String(Files.readAllBytes(new File(sd, "pack/docs/readme.txt").toPath())));
	}

	private static String ls(String name) {
		// The single quotes keep a name as one argument to ls -l run through su.
		return MyUtils.su("ls -l '" + DIR + "/" + name + "'");
	}

	/** The read, write and execute marks a row shows, by drawable name. */
	private static String rights(ListView list, String name) {
		// Builds the row's view and names the drawable each mark came from, e.g. "can_read
		// can_write cant_execute".
		View row = list.getAdapter().getView(position(list, name), null, list);
		String marks = "";
		for (int id : new int[] {R.id.can_read, R.id.can_write, R.id.can_execute}) {
			int drawable = shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
			marks += (marks.isEmpty() ? "" : " ") + list.getResources().getResourceEntryName(drawable);
		}
		return marks;
	}

	/**
	 * Builds the browser and settles, so its first listing is ready.
	 */
	public static RootBrowseActivity browser() {
		RootBrowseActivity browser = Robolectric.buildActivity(RootBrowseActivity.class).setup().get();
		Sys.settle();
		return browser;
	}

	/** The names of the rows (files or zip entries), headers left out. */
	public static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof MyBrowserListRow) names.add(((MyBrowserListRow) row).filename);
			if (row instanceof MyZipEntry) names.add(((MyZipEntry) row).getName());
		}
		return names;
	}

	private static int position(ListView list, String name) {
		assertTrue(name + " in " + names(list), names(list).contains(name));
		// A name's adapter position is its index among the named rows plus one for the header at
		// position 0. The check fails with the list of names when the name is absent.
		return names(list).indexOf(name) + 1;
	}

	public static String header(ListView list) {
		// The first line shown, which is the path of the folder on screen.
		return Sys.texts(list).split("\n")[0].trim();
	}

	/** Taps the row, then the option (if any) of the options dialog it brings up; longTap long-presses it. */
	public static void tap(ListView list, String name, String option) {
		list.performItemClick(null, position(list, name), 0);
		choose(option);
	}

	public static void longTap(ListView list, String name, String option) {
		// Calls the long-click listener directly with a null view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, name), 0);
		choose(option);
	}

	/** Taps the folders of the path one by one, from the folder shown. */
	public static void open(ListView list, String path) {
		// The leading slash is dropped and each part is tapped in turn. From / this reaches an
		// absolute path, e.g. /data/local/tmp taps data, local, tmp.
		for (String folder : path.substring(1).split("/")) tap(list, folder, null);
	}

	public static List<String> options() {
		List<String> options = new ArrayList<String>();
		for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) options.add(item.toString());
		return options;
	}

	/**
	 * Settles first so the dialog the tap opened exists. A null option, used for folders, only
	 * settles.
	 */
	private static void choose(String option) {
		Sys.settle();
		if (option == null) return;
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(options().indexOf(option));
		Sys.settle();
	}

	public static void name(String name) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_password)).setText(name);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Sys.settle();
	}

	public static String message() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void click(Activity activity, int button) {
		activity.findViewById(button).performClick();
		Sys.settle();
	}

	/** Opens the screen the caller started last (for a result or not). */
	public static <T extends Activity> T started(Activity caller, Class<T> screen) {
		// Kept for select, which answers this request.
		request = shadowOf(caller).getNextStartedActivity();
		assertEquals(screen.getName(), request.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, request).setup().get();
		Sys.settle();
		return activity;
	}

	/** Presses the picker's button and hands its result back to the caller, as Android does. */
	public static void select(Activity caller, Activity picker, int button) {
		picker.findViewById(button).performClick();
		// The picker's result code and intent go back to the caller with the saved request.
		shadowOf(caller).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Sys.settle();
	}
}
