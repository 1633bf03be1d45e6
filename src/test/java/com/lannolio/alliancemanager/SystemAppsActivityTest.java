/*
 * Drives the system-apps screen through Robolectric as a user would. The setup mounts this test's
 * sdcard, installs two made-up apps under /system/app and builds the activity; each test then
 * checks rows, presses buttons and confirms dialogs through AppInfoTest's helpers, calling
 * Sys.settle() after every step that starts background work. Results are checked both on disk,
 * with apk and odex files moving between /system/app and the system backup folder, and in the text
 * the lists show. The teardown deletes the test's files and puts AppInfo's storage paths back.
 */
package com.lannolio.alliancemanager;

import static com.lannolio.alliancemanager.applist.AppInfoTest.apk;
import static com.lannolio.alliancemanager.applist.AppInfoTest.install;
import static com.lannolio.alliancemanager.applist.AppInfoTest.list;
import static com.lannolio.alliancemanager.applist.AppInfoTest.press;
import static com.lannolio.alliancemanager.applist.AppInfoTest.refreshWhileShown;
import static com.lannolio.alliancemanager.applist.AppInfoTest.remove;
import static com.lannolio.alliancemanager.applist.AppInfoTest.sdcard;
import static com.lannolio.alliancemanager.applist.AppInfoTest.sdcardBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.io.File;

/** System apps go from /system/app to the sdcard backup and back. */
@RunWith(RobolectricTestRunner.class)
public class SystemAppsActivityTest {
	/**
	 * Built fresh in phone() after both apps are installed, so its first listing already holds
	 * them.
	 */
	private Activity activity;

	@BeforeClass
	public static void server() throws Exception {
		Server.shared();
	}

	@Before
	public void phone() throws Exception {
		// Must run before anything reads AppInfo's backup paths, because it points them at this
		// test's external storage.
		sdcard();
		install("com.example.appstest.sysa", "AppsTest Sys A", "/system/app/AppsTestSysA.apk");
		install("com.example.appstest.sysb", "AppsTest Sys B", "/system/app/AppsTestSysB.apk");
		// setup() takes the activity through its lifecycle to resumed; the settle after it lets
		// the first list load finish so each test starts from filled rows.
		activity = Robolectric.buildActivity(SystemAppsActivity.class).setup().get();
		Sys.settle();
	}

	@After
	public void clean() {
		// remove() runs before sdcardBack(), so AppInfo.SYSTEM_BACKUP_PATH still names this test's
		// sdcard folder when the backups are deleted.
		remove("/system/app/", "/system/", AppInfo.SYSTEM_BACKUP_PATH);
		sdcardBack();
	}

