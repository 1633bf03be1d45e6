/*
 * Drives the flash-from-SD path end to end. It writes a zip that holds an updater script and picks
 * it in a storage browser. The picker's started intent is handed to the installer, whose wipe and
 * reboot dialogs are then answered. After each choice the test reads back the two recovery command
 * files and the installer's log. The first test picks from the SD card and reboots. The second
 * points the device prefs at an external card, wipes data and chooses Later.
 */
package com.lannolio.alliancemanager;

import static com.lannolio.alliancemanager.installer.InstallSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.lannolio.alliancemanager.general.BrowseExternalSDActivity;
import com.lannolio.alliancemanager.host.Server;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A flashable zip picked in "Flash file from SD" goes to recovery. */
@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before both tests. The returned server is not kept here.
		Server.shared();
	}

	@Test
	public void zipPickedOnTheSdcardIsFlashedInRecovery() throws Exception {
		zip(folder("InstallerActivityTest"), "iat-flash.zip", UPDATER_SCRIPT, "ui_print(\"iat\");");
		BrowseSDActivity picker = Robolectric.buildActivity(BrowseSDActivity.class).setup().get();
		Sys.settle();
		pick(picker, "InstallerActivityTest");
		// Picking a folder moves into it: the first row is the folder's path as a header, then its
		// one zip.
		assertEquals("  /InstallerActivityTest\n  iat-flash.zip\n", Sys.texts(picker.getListView()));
		pick(picker, "iat-flash.zip");
		// Picking the zip starts the installer, which is built from that started intent.
		InstallerActivity installer = install(shadowOf(picker).getNextStartedActivity());
		assertEquals("Do you want to wipe?\n  Wipe Data/Factory Restore\nCancel\nFlash\n", dialogText());
		press("Flash");
		assertTrue(dialogText().startsWith("You need to reboot into recovery"));
		// Back while the reboot prompt is up must leave the installer running.
		installer.onBackPressed();
		assertFalse(installer.isFinishing());

		// Only the device log written after this mark is searched, so a reboot line logged earlier
		// cannot satisfy the check below.
		int mark = Sys.deviceLog().length();
		press("Reboot");
		// The extended command tries the path under /sdcard, then under /emmc, and prints the
		// outcome. The recovery script names the zip relative to the storage root.
		assertHolds(EXTENDEDCOMMAND, "ifelse(install_zip(\"/sdcard/InstallerActivityTest/iat-flash.zip\"),ui_print(\"Flash Successful\"),"
				+ "ifelse(install_zip(\"/emmc/InstallerActivityTest/iat-flash.zip\"),ui_print(\"Flash Successful\"),ui_print(\"Flash Unsuccessful\")));\n");
		assertHolds(OPENRECOVERYSCRIPT, "install InstallerActivityTest/iat-flash.zip\n");
		assertTrue(Sys.deviceLog().substring(mark).contains("reboot recovery\n"));
		assertEquals("Starting installation of 1 items...\nSuccessfully queued:\n    1 CWM/TWRP ZIPs\n\n"
				+ "Dispatching: cwm iat-flash.zip\nPreparing NO-WIPE CWM/TWRP ZIP: iat-flash.zip\n"
				+ "Installation of iat-flash.zip Successful!\nCompleted installation. Rebooting...\n", log(installer));
		// Once installation has completed, Back does finish the installer, unlike the earlier
		// Back.
		installer.onBackPressed();
		assertTrue(installer.isFinishing());

		// Back in the picker leaves the test folder, so the header returns to the root, /.
		picker.onBackPressed();
		Sys.settle();
		assertTrue(Sys.texts(picker.getListView()).startsWith("  /\n"));
	}

	@Test
	public void zipOnTheExternalSdIsNamedFromItsRootAndMayWipe() throws Exception {
		// The external card is a folder next to the external storage directory, named through the
		// device prefs.
		File external = new File(Environment.getExternalStorageDirectory().getParentFile(), "external-sd-iat");
		external.mkdirs();
		zip(external, "iat-ext.zip", UPDATER_SCRIPT, "ui_print(\"iat\");");
		RuntimeEnvironment.getApplication().getSharedPreferences("device", 0).edit().putString("externalSD", external.getPath()).commit();
		Robolectric.buildActivity(BrowseExternalSDActivity.class).setup();
		// Without externalSDmounted set, the external browser shows only the not-mounted error.
		assertEquals("ERROR!\nExternal Storage is not mounted!\nOK\n", dialogText());

		RuntimeEnvironment.getApplication().getSharedPreferences("device", 0).edit().putBoolean("externalSDmounted", true).commit();
		BrowseExternalSDActivity picker = Robolectric.buildActivity(BrowseExternalSDActivity.class).setup().get();
		Sys.settle();
		assertEquals("  /\n  iat-ext.zip\n", Sys.texts(picker.getListView()));
		pick(picker, "iat-ext.zip");
		InstallerActivity installer = install(shadowOf(picker).getNextStartedActivity());
		// Item 0 is Wipe Data/Factory Restore, so both command files start with a data wipe before
		// the install.
		shadowOf(dialog()).clickOnItem(0);
		press("Flash");
		// The zip sits at the card's root, so it is named from that root, /sdcard/iat-ext.zip,
		// rather than by the card's own path.
		assertHolds(EXTENDEDCOMMAND, "format(\"/data\");\nifelse(install_zip(\"/sdcard/iat-ext.zip\"),");
		assertHolds(OPENRECOVERYSCRIPT, "wipe data\ninstall iat-ext.zip\n");
		// Later skips the reboot, so the log ends with "Completed installation..." instead of
		// "Rebooting...".
		press("Later");
		assertTrue(log(installer).endsWith("Preparing WIPE CWM/TWRP ZIP: iat-ext.zip\nInstallation of iat-ext.zip Successful!\nCompleted installation...\n"));
	}
}
