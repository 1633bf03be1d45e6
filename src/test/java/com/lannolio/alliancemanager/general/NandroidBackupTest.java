/*
 * Drives the NandroidBackup screen under Robolectric. Each test seeds backup folders under the
 * external storage's clockworkmod/backup, opens the screen and answers its dialogs through the
 * BackupSteps helpers. It then checks the list text, the ifelse(...) line written to the
 * extendedcommand script, or the device log. A device-log length taken before an action lets
 * assertRebootedToRecovery look only at what that action logged.
 */
package com.lannolio.alliancemanager.general;

import static com.lannolio.alliancemanager.general.BackupSteps.EXTENDEDCOMMAND;
import static com.lannolio.alliancemanager.general.BackupSteps.assertRebootedToRecovery;
import static com.lannolio.alliancemanager.general.BackupSteps.dialog;
import static com.lannolio.alliancemanager.general.BackupSteps.message;
import static com.lannolio.alliancemanager.general.BackupSteps.name;
import static com.lannolio.alliancemanager.general.BackupSteps.press;
import static com.lannolio.alliancemanager.general.BackupSteps.assertScript;
import static com.lannolio.alliancemanager.general.BackupSteps.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** CWM backups on the sdcard. */
@RunWith(RobolectricTestRunner.class)
public class NandroidBackupTest {
	private static final String OLD = "NandroidBackupTest_2020-01-01.10.00.00";

	@BeforeClass
	public static void startServer() throws Exception {
		// Called once before any test of the class; the returned instance is not kept, only the
		// call is needed.
		Server.shared();
	}

	/**
	 * Root of the backups the screen lists, under the Robolectric external storage directory.
	 */
	private static File backups() {
		return new File(Environment.getExternalStorageDirectory(), "clockworkmod/backup");
	}

	@Test
	public void backupRestoreAndDelete() throws Exception {
		File old = new File(backups(), OLD);
		old.mkdirs();
		// Reached through the General menu's entry rather than built directly, so the menu wiring
		// is exercised too.
		NandroidBackup screen = BackupSteps.openFromGeneral(NandroidBackup.class, R.string.nandroid_backup_restore);
		// Each row is two spaces, the name, " | ", the date and a newline.
		assertEquals("  NandroidBackupTest | 2020-01-01.10.00.00\n", Sys.texts(screen.getListView()));

		// Log length before the click, so the reboot check below ignores earlier entries.
		int mark = Sys.deviceLog().length();
		screen.findViewById(R.id.button1).performClick();
		name("NandroidBackupTest new");
		Sys.settle();
		// The space in the typed name becomes an underscore, and only the prefix is compared
		// because a current-time date follows it.
		assertScript(EXTENDEDCOMMAND, "ifelse(backup_rom(\"/sdcard//clockworkmod/backup/NandroidBackupTest_new_");
		assertRebootedToRecovery(mark);

		mark = Sys.deviceLog().length();
		// Row 0 is the seeded backup; the first positive press picks restore and the second
		// answers the confirmation.
		shadowOf(screen.getListView()).performItemClick(0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Are you sure you want to restore this nandroid backup?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		Sys.settle();
		// With the default options only sd-ext is unchecked, so the one skip argument is
		// "nosd-ext".
		assertScript(EXTENDEDCOMMAND, "ifelse(restore_rom(\"/sdcard/clockworkmod/backup/" + OLD + "\", \"nosd-ext\"),ui_print(");
		assertRebootedToRecovery(mark);

		// The neutral button starts a delete, which the positive press then confirms.
		shadowOf(screen.getListView()).performItemClick(0);
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		Sys.settle();
		assertFalse(old.exists());
		// An empty list gives an empty text.
		assertEquals("", Sys.texts(screen.getListView()));
	}

	/** Every unchecked part becomes a "no..." argument of restore_rom, in the options' order. */
	@Test
	public void uncheckedPartsAreSkipped() throws Exception {
		new File(backups(), OLD).mkdirs();
		// Built directly, skipping the General menu.
		NandroidBackup screen = Robolectric.buildActivity(NandroidBackup.class).setup().get();
		shadowOf(screen.getListView()).performItemClick(0);
		// Ticks toggle options. Items 0 and 2 start checked and become noboot and nodata. Item 4
		// starts unchecked, since the first test's default yields nosd-ext, and ticking it checks
		// it, so nosd-ext drops out.
		tick(0);
		tick(2);
		tick(4);
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		Sys.settle();
		assertScript(EXTENDEDCOMMAND, "ifelse(restore_rom(\"/sdcard/clockworkmod/backup/" + OLD + "\", \"noboot\", \"nodata\"),");
	}

	/**
	 * Folders named name_date show as name and date split at the last underscore, a folder without one shows its
	 * whole name as date; the external SD's backups follow while it is mounted.
	 */
	@Test
	public void backupsListedFromFolderNames() throws Exception {
		// The underscores inside the name stay in it; only the last one separates the date.
		new File(backups(), "Nandroid_Backup_Test_2021-02-03.04.05.06").mkdirs();
		// Stands in as the external SD card, whose path the screen reads from the "device" prefs.
		File external = RuntimeEnvironment.getTempDirectory().create("NandroidBackupTestSD").toFile();
		new File(external, "clockworkmod/backup/NandroidBackupTest").mkdirs();
		// With externalSD set but externalSDmounted not set, the SD's backups are not listed yet.
		RuntimeEnvironment.getApplication().getSharedPreferences("device", 0).edit().putString("externalSD", external.getPath()).commit();
		assertEquals("  Nandroid_Backup_Test | 2021-02-03.04.05.06\n",
				Sys.texts(Robolectric.buildActivity(NandroidBackup.class).setup().get().getListView()));

		// Once externalSDmounted is true, the SD's folder follows the internal one. It has no
		// underscore, so its whole name shows as both name and date.
		RuntimeEnvironment.getApplication().getSharedPreferences("device", 0).edit().putBoolean("externalSDmounted", true).commit();
		assertEquals("  Nandroid_Backup_Test | 2021-02-03.04.05.06\n  NandroidBackupTest | NandroidBackupTest\n",
				Sys.texts(Robolectric.buildActivity(NandroidBackup.class).setup().get().getListView()));
	}

	/** A name whose dated folder exists already is asked again. */
	@Test
	public void takenNameIsAskedAgain() throws Exception {
		NandroidBackup screen = Robolectric.buildActivity(NandroidBackup.class).setup().get();
		screen.findViewById(R.id.button1).performClick();
		// Folders are made for now, now+1s and now+2s. Whichever of those seconds the screen
		// stamps the typed name with, a matching folder exists, in the same yyyy-MM-dd.HH.mm.ss
		// form as OLD's date.
		long now = System.currentTimeMillis();
		for (int s = 0; s < 3; s++) {
			new File(backups(), "NandroidBackupTest_" + new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss").format(new Date(now + s * 1000))).mkdirs();
		}
		name("NandroidBackupTest");
		assertEquals("Backup with this name already exists! Please pick a new name!", message());
		// Dismissing the warning reopens the name prompt rather than ending the backup.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enter backup name :", message());
		assertTrue(dialog().isShowing());
	}
}
