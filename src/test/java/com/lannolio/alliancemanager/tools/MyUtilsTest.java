/*
 * Checks the MyUtils helpers that run shell commands as root and read their output, against a
 * scratch folder the test builds and removes around each test. Each @Before call makes the folder
 * with the shell, and each test reads it back through MyUtils: as listing rows, zip-type checks or
 * mount-table edits. The permission and zip checks need no root access. The zip files are written
 * into the scratch folder, so clean() deletes them with it.
 */
package com.lannolio.alliancemanager.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lannolio.alliancemanager.superclasses.MyBrowserListRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules of MyUtils the jobs rest on, on the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {
	/** Named for this run: other runs of the suite may share the phone. */
	private static final String NAME = "MyUtilsTest" + ProcessHandle.current().pid();
	/**
	 * The process id in NAME keeps this folder apart from folders of other runs.
	 */
	private static final String DIR = "/data/local/tmp/" + NAME;
	/**
	 * One fake mount-table line with a read-only (ro) option, which remount is expected to flip;
	 * NAME in the device path lets clean() and preloadLine() find it.
	 */
	private static final String PRELOAD = "/dev/block/" + NAME + " /preload ext4 ro,relatime 0 0";

	@Before
	public void scratch() {
		// Builds three entries: "a b.txt" holding the 5 bytes of printf 12345 (no newline) with
		// mode 640, the folder sub, and the symlink ln to sub. The space in the file name tests
		// that the listing splits its columns correctly.
		MyUtils.su("rm -rf " + DIR + " && mkdir -p " + DIR + "/sub && printf 12345 > '" + DIR + "/a b.txt' && chmod 640 '" + DIR
				+ "/a b.txt' && ln -s " + DIR + "/sub " + DIR + "/ln");
	}

	@After
	public void clean() {
		// Deletes any mounts line holding NAME, so a line added by remountSetsTheMountTableLine
		// does not outlive the test.
		MyUtils.su("rm -rf " + DIR + "; sed -i '/" + NAME + "/d' /data/local/tmp/mounts");
	}

	@Test
	public void toolboxListingLinesBecomeRows() {
		Map<String, MyBrowserListRow> rows = new HashMap<String, MyBrowserListRow>();
		// Rows are keyed by file name, so a later row with the same name replaces an earlier one.
		for (MyBrowserListRow row : MyUtils.listRootFolder(RuntimeEnvironment.getApplication(), DIR)) rows.put(row.filename, row);
		// Exactly the three scratch entries, so "." and ".." are not returned as rows.
		assertEquals(3, rows.size());
		MyBrowserListRow file = rows.get("a b.txt");
		assertEquals("txt", file.type);
		assertEquals(5, file.size);
		assertEquals(640, file.permissionsInt);
		assertEquals(DIR + "/a b.txt", file.fullPath);
		assertEquals("root", file.user);
		assertTrue(file.dateString.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertTrue(rows.get("sub").isDir);
		// A symlink to a folder gets its own type, with its target in link.
		assertEquals("dir-link", rows.get("ln").type);
		assertEquals(DIR + "/sub", rows.get("ln").link);

		// Devices carry "major, minor" where files carry a size; the root folder is listed for "".
		for (MyBrowserListRow row : MyUtils.listRootFolder(RuntimeEnvironment.getApplication(), "/dev")) rows.put(row.filename, row);
		// The /dev rows go into the same map; only "null" is looked up.
		assertEquals("dev", rows.get("null").type);
		List<String> top = new ArrayList<String>();
		for (MyBrowserListRow row : MyUtils.listRootFolder(RuntimeEnvironment.getApplication(), "")) top.add(row.filename);
		assertTrue(top.containsAll(Arrays.asList("system", "data", "cache")));
	}

	@Test
	public void permissionStringsBecomeOctalNumbers() {
		assertEquals(644, MyUtils.extractPermissionsInt("-rw-r--r--"));
		assertEquals(750, MyUtils.extractPermissionsInt("drwxr-x---"));
		// Owner "s" means setuid plus execute: 4000 added to 755 gives 4755.
		assertEquals(4755, MyUtils.extractPermissionsInt("-rwsr-xr-x"));
		assertEquals(2755, MyUtils.extractPermissionsInt("-rwxr-sr-x"));
		assertEquals(1777, MyUtils.extractPermissionsInt("drwxrwxrwt"));
		// Capital "S" is setuid without execute: 4000 + 644 = 4644.
		assertEquals(4644, MyUtils.extractPermissionsInt("-rwSr--r--"));
		// A link with no permission bits set gives 0.
		assertEquals(0, MyUtils.extractPermissionsInt("l---------"));
	}

	@Test
	public void zipsAreToldByTheirEntries() throws Exception {
		assertTrue(MyUtils.isZipFlashable(zip("rom.zip", "META-INF/com/google/android/update-binary")));
		assertTrue(MyUtils.isCwmZip(zip("script.zip", "META-INF/com/google/android/updater-script")));
		assertTrue(MyUtils.isApk(zip("app.apk", "AndroidManifest.xml")));
		assertTrue(MyUtils.isJar(zip("dex.jar", "classes.dex")));
		assertTrue(MyUtils.isJar(zip("odexed.jar", "META-INF/MANIFEST.MF")));
		assertTrue(MyUtils.isBootanimation(zip("boot.zip", "desc.txt")));
		String plain = zip("plain.zip", "readme.txt");
		// A zip whose only entry is readme.txt matches none of the type checks.
		assertFalse(MyUtils.isZipFlashable(plain) || MyUtils.isApk(plain) || MyUtils.isJar(plain) || MyUtils.isBootanimation(plain));
		assertFalse(MyUtils.isApk(DIR + "/a b.txt"));
		// A missing file gives false rather than an exception.
		assertFalse(MyUtils.isZipFlashable(DIR + "/missing.zip"));
		// This file does not exist, so the check goes by the path alone.
		assertTrue(MyUtils.isVisual("/sdcard/dark-theme.zip"));
		assertFalse(MyUtils.isVisual(plain));
	}

	@Test
	public void remountSetsTheMountTableLine() throws Exception {
		MyUtils.su("echo '" + PRELOAD + "' >> /data/local/tmp/mounts");
		assertTrue(MyUtils.remount("/preload", "rw"));
		assertEquals(PRELOAD.replace(" ro,", " rw,"), preloadLine());
		// The mode is accepted in upper case.
		assertTrue(MyUtils.remount("/preload", "RO"));
		assertEquals(PRELOAD, preloadLine());
		// With no mount line for the path, remount returns false.
		assertFalse(MyUtils.remount("/nowhere", "rw"));
	}

	@Test
	public void rootCommandsGiveTheirOutput() {
		assertTrue(MyUtils.hasSu());
		assertEquals("0", MyUtils.su("id -u"));
		assertEquals("a\nb", MyUtils.su("printf 'a\\nb\\n'"));
		assertEquals("", MyUtils.su("true"));
		assertEquals(Arrays.asList("a", "b"), MyUtils.suLines("echo a; echo b"));
		// The Bundle keeps stdout and stderr apart as line lists; exit code 3 makes success false.
		Bundle failed = MyUtils.suResult("echo out; echo err >&2; exit 3");
		assertFalse(failed.getBoolean("success"));
		assertEquals(Arrays.asList("out"), failed.getStringArrayList("out"));
		assertEquals(Arrays.asList("err"), failed.getStringArrayList("error"));
		assertTrue(MyUtils.suResult("true").getBoolean("success"));
	}

	/**
	 * Writes a zip with one entry holding one byte and returns its path.
	 */
	private static String zip(String name, String entry) throws Exception {
		File file = new File(DIR, name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		out.putNextEntry(new ZipEntry(entry));
		out.write(1);
		out.close();
		return file.getPath();
	}

	/**
	 * Returns null when no mounts line holds NAME.
	 */
	private static String preloadLine() throws Exception {
		for (String line : Files.readAllLines(new File("/data/local/tmp/mounts").toPath())) {
			if (line.contains(NAME)) return line;
		}
		return null;
	}
}
