/*
 * Tests the visual style backup screen against the device's files. Before each test a made-up
 * system app with a zip apk is installed. The tests back it up into AppInfo.VISUAL_BACKUP_PATH,
 * restore it into /cache/recovery/theme with recovery script lines and a reboot, then delete the
 * backup. Dialog steps go through BackupSteps, whose helpers act on the latest AlertDialog, so
 * calls must follow the order in which the screen shows its dialogs. removeFiles undoes what the
 * tests write, keeping a theme folder that existed before the test.
 */
package com.lannolio.alliancemanager.general;

import static com.lannolio.alliancemanager.general.BackupSteps.EXTENDEDCOMMAND;
import static com.lannolio.alliancemanager.general.BackupSteps.OPENRECOVERYSCRIPT;
import static com.lannolio.alliancemanager.general.BackupSteps.assertRebootedToRecovery;
import static com.lannolio.alliancemanager.general.BackupSteps.assertScript;
import static com.lannolio.alliancemanager.general.BackupSteps.message;
import static com.lannolio.alliancemanager.general.BackupSteps.name;
import static com.lannolio.alliancemanager.general.BackupSteps.press;
import static com.lannolio.alliancemanager.general.BackupSteps.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.applist.AppInfo;
import com.lannolio.alliancemanager.applist.AppInfoTest;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.tools.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Visual files of framework and system apps, backed up to Alliance/visual and restored through recovery. */
@RunWith(RobolectricTestRunner.class)
public class BackupVisualTest {
	private static final File APK = new File("/system/app/BackupVisualTest.apk");
	private static final File THEME = new File("/cache/recovery/theme");
	/**
	 * Recorded before each test, because it decides both what removeFiles may delete and where a
	 * restore puts its files.
	 */
	private boolean themeExisted;

	@BeforeClass
	public static void startServer() throws Exception {
		Server.shared();
	}

