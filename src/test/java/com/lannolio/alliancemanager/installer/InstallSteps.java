package com.lannolio.alliancemanager.installer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import com.lannolio.alliancemanager.InstallerActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.superclasses.MyListRow;
import com.lannolio.alliancemanager.tools.DeviceSupport;
import com.lannolio.alliancemanager.tools.MyUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Steps the install and flash tests share: made-up files, the installer's dialogs and log, the recovery scripts. */
public final class InstallSteps {
	public static final String UPDATER_SCRIPT = "META-INF/com/google/android/updater-script";
	public static final File EXTENDEDCOMMAND = new File("/cache/recovery/extendedcommand");
	public static final File OPENRECOVERYSCRIPT = new File("/cache/recovery/openrecoveryscript");

	/** The phone as the app's start leaves it: bin assets installed, the server's device answer in prefs "device". */
	public static void appStarted() {
		MyUtils.installBinAssets(RuntimeEnvironment.getApplication(), false);
		new DeviceSupport(RuntimeEnvironment.getApplication()).refreshDeviceInfo(null);
		Sys.settle();
	}

	/** A folder named for the test on the sdcard. */
	public static File folder(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		return dir;
	}

	public static File file(File dir, String name, String text) throws Exception {
		return Files.write(new File(dir, name).toPath(), text.getBytes()).toFile();
	}

	/** A zip of the given entry names and texts. */
	public static File zip(File dir, String name, String... entries) throws Exception {
		File zip = new File(dir, name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes());
		}
		out.close();
		return zip;
	}

	/** The intent the pickers and the download queue give InstallerActivity. */
	public static Intent installerIntent(File... files) {
		ArrayList<Bundle> list = new ArrayList<Bundle>();
		for (File f : files) {
			Bundle b = new Bundle();
			b.putString("destination", "file://" + f.getAbsolutePath());
			list.add(b);
		}
		return new Intent(RuntimeEnvironment.getApplication(), InstallerActivity.class).putParcelableArrayListExtra("files", list);
	}

	/** Opens InstallerActivity and answers Yes to "Install Files?". */
	public static InstallerActivity install(Intent intent) {
		InstallerActivity activity = Robolectric.buildActivity(InstallerActivity.class, intent).setup().get();
		press("Yes");
		return activity;
	}

	/** Taps the list row showing this name. */
	public static void pick(ListActivity list, String name) {
		ListView view = list.getListView();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object row = view.getAdapter().getItem(i);
			if (row instanceof MyListRow && name.equals(((MyListRow) row).text1)) {
				view.performItemClick(null, i, 0);
				Sys.settle();
				return;
			}
		}
		throw new AssertionError("no row " + name + " in " + Sys.texts(view));
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** What the latest dialog shows. */
	public static String dialogText() {
		return Sys.texts(dialog().getWindow().getDecorView());
	}

	/** Presses the latest dialog's button of this label, then lets the install go on. */
	public static void press(String label) {
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
			Button button = dialog().getButton(which);
			if (button != null && label.contentEquals(button.getText())) {
				button.performClick();
				Sys.settle();
				return;
			}
		}
		throw new AssertionError("no button " + label + " in " + dialogText());
	}

	/** The lines of the installer's log (LogFragment). */
	public static String log(Activity installer) {
		return Sys.texts(installer.getFragmentManager().findFragmentById(R.id.fragment).getView());
	}

	public static String read(File file) throws Exception {
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	public static void assertHolds(File script, String text) throws Exception {
		assertTrue(text + " not in " + script, read(script).contains(text));
	}
}
