/*
 * Checks how AppInfo sorts apk paths into kinds and lists folders, and how the installed fragment
 * turns checked rows into apps; it also holds the static helpers the activity tests import.
 * install puts a package into Robolectric's package manager and, for /system/app and /data/app,
 * writes a real apk with aapt; apk writes only the archive. sdcard() and sdcardBack() move
 * AppInfo's static storage paths onto the current test's external storage and back, in that order,
 * sharing the saved array. remove deletes only files whose names start with AppsTest or
 * com.example.appstest.
 */
package com.lannolio.alliancemanager.applist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannolio.alliancemanager.SystemAppsActivity;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** The rules of the system and user app screens: where an app lies, and which apps the checked rows are. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
	/**
	 * Storage, system backup and user backup paths as they were before sdcard(), in that order;
	 * sdcardBack() reads them, so it needs an earlier sdcard() call or it throws
	 * NullPointerException.
	 */
	private static String[] saved;
	private Context context;

	@BeforeClass
	public static void server() throws Exception {
		Server.shared();
	}

	@Before
	public void phone() {
		context = RuntimeEnvironment.getApplication();
		sdcard();
	}

	@After
	public void clean() {
		// All four folders the tests here may write into.
		remove("/system/app/", "/data/app/", AppInfo.SYSTEM_BACKUP_PATH, AppInfo.USER_BACKUP_PATH);
		sdcardBack();
	}

	@Test
	public void pathsSortIntoSystemUserFrameworkAndBackupApps() throws Exception {
		String sys = AppInfo.SYSTEM_BACKUP_PATH, user = AppInfo.USER_BACKUP_PATH, pkg = "com.example.appstest.";
		install(pkg + "sys", "AppsTest Sys", "/system/app/AppsTestSys.apk");
		install(pkg + "user", "AppsTest User", "/data/app/" + pkg + "user-1.apk");
		// An apk under /mnt/asec is a user app, like one in /data/app.
		install(pkg + "asec", "AppsTest Asec", "/mnt/asec/" + pkg + "asec-1/pkg.apk");
		// /system/framework is its own kind, FRAMEWORK_APP, although install gives it FLAG_SYSTEM
		// like /system/app.
		install(pkg + "fw", "AppsTest Fw", "/system/framework/AppsTestFw.apk");
		// Written only as files, never installed, so AppInfo must read id and label from the
		// archive.
		apk(pkg + "sysbak", "AppsTest Sys Backup", sys + "AppsTestSysBak.apk");
		apk(pkg + "userbak", "AppsTest User Backup", user + pkg + "userbak.apk");
		// A non-apk file with the test prefix in the user backup folder; getBackupUserApps below
		// must leave it out.
		Files.write(Paths.get(user + pkg + "notes.txt"), new byte[1]);

		assertApp(AppInfo.SYSTEM_APP, "AppsTestSys.apk", "sys", "AppsTest Sys", "/system/app/AppsTestSys.apk");
		assertApp(AppInfo.USER_APP, pkg + "user-1.apk", "user", "AppsTest User", "/data/app/" + pkg + "user-1.apk");
		// fileName keeps the part below the asec folder, asec-1/pkg.apk, rather than just pkg.apk.
		assertApp(AppInfo.USER_APP, pkg + "asec-1/pkg.apk", "asec", "AppsTest Asec", "/mnt/asec/" + pkg + "asec-1/pkg.apk");
		assertApp(AppInfo.FRAMEWORK_APP, "AppsTestFw.apk", "fw", "AppsTest Fw", "/system/framework/AppsTestFw.apk");
		// Backups are read from the archive itself.
		assertApp(AppInfo.SYSTEM_BACKUP_APP, "AppsTestSysBak.apk", "sysbak", "AppsTest Sys Backup", sys + "AppsTestSysBak.apk");
		assertApp(AppInfo.USER_BACKUP_APP, pkg + "userbak.apk", "userbak", "AppsTest User Backup", user + pkg + "userbak.apk");
		// An app the package manager does not know keeps its path and gets no id.
		AppInfo unknown = new AppInfo(context, "/data/local/tmp/AppsTestGone.apk");
		assertEquals(AppInfo.UNKNOWN_APP, unknown.type);
		assertEquals("AppsTestGone.apk", unknown.fileName);
		assertNull(unknown.id);
		assertEquals("/data/local/tmp/AppsTestGone.apk", unknown.file);

		assertArrayEquals(new String[] {"/system/app/AppsTestSys.apk"}, AppInfo.getSystemApps(context));
		String[] users = AppInfo.getUserApps(context);
		// Sorted so the check does not depend on the order in which /data/app and /mnt/asec apps
		// come back.
		Arrays.sort(users);
		assertArrayEquals(new String[] {"/data/app/" + pkg + "user-1.apk", "/mnt/asec/" + pkg + "asec-1/pkg.apk"}, users);
		assertArrayEquals(new String[] {"/system/framework/AppsTestFw.apk"}, AppInfo.getFrameworkApps(context));
		assertArrayEquals(new String[] {sys + "AppsTestSysBak.apk"}, AppInfo.getBackupSystemApps());
		assertArrayEquals(new String[] {user + pkg + "userbak.apk"}, AppInfo.getBackupUserApps());
		// Without the sdcard no backup is listed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Once unmounted, the user backup listing is empty even though its files still exist.
		assertEquals(0, AppInfo.getBackupUserApps().length);
	}

	@Test
	public void checkedRowsBecomeTheAppsTheyShowSortedByName() throws Exception {
		// Label order a, B, c (case is ignored) differs from both file order A, B, C and package
		// order x, y, z, so the checks below show which one the list sorts by.
		install("com.example.appstest.x", "AppsTest c", "/system/app/AppsTestA.apk");
		install("com.example.appstest.y", "AppsTest a", "/system/app/AppsTestB.apk");
		install("com.example.appstest.z", "AppsTest B", "/system/app/AppsTestC.apk");
		Activity activity = Robolectric.buildActivity(SystemAppsActivity.class).setup().get();
		Sys.settle();
		AppCheckListFragment fragment = (AppCheckListFragment) activity.getFragmentManager().findFragmentByTag("installed");
		ListView list = list(activity, "installed");
		assertEquals("  System Apps\n  AppsTest a | AppsTestB.apk\n  AppsTest B | AppsTestC.apk\n  AppsTest c | AppsTestA.apk\n", Sys.texts(list));
		// Row 3 (c, file A) is checked before row 1 (a, file B), yet getCheckedApps returns them
		// in list order: y then x.
		shadowOf(list).performItemClick(3);
		shadowOf(list).performItemClick(1);
		AppInfo[] apps = fragment.getCheckedApps();
		assertEquals(2, apps.length);
		assertEquals("com.example.appstest.y", apps[0].id);
		assertEquals("/system/app/AppsTestB.apk", apps[0].file);
		assertEquals("com.example.appstest.x", apps[1].id);
		assertEquals("/system/app/AppsTestA.apk", apps[1].file);
	}

	/** The made-up app com.example.appstest.<id>, labelled name, at path. */
	private void assertApp(int type, String fileName, String id, String name, String path) {
		// The path is the first assertion's message, so a failure names the path that was
		// misjudged.
		AppInfo app = new AppInfo(context, path);
		assertEquals(path, type, app.type);
		assertEquals(fileName, app.fileName);
		assertEquals("com.example.appstest." + id, app.id);
		assertEquals(name, app.name);
		assertEquals(path, app.file);
	}

	public static ListView list(Activity activity, String tab) {
		// Each tab is a ListFragment found by its tag, "installed" or "uninstalled".
		return ((ListFragment) activity.getFragmentManager().findFragmentByTag(tab)).getListView();
	}

	/**
	 * Presses refresh with the app's background work held, as on a busy phone: until the rows are
	 * loaded again, the list holds no adapter whose rows changed without a notice (a list throws at
	 * its next layout then).
	 */
	public static void refreshWhileShown(View refresh, ListView list) {
		// The latch blocks the one task on AsyncTask's serial executor, so any task the refresh
		// queues there waits behind it until countDown().
		CountDownLatch held = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			refresh.performClick();
			// Checked while the reload is held: the list may have no adapter, or one whose count
			// matches what the list last saw.
			assertTrue(list.getAdapter() == null || list.getCount() == list.getAdapter().getCount());
		} finally {
			// Released in finally so a failed check does not leave the serial executor blocked for
			// later tests.
			held.countDown();
		}
		// Lets the held reload finish, so callers compare the rebuilt rows.
		Sys.settle();
	}

	/** Presses the tab's button and confirms its question. */
	public static void press(Activity activity, String tab, int button, String label, String question) {
		TextView view = (TextView) activity.getFragmentManager().findFragmentByTag(tab).getView().findViewById(button);
		assertEquals(label, view.getText().toString());
		// The button's label and enabled state are checked before the click, so a wrong or
		// disabled button fails here.
		assertTrue(view.isEnabled());
		view.performClick();
		// The confirmation this click opened is the latest dialog; its message must match exactly,
		// counts included.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the confirm posted to the main thread; background work still needs
		// Sys.settle().
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The phone's sdcard: this test's external storage, mounted. AppInfo keeps the first one it
	 * read (maybe an earlier test's, which Robolectric deletes), so its paths move here until
	 * sdcardBack().
	 */
	public static void sdcard() {
		saved = new String[] {AppInfo.STORAGE_PATH, AppInfo.SYSTEM_BACKUP_PATH, AppInfo.USER_BACKUP_PATH};
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		AppInfo.STORAGE_PATH = sd;
		// Only the storage prefix changes: if saved[0] is /old and saved[1] is /old/X/, the new
		// path is sd followed by /X/.
		AppInfo.SYSTEM_BACKUP_PATH = saved[1].replace(saved[0], sd);
		AppInfo.USER_BACKUP_PATH = saved[2].replace(saved[0], sd);
		// Mounted so the backup listings see the sdcard.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public static void sdcardBack() {
		AppInfo.STORAGE_PATH = saved[0];
		AppInfo.SYSTEM_BACKUP_PATH = saved[1];
		AppInfo.USER_BACKUP_PATH = saved[2];
	}

	/** Installs a made-up app: the package manager holds it and its apk lies at path. */
	public static void install(String pkg, String label, String path) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = path;
		// Both source dirs point at path, which is where AppInfo finds the apk.
		info.applicationInfo.publicSourceDir = path;
		info.applicationInfo.nonLocalizedLabel = label;
		// Any path under /system/, framework included, gets FLAG_SYSTEM.
		info.applicationInfo.flags = path.startsWith("/system/") ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		// Only /system/app and /data/app get a real file; asec and framework apps exist only in
		// the package manager.
		if (path.startsWith("/system/app/") || path.startsWith("/data/app/")) {
			apk(pkg, label, path);
		}
	}

	/** Writes a made-up apk (only a manifest) with aapt. */
	public static void apk(String pkg, String label, String path) throws Exception {
		// A fresh temp folder per call, so calls never share a manifest.
		File manifest = new File(Files.createTempDirectory("AppsTest").toFile(), "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ pkg + "\"><application android:label=\"" + label + "\"/></manifest>").getBytes("UTF-8"));
		new File(path).getParentFile().mkdirs();
		// aapt packs the manifest against the framework resources into path, with -f replacing any
		// apk already there; its output is discarded.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", path)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A nonzero exit fails the calling test at once.
		assertEquals(0, aapt.waitFor());
		manifest.delete();
		// The temp folder is empty once the manifest is gone, so it can be deleted.
		manifest.getParentFile().delete();
	}

	/** Removes the files the tests made in these folders. */
	public static void remove(String... folders) {
		for (String folder : folders) {
			// listFiles returns null for a missing folder, which the loop condition skips.
			File[] files = new File(folder).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().startsWith("AppsTest") || files[i].getName().startsWith("com.example.appstest")) {
					files[i].delete();
				}
			}
		}
	}
}
