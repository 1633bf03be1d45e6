/*
 * Drives the user-apps screen: setup installs two made-up apps under /data/app and builds the
 * activity. Backup and delete act on files directly, while uninstall and restore hand off to
 * platform activities started for a result. The tests read those intents from the shadow activity,
 * act out the platform's part on the package manager and the files, then feed the result back with
 * receiveResult and settle before checking the list.
 */
package com.lannolio.alliancemanager;

import static com.lannolio.alliancemanager.applist.AppInfoTest.install;
import static com.lannolio.alliancemanager.applist.AppInfoTest.list;
import static com.lannolio.alliancemanager.applist.AppInfoTest.press;
import static com.lannolio.alliancemanager.applist.AppInfoTest.remove;
import static com.lannolio.alliancemanager.applist.AppInfoTest.sdcard;
import static com.lannolio.alliancemanager.applist.AppInfoTest.sdcardBack;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.lannolio.alliancemanager.applist.AppInfo;
import com.lannolio.alliancemanager.host.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

/** User apps are backed up, uninstalled, restored from the backup and the backup deleted. */
@RunWith(RobolectricTestRunner.class)
public class UserAppsActivityTest {
	/**
	 * Paths in /data/app's package-dash-number form; the installed list shows this file name, e.g.
	 * com.example.appstest.usera-1.apk.
	 */
	private static final String A = "/data/app/com.example.appstest.usera-1.apk";
	private static final String B = "/data/app/com.example.appstest.userb-1.apk";
	private Activity activity;
	/**
	 * Kept to act out the platform uninstaller, which takes a package out of the package manager.
	 */
	private ShadowPackageManager pm;

	@BeforeClass
	public static void server() throws Exception {
		Server.shared();
	}

	@Before
	public void phone() throws Exception {
		sdcard();
		install("com.example.appstest.usera", "AppsTest User A", A);
		install("com.example.appstest.userb", "AppsTest User B", B);
		// The activity is built after both installs, so its first listing holds A and B.
		activity = Robolectric.buildActivity(UserAppsActivity.class).setup().get();
		pm = shadowOf(activity.getPackageManager());
		Sys.settle();
	}

	@After
	public void clean() {
		// USER_BACKUP_PATH still names this test's sdcard folder here, because sdcardBack() only
		// runs afterwards.
		remove("/data/app/", AppInfo.USER_BACKUP_PATH);
		sdcardBack();
	}

	@Test
	public void backupUninstallRestoreAndDelete() throws Exception {
		ListView installed = list(activity, "installed");
		assertEquals("  User Apps\n  AppsTest User A | com.example.appstest.usera-1.apk\n  AppsTest User B | com.example.appstest.userb-1.apk\n", Sys.texts(installed));
		// The backup folder does not exist before the first backup, so backing up has to create
		// it.
		assertFalse(new File(AppInfo.USER_BACKUP_PATH).exists());
		shadowOf(installed).performItemClick(1);
		press(activity, "installed", R.id.button1, "Backup Selected", "Are you sure you want to backup these 1 apps?");
		Sys.settle();
		File backup = new File(AppInfo.USER_BACKUP_PATH + "com.example.appstest.usera.apk");
		// The backup is a byte-for-byte copy named after the package id, not the /data/app file:
		// usera-1.apk becomes usera.apk.
		assertArrayEquals(Files.readAllBytes(new File(A).toPath()), Files.readAllBytes(backup.toPath()));

		shadowOf(installed).performItemClick(1);
		// Uninstall changes no files itself; it starts the platform's delete activity for a
		// result.
		press(activity, "installed", R.id.button2, "Uninstall Selected", "Are you sure you want to uninstall these 1 apps?");
		IntentForResult delete = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, delete.intent.getAction());
		assertEquals(Uri.parse("package:com.example.appstest.usera"), delete.intent.getData());
		// The platform's uninstaller removes the app and returns.
		pm.deletePackage("com.example.appstest.usera");
		// The apk is removed too, as the uninstaller would, before the result reaches the
		// activity.
		new File(A).delete();
		shadowOf(activity).receiveResult(delete.intent, Activity.RESULT_OK, null);
		Sys.settle();
		// The OK result makes the list reload, and A is gone from it.
		assertEquals("  User Apps\n  AppsTest User B | com.example.appstest.userb-1.apk\n", Sys.texts(installed));

