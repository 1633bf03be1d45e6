/*
 * Drives the TwrpBackup screen the same way as the nandroid one, but against the
 * openrecoveryscript. Backups live in a per-device folder on the sdcard, and the parts picked in a
 * checkbox dialog become a string of letters. The extra() helper reads whether the optional eighth
 * option starts checked, so the expected script matches on any device setup. Each action's
 * device-log mark bounds the reboot check to that action.
 */
package com.lannolio.alliancemanager.general;

import static com.lannolio.alliancemanager.general.BackupSteps.OPENRECOVERYSCRIPT;
import static com.lannolio.alliancemanager.general.BackupSteps.assertRebootedToRecovery;
import static com.lannolio.alliancemanager.general.BackupSteps.message;
import static com.lannolio.alliancemanager.general.BackupSteps.name;
import static com.lannolio.alliancemanager.general.BackupSteps.press;
import static com.lannolio.alliancemanager.general.BackupSteps.assertScript;
import static com.lannolio.alliancemanager.general.BackupSteps.dialog;
import static com.lannolio.alliancemanager.general.BackupSteps.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;

/** TWRP backups in the sdcard's TWRP/BACKUPS/<serial>. */
@RunWith(RobolectricTestRunner.class)
public class TwrpBackupTest {
	/**
	 * Path relative to external storage; serial1 is the device folder whose contents the screen
	 * lists.
	 */
	private static final String OLD = "TWRP/BACKUPS/serial1/TwrpBackupTest";

	@BeforeClass
	public static void startServer() throws Exception {
		// Called once before the tests; only the call matters.
		Server.shared();
	}

	/** The extra partition's letter when its option starts checked (while the phone has /preload). */
	private static String extra() {
		// Runs pending main-thread work so the options dialog is showing before its checked state
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Item 7 checked adds the letter "1" after the others, otherwise nothing.
		return dialog().getListView().isItemChecked(7) ? "1" : "";
	}

	@Test
	public void backupRestoreAndDelete() throws Exception {
		File old = new File(Environment.getExternalStorageDirectory(), OLD);
		old.mkdirs();
		TwrpBackup screen = BackupSteps.openFromGeneral(TwrpBackup.class, R.string.twrp_backup_restore);
		// The date column is the folder's lastModified time through Date.toString, not parsed from
		// the name.
		assertEquals("  TwrpBackupTest | " + new Date(old.lastModified()) + "\n", Sys.texts(screen.getListView()));

		int mark = Sys.deviceLog().length();
		screen.findViewById(R.id.button1).performClick();
		name("TwrpBackupTest new");
		String extra = extra();
		press(AlertDialog.BUTTON_POSITIVE);
		Sys.settle();
		// The default checked parts give "BSDC", followed by the optional letter and the name with
		// its space turned to an underscore.
		assertScript(OPENRECOVERYSCRIPT, "backup BSDC" + extra + " TwrpBackupTest_new\n");
		assertRebootedToRecovery(mark);

		mark = Sys.deviceLog().length();
		shadowOf(screen.getListView()).performItemClick(0);
		extra = extra();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Are you sure you want to restore this backup?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		Sys.settle();
		// Restore names the backup by its path relative to the sdcard, then the letters.
		assertScript(OPENRECOVERYSCRIPT, "restore " + OLD + " BSDC" + extra + "\n");
		assertRebootedToRecovery(mark);

		shadowOf(screen.getListView()).performItemClick(0);
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		Sys.settle();
		assertFalse(old.exists());
		assertEquals("", Sys.texts(screen.getListView()));
	}

	/** The checked parts' letters, in the options' order, are the argument of backup and restore. */
	@Test
	public void checkedPartsGiveLetters() throws Exception {
		new File(Environment.getExternalStorageDirectory(), OLD).mkdirs();
		TwrpBackup screen = Robolectric.buildActivity(TwrpBackup.class).setup().get();
		screen.findViewById(R.id.button1).performClick();
		name("TwrpBackupTest2");
		// From the default BSDC, unchecking item 0 and checking item 5 leaves "SDCA"; letters
		// follow the options' order.
		tick(0);
		tick(5);
		String extra = extra();
		press(AlertDialog.BUTTON_POSITIVE);
		Sys.settle();
		assertScript(OPENRECOVERYSCRIPT, "backup SDCA" + extra + " TwrpBackupTest2\n");

		shadowOf(screen.getListView()).performItemClick(0);
		// From BSDC, unchecking item 1 and checking item 2 gives "BRDC".
		tick(1);
		tick(2);
		extra = extra();
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		Sys.settle();
		assertScript(OPENRECOVERYSCRIPT, "restore " + OLD + " BRDC" + extra + "\n");
	}

	/** A name the device folder holds already is asked again. */
	@Test
	public void takenNameIsAskedAgain() throws Exception {
		// The seeded folder makes "TwrpBackupTest" taken in the device folder.
		new File(Environment.getExternalStorageDirectory(), OLD).mkdirs();
		TwrpBackup screen = Robolectric.buildActivity(TwrpBackup.class).setup().get();
		screen.findViewById(R.id.button1).performClick();
		name("TwrpBackupTest");
		assertEquals("Backup with this name already exists! Please pick a new name!", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enter backup name :", message());
	}
}