	@Test
	public void uninstallInstallAndDeleteBackups() throws Exception {
		// An odex beside A's apk checks that uninstall moves it along with the apk and that
		// install brings it back.
		new File("/system/app/AppsTestSysA.odex").createNewFile();
		ListView installed = list(activity, "installed");
		// Every line is indented two spaces, the header included, so the header is row 0 of the
		// adapter and each app row joins its texts with " | ".
		assertEquals("  System Apps\n  AppsTest Sys A | AppsTestSysA.apk\n  AppsTest Sys B | AppsTestSysB.apk\n", Sys.texts(installed));
		// Position 0 is the "System Apps" header, so position 1 checks AppsTest Sys A.
		shadowOf(installed).performItemClick(1);
		press(activity, "installed", R.id.button1, "Uninstall Selected", "Are you sure you want to uninstall these 1 system apps?");
		// The package manager drops the app whose apk went away.
		shadowOf(activity.getPackageManager()).deletePackage("com.example.appstest.sysa");
		Sys.settle();
		// Uninstall moves rather than deletes: both of A's files end up in the backup folder, and
		// B is untouched.
		assertFalse(new File("/system/app/AppsTestSysA.apk").exists());
		assertFalse(new File("/system/app/AppsTestSysA.odex").exists());
		assertTrue(new File(AppInfo.SYSTEM_BACKUP_PATH + "AppsTestSysA.apk").exists());
		assertTrue(new File(AppInfo.SYSTEM_BACKUP_PATH + "AppsTestSysA.odex").exists());
		assertTrue(new File("/system/app/AppsTestSysB.apk").exists());
		assertEquals("  System Apps\n  AppsTest Sys B | AppsTestSysB.apk\n", Sys.texts(installed));

		// An older backup lies beside it.
		apk("com.example.appstest.sysc", "AppsTest Sys C", AppInfo.SYSTEM_BACKUP_PATH + "AppsTestSysC.apk");
		// Navigation item 1 is the "uninstalled" tab, which lists the backup folder; the settle
		// lets that list load.
		activity.getActionBar().setSelectedNavigationItem(1);
		Sys.settle();
		ListView uninstalled = list(activity, "uninstalled");
		// Rows are ordered by name, so the freshly moved A comes before the older C.
		assertEquals("  System Backup\n  AppsTest Sys A | AppsTestSysA.apk\n  AppsTest Sys C | AppsTestSysC.apk\n", Sys.texts(uninstalled));
		// Again row 1 is the first app under the header, here A.
		shadowOf(uninstalled).performItemClick(1);
		press(activity, "uninstalled", R.id.button1, "Install Selected", "Are you sure you want to install these 1 system apps?");
		Sys.settle();
		// Install is the reverse move: apk and odex return to /system/app and leave the backup
		// folder.
		assertTrue(new File("/system/app/AppsTestSysA.apk").exists());
		assertTrue(new File("/system/app/AppsTestSysA.odex").exists());
		assertFalse(new File(AppInfo.SYSTEM_BACKUP_PATH + "AppsTestSysA.apk").exists());
		assertFalse(new File(AppInfo.SYSTEM_BACKUP_PATH + "AppsTestSysA.odex").exists());
		assertEquals("  System Backup\n  AppsTest Sys C | AppsTestSysC.apk\n", Sys.texts(uninstalled));

		// With A reinstalled, row 1 is now C, the only backup left.
		shadowOf(uninstalled).performItemClick(1);
		// Delete uses the second button, and its question says "apps" rather than "system apps".
		press(activity, "uninstalled", R.id.button2, "Delete Selected", "Are you sure you want to delete these 1 apps?");
		Sys.settle();
		assertFalse(new File(AppInfo.SYSTEM_BACKUP_PATH + "AppsTestSysC.apk").exists());
		// Only the header line remains once the last backup is gone.
		assertEquals("  System Backup\n", Sys.texts(uninstalled));
	}

	@Test
	public void refreshRebuildsTheShownList() {
		ListView installed = list(activity, "installed");
		// The rows before the refresh; refreshWhileShown holds the reload and also checks that the
		// list never keeps an adapter whose count differs from the list's.
		String rows = Sys.texts(installed);
		refreshWhileShown(activity.getFragmentManager().findFragmentByTag("installed").getView().findViewById(R.id.refresh), installed);
		assertEquals(rows, Sys.texts(installed));
	}

	@Test
	public void installKeepsQuotesAndSpacesOfBackupNames() throws Exception {
		// The file name carries an apostrophe and spaces; the install below must move it to
		// /system/app under exactly that name.
		apk("com.example.appstest.sysq", "AppsTest Q", AppInfo.SYSTEM_BACKUP_PATH + "AppsTest It's Q.apk");
		activity.getActionBar().setSelectedNavigationItem(1);
		Sys.settle();
		// Row 1 is Q, the only backup under the header.
		shadowOf(list(activity, "uninstalled")).performItemClick(1);
		press(activity, "uninstalled", R.id.button1, "Install Selected", "Are you sure you want to install these 1 system apps?");
		Sys.settle();
		assertTrue(new File("/system/app/AppsTest It's Q.apk").exists());
		assertFalse(new File(AppInfo.SYSTEM_BACKUP_PATH + "AppsTest It's Q.apk").exists());
	}
}
