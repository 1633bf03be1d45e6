package com.lannolio.alliancemanager.general;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lannolio.alliancemanager.AppActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.fragments.GeneralListFragment;
import com.lannolio.alliancemanager.superclasses.MyListRow;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** What a user does on the backup screens: taps, dialog buttons, names; and the phone's recovery files. */
final class BackupSteps {
	static final File EXTENDEDCOMMAND = new File("/cache/recovery/extendedcommand");
	static final File OPENRECOVERYSCRIPT = new File("/cache/recovery/openrecoveryscript");

	/** Starts the app, taps the row `row` of the General tab's Backup/Restore section and opens the screen it starts. */
	static <T extends Activity> T openFromGeneral(Class<T> screen, int row) {
		Activity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		Sys.settle();
		ListView list = ((GeneralListFragment) app.getFragmentManager().findFragmentByTag("general")).getListView();
		String shown = Sys.texts(list);
		assertTrue(shown, shown.contains("  Backup/Restore\n  Backup/Restore Visual Style\n  Nandroid Backup/Restore\n  TWRP Backup/Restore\n"));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MyListRow && app.getString(row).equals(((MyListRow) item).text1)) {
				shadowOf(list).performItemClick(i);
			}
		}
		Intent started = shadowOf(app).getNextStartedActivity();
		T activity = Robolectric.buildActivity(screen, started).setup().get();
		Sys.settle();
		return activity;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the dialog shown last; returns the dialog shown then. */
	static AlertDialog press(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog();
	}

	/** Types a name into the name prompt shown last and presses Ok. */
	static AlertDialog name(String name) {
		((EditText) dialog().findViewById(R.id.txt_password)).setText(name);
		return press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Ticks the dialog list's row (a backup, or a restore option), once the dialog is laid out as a user sees it. */
	static void tick(int row) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(dialog().getListView()).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static String read(File file) throws Exception {
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	/** The recovery script holds the lines (other runs on this phone write it too). */
	static void assertScript(File script, String lines) throws Exception {
		assertTrue(read(script), read(script).contains(lines));
	}

	/** The phone's log lines recorded since `mark` (its earlier length) hold a reboot to recovery. */
	static void assertRebootedToRecovery(int mark) throws Exception {
		String log = Sys.deviceLog();
		assertTrue(log, log.length() > mark && log.substring(mark).contains("reboot recovery\n"));
	}
}