	/** A made-up system app whose apk holds code and a picture. */
	@Before
	public void installSystemApp() throws Exception {
		// The apk holds a code entry and a picture entry, each containing its own name. The backup
		// must keep the picture and drop classes.dex.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(APK));
		for (String entry : new String[] {"classes.dex", "res/drawable-hdpi/backup_visual_test.png"}) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(entry.getBytes());
		}
		zip.close();
		PackageInfo app = new PackageInfo();
		app.packageName = "com.lannolio.backupvisualtest";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		app.applicationInfo.sourceDir = APK.getPath();
		// FLAG_SYSTEM places the app in the screen's System section, under its nonLocalizedLabel.
		app.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		app.applicationInfo.nonLocalizedLabel = "Backup Visual Test";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		themeExisted = THEME.exists();
	}

	@After
	public void removeFiles() {
		APK.delete();
		// If the theme folder was there before, only this test's backup is removed from it.
		// Otherwise the folder, its .nomedia and its contents are removed.
		MyUtils.su(themeExisted ? "rm -rf " + THEME + "/BackupVisualTest.theme"
				: "rm -rf " + THEME + "/BackupVisualTest " + THEME + "/.nomedia; rmdir " + THEME);
		MyUtils.su("rm -rf " + AppInfo.VISUAL_BACKUP_PATH + "/BackupVisualTest.theme " + AppInfo.VISUAL_BACKUP_PATH + "/Taken.theme "
				+ AppInfo.VISUAL_BACKUP_PATH + "/BackupVisualTest.txt");
	}

	@Test
	public void backupRestoreAndDelete() throws Exception {
		BackupVisual screen = BackupSteps.openFromGeneral(BackupVisual.class, R.string.backup_restore_visual_style);
		ListView list = screen.getListView();
		String rows = Sys.texts(list);
		// Framework rows come first; the made-up app appears under System as label and apk name.
		assertTrue(rows, rows.startsWith("  Framework\n") && rows.contains("  System\n  Backup Visual Test | BackupVisualTest.apk\n"));
		for (int i = 0; i < list.getCount(); i++) {
			// List items are apk paths, so the test app's row is found by its path and ticked.
			if (APK.getPath().equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		// Backup asks for confirmation first, then for a name.
		screen.findViewById(R.id.button1).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		name("BackupVisualTest");
		Sys.settle();
		File backup = new File(AppInfo.VISUAL_BACKUP_PATH, "BackupVisualTest.theme/BackupVisualTest");
		assertTrue(new File(backup, "res/drawable-hdpi/backup_visual_test.png").exists());
		assertFalse(new File(backup, "classes.dex").exists());
		// A finished backup clears the ticked rows.
		assertEquals(0, list.getCheckedItemCount());

		// Marks the log's current length so the reboot check looks only at lines written by this
		// restore.
		int mark = Sys.deviceLog().length();
		screen.findViewById(R.id.button2).performClick();
		assertTrue(Sys.texts(BackupSteps.dialog().getListView()).contains("  BackupVisualTest\n"));
		tick(0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Are you sure you want to restore this visual backup?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		Sys.settle();
		// When /cache/recovery/theme existed, the restore lands in a BackupVisualTest.theme
		// subfolder. Otherwise it lands directly in the theme folder.
		String restored = (themeExisted ? "BackupVisualTest.theme/" : "") + "BackupVisualTest/res/drawable-hdpi/backup_visual_test.png";
		assertTrue(new File(THEME, restored).exists());
		// Both recovery script formats get the command that applies the theme folder.
		assertScript(EXTENDEDCOMMAND, "run_program(\"/cache/recovery/theme-from-folder\", \"/cache/recovery/theme\");\n");
		assertScript(OPENRECOVERYSCRIPT, "cmd /cache/recovery/theme-from-folder /cache/recovery/theme\nwipe cache\n");
		assertRebootedToRecovery(mark);

		screen.findViewById(R.id.button2).performClick();
		tick(0);
		// The neutral button deletes the ticked backup once confirmed, and the whole .theme folder
		// is removed.
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		Sys.settle();
		assertFalse(backup.getParentFile().exists());
	}

	/** Refresh rebuilds the shown list; the backups list only .theme folders. */
	@Test
	public void refreshAndBackupsListed() throws Exception {
		// A .theme folder and a plain file in the backup folder. Only the folder is listed, shown
		// without its suffix as "Taken".
		new File(AppInfo.VISUAL_BACKUP_PATH, "Taken.theme").mkdirs();
		new File(AppInfo.VISUAL_BACKUP_PATH, "BackupVisualTest.txt").createNewFile();
		BackupVisual screen = Robolectric.buildActivity(BackupVisual.class).setup().get();
		Sys.settle();
		String rows = Sys.texts(screen.getListView());
		// Pressing refresh while the list is shown must rebuild the same rows.
		AppInfoTest.refreshWhileShown(screen.findViewById(R.id.refresh), screen.getListView());
		assertEquals(rows, Sys.texts(screen.getListView()));

		screen.findViewById(R.id.button2).performClick();
		String backups = Sys.texts(BackupSteps.dialog().getListView());
		assertTrue(backups, backups.contains("  Taken\n") && !backups.contains("BackupVisualTest.txt"));
	}

	/** A name whose .theme folder exists already is asked again. */
	@Test
	public void takenNameIsAskedAgain() throws Exception {
		new File(AppInfo.VISUAL_BACKUP_PATH, "Taken.theme").mkdirs();
		BackupVisual screen = Robolectric.buildActivity(BackupVisual.class).setup().get();
		Sys.settle();
		// Checking all rows gives the backup something to save, so the name prompt is reached.
		screen.findViewById(R.id.checkall).performClick();
		screen.findViewById(R.id.button1).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		name("Taken");
		assertEquals("Backup with this name already exists! Please pick a new name!", message());
		// Dismissing the error returns to the name prompt.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enter backup name :", message());
	}
}
