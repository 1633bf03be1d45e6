/*
 * Runs RootItemHandler, and the file info and permission screens, against real files made through
 * MyUtils.su in scratch folders under /data/local/tmp, /system and /preload. scratch rebuilds the
 * fixtures and a fresh browser before each test. clean then removes the folders, /preload itself
 * and any mount-table lines naming this run. row looks a name up in MyUtils.listRootFolder's
 * listing, and each test drives a handler built from that row. Sys.settle waits for the handler's
 * commands before results are read from disk, from the mount table or from the browser's message.
 */
package com.lannolio.alliancemanager.rootbrowser;

import static com.lannolio.alliancemanager.RootBrowseActivityTest.browser;
import static com.lannolio.alliancemanager.RootBrowseActivityTest.message;
import static com.lannolio.alliancemanager.RootBrowseActivityTest.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.RootBrowseActivity;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.superclasses.MyBrowserListRow;
import com.lannolio.alliancemanager.tools.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the file operations: the options per type and rights, the move commands, the remounts, chmod numbers from the check boxes. */
@RunWith(RobolectricTestRunner.class)
public class RootItemHandlerTest {
	/** Named for this run: other runs of the suite may share the phone. */
	private static final String NAME = "RootItemHandlerTest" + ProcessHandle.current().pid();
	private static final String DIR = "/data/local/tmp/" + NAME;
	private static final String SYSTEM = "/system/" + NAME;
	private static final String PRELOAD = "/preload/" + NAME;
	/**
	 * Read as the mount table: mountLine searches it, and one test appends a /preload entry to it.
	 */
	private static final String MOUNTS = "/data/local/tmp/mounts";
	private RootBrowseActivity browser;
	private String sd;

	@BeforeClass
	public static void startServer() throws Exception {
		Server.shared();
	}