		activity.getActionBar().setSelectedNavigationItem(1);
		Sys.settle();
		ListView uninstalled = list(activity, "uninstalled");
		// The backup row shows the backup's own file name, usera.apk.
		assertEquals("  User Backup\n  AppsTest User A | com.example.appstest.usera.apk\n", Sys.texts(uninstalled));
		shadowOf(uninstalled).performItemClick(1);
		press(activity, "uninstalled", R.id.button1, "Restore Selected", "Are you sure you want to restore these 1 apps?");
		IntentForResult restore = shadowOf(activity).getNextStartedActivityForResult();
		// Restore opens the package installer on the backup file, typed as an Android package
		// archive.
		assertEquals(Intent.ACTION_VIEW, restore.intent.getAction());
		assertEquals("com.android.packageinstaller.PackageInstallerActivity", restore.intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(backup), restore.intent.getData());
		assertEquals("application/vnd.android.package-archive", restore.intent.getType());
		// The package installer installs it from the backup and returns.
		install("com.example.appstest.usera", "AppsTest User A", A);
		// Only after this result does the screen react to the restore.
		shadowOf(activity).receiveResult(restore.intent, Activity.RESULT_OK, null);
		Sys.settle();
		// A finished restore clears the checked rows, so the delete below must check its row
		// again.
		assertEquals(0, uninstalled.getCheckedItemCount());

		shadowOf(uninstalled).performItemClick(1);
		press(activity, "uninstalled", R.id.button2, "Delete Selected", "Are you sure you want to delete these 1 apps?");
		Sys.settle();
		assertFalse(backup.exists());
		// With the only backup deleted, just the header line remains.
		assertEquals("  User Backup\n", Sys.texts(uninstalled));
	}

	@Test
	public void eachCheckedAppGetsItsUninstallAndTheListRefreshesAfterTheLast() {
		ListView installed = list(activity, "installed");
		// Row 0 is the header, so rows 1 and 2 are A and B.
		shadowOf(installed).performItemClick(1);
		shadowOf(installed).performItemClick(2);
		// Two checked apps start two uninstallers, one for each app.
		press(activity, "installed", R.id.button2, "Uninstall Selected", "Are you sure you want to uninstall these 2 apps?");
		// The last uninstaller started lies on top and returns first.
		IntentForResult top = shadowOf(activity).getNextStartedActivityForResult();
		IntentForResult below = shadowOf(activity).getNextStartedActivityForResult();
		// No third activity: each checked app gets exactly one uninstaller.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Uri.parse("package:com.example.appstest.userb"), top.intent.getData());
		// Request codes count from 1 in checked order: A got 1, B got 2.
		assertEquals(2, top.requestCode);
		assertEquals(Uri.parse("package:com.example.appstest.usera"), below.intent.getData());
		assertEquals(1, below.requestCode);
		// B is kept, then A goes.
		shadowOf(activity).receiveResult(top.intent, Activity.RESULT_CANCELED, null);
		// A leaves the package manager before its own result arrives.
		pm.deletePackage("com.example.appstest.usera");
		Sys.settle();
		// One result of two has come back, so the list has not refreshed and both rows are still
		// checked.
		assertEquals(2, installed.getCheckedItemCount());
		// The last outstanding result triggers the refresh, which drops A and keeps B.
		shadowOf(activity).receiveResult(below.intent, Activity.RESULT_OK, null);
		Sys.settle();
		assertEquals("  User Apps\n  AppsTest User B | com.example.appstest.userb-1.apk\n", Sys.texts(installed));
	}
}