	@Before
	public void scratch() {
		// Fixtures: a.txt is owned by nobody with mode 640, and ro.txt has mode 444. b.zip is a
		// 22-byte empty zip archive, the end-of-central-directory signature plus 18 zero bytes.
		// sub/c has mode 4755 for the permission test. rm -rf is joined with ';' so that a missing
		// folder does not stop the mkdir chain that follows.
		MyUtils.su("rm -rf " + DIR + " " + SYSTEM + " " + PRELOAD + "; mkdir -p " + DIR + "/sub " + SYSTEM + " " + PRELOAD + " && cd " + DIR
				+ " && echo text > a.txt && chown nobody a.txt && chmod 640 a.txt && echo ro > ro.txt && chmod 444 ro.txt && "
				+ "printf 'PK\\005\\006' > b.zip && dd if=/dev/zero bs=18 count=1 >> b.zip && touch sub/c && chmod 4755 sub/c");
		browser = browser();
		sd = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@After
	public void clean() {
		// sed deletes only the mount lines containing NAME, which is the line systemAndPreload
		// adds; rmdir removes /preload only if it is left empty.
		MyUtils.su("rm -rf " + DIR + " " + SYSTEM + " " + PRELOAD + "; rmdir /preload; sed -i '/" + NAME + "/d' " + MOUNTS);
	}

	@Test
	public void optionsFollowTypeAndRights() {
		// These are the nine options every writable item gets; each expected list puts the
		// type-specific options first, as plus builds it.
		List<String> all = Arrays.asList("Copy", "Move", "Rename", "Delete", "Permissions", "Info", "Create New Folder", "Create Empty File", "Refresh");
		assertEquals(plus(all, "View", "Open"), offered(row(DIR, "a.txt")));
		assertEquals(plus(all, "Explore Zip", "Extract Zip", "View As Text", "Open"), offered(row(DIR, "b.zip")));
		// A folder gets just the nine. For ro.txt below, subList(5, 9) keeps Info, Create New
		// Folder, Create Empty File and Refresh, and plus puts View, Open and Copy before them.
		assertEquals(all, offered(row(DIR, "sub")));
		// A file root owns without write rights can only be read.
		assertEquals(plus(all.subList(5, 9), "View", "Open", "Copy"), offered(row(DIR, "ro.txt")));
		// No permissions on the sdcard; on /dev only Info.
		MyUtils.su("touch " + sd + "/d");
		assertFalse(offered(row(sd, "d")).contains("Permissions"));
		assertEquals(Arrays.asList("Info", "Refresh"), offered(row("/dev", "null")));
	}

	@Test
	public void moveAcrossMountPointsCopiesThenRemoves() throws Exception {
		// A changed inode shows the file was copied and its source removed; an unchanged inode
		// shows a rename within one mount.
		long inode = inode(DIR + "/a.txt");
		new RootItemHandler(browser, row(DIR, "a.txt")).moveDestination(sd, "a.txt");
		Sys.settle();
		assertFalse(new File(DIR, "a.txt").exists());
		assertEquals("text\n", new String(Files.readAllBytes(new File(sd, "a.txt").toPath())));
		assertNotEquals(inode, inode(sd + "/a.txt"));
		// The copy keeps owner nobody and mode 640, which ls -l prints as -rw-r-----.
		assertTrue(MyUtils.su("ls -l " + sd + "/a.txt").startsWith("-rw-r----- nobody"));

		inode = inode(DIR + "/ro.txt");
		new RootItemHandler(browser, row(DIR, "ro.txt")).moveDestination(DIR + "/sub", "ro.txt");
		Sys.settle();
		// DIR and DIR/sub share a mount, so this move keeps the inode.
		assertEquals(inode, inode(DIR + "/sub/ro.txt"));

		// The folder moved to sd carries ro.txt, which was moved into it just above.
		new RootItemHandler(browser, row(DIR, "sub")).moveDestination(sd, "sub");
		Sys.settle();
		assertFalse(new File(DIR, "sub").exists());
		assertTrue(new File(sd, "sub/ro.txt").exists());
	}

	@Test
	public void systemAndPreloadAreRemountedForTheCommand() throws Exception {
		new RootItemHandler(browser, row(DIR, "a.txt")).copyDestination(SYSTEM, "a.txt");
		Sys.settle();
		assertTrue(new File(SYSTEM, "a.txt").exists());
		// After the copy, /system is remounted back to read-only.
		assertTrue(mountLine(" /system ").contains(" ro,"));

		new RootItemHandler(browser, row(DIR, "a.txt")).copyDestination(PRELOAD, "a.txt");
		Sys.settle();
		// /preload has no line in the mount table yet, so the remount fails and nothing is copied.
		assertEquals("Command copy failed!\nRemount Failed!\n", message());
		assertFalse(new File(PRELOAD, "a.txt").exists());
		// A move removes its source there, so it needs the source's mount writable too.
		MyUtils.su("echo b > " + PRELOAD + "/b.txt");
		new RootItemHandler(browser, row(PRELOAD, "b.txt")).moveDestination(DIR, "b.txt");
		Sys.settle();
		assertEquals("Command move failed!\nRemount Failed!\n", message());
		assertTrue(new File(PRELOAD, "b.txt").exists());

		// With a /preload line in the table the remount succeeds and the copy lands, and
		// afterwards the line reads ro again.
		MyUtils.su("echo '/dev/block/" + NAME + " /preload ext4 ro,relatime 0 0' >> " + MOUNTS);
		new RootItemHandler(browser, row(DIR, "a.txt")).copyDestination(PRELOAD, "a.txt");
		Sys.settle();
		assertTrue(new File(PRELOAD, "a.txt").exists());
		assertTrue(mountLine(NAME).contains(" ro,"));
	}

	@Test
	public void permissionCheckBoxesGiveTheChmodNumber() {
		MyBrowserListRow c = row(DIR + "/sub", "c");
		Intent item = new Intent().putExtra("input", c.input).putExtra("path", c.path);
		Activity info = Robolectric.buildActivity(FileInfoActivity.class, item).setup().get();
		Sys.settle();
		// Mode 4755 is setuid with owner rwx, group r-x and others r-x; these five boxes are some
		// of the set bits that the info screen must show checked.
		for (int id : new int[] {R.id.suid, R.id.owner_read, R.id.group_read, R.id.group_execute, R.id.others_read}) {
			assertEquals(R.drawable.btn_check_on_holo_dark, shadowOf(((ImageView) info.findViewById(id)).getDrawable()).getCreatedFromResId());
		}
		FilePermissionActivity permissions = Robolectric.buildActivity(FilePermissionActivity.class, item).setup().get();
		Sys.settle();
		permissions.findViewById(R.id.button).performClick();
		// With the boxes left as loaded, the screen returns the file's own mode.
		assertEquals("4755", shadowOf(permissions).getResultIntent().getStringExtra("permission"));
		((CheckBox) permissions.findViewById(R.id.suid)).setChecked(false);
		((CheckBox) permissions.findViewById(R.id.sgid)).setChecked(true);
		((CheckBox) permissions.findViewById(R.id.others_execute)).setChecked(false);
		permissions.findViewById(R.id.button).performClick();
		Intent result = shadowOf(permissions).getResultIntent();
		// Worked: setgid 2, owner rwx 7, group r-x 5 and others r-- 4 give 2754.
		assertEquals("2754", result.getStringExtra("permission"));
		// The input and path extras come back unchanged alongside the number.
		assertEquals(c.input, result.getStringExtra("input"));
		assertEquals(c.path, result.getStringExtra("path"));
	}

	private MyBrowserListRow row(String folder, String name) {
		for (MyBrowserListRow row : MyUtils.listRootFolder(browser, folder)) {
			// The first row whose filename matches exactly is returned.
			if (row.filename.equals(name)) return row;
		}
		// A missing name fails the test here rather than as a null later.
		throw new AssertionError(name + " not in " + folder);
	}

	private List<String> offered(MyBrowserListRow row) {
		new RootItemHandler(browser, row).handle();
		return options();
	}

	/**
	 * The varargs come first, then rest; the result is a new list, so all is never changed.
	 */
	private static List<String> plus(List<String> rest, String... first) {
		List<String> list = new ArrayList<String>(Arrays.asList(first));
		list.addAll(rest);
		return list;
	}

	private static long inode(String path) throws Exception {
		// Reads the inode through the unix attribute view, which needs a Unix file system.
		return ((Number) Files.getAttribute(new File(path).toPath(), "unix:ino")).longValue();
	}

	private static String mountLine(String part) throws Exception {
		for (String line : Files.readAllLines(new File(MOUNTS).toPath())) {
			if (line.contains(part)) return line;
		}
		// No match gives "", which contains nothing a test looks for, so a ro check on it fails.
		return "";
	}
}
