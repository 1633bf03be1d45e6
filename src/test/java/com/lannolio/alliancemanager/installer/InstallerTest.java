/*
 * Runs InstallerActivity on a queue of made-up files and checks how each is classified, in which
 * order the types are dispatched, where each lands on the phone, and the reboot prompt it ends
 * with. Classification is read from the "Dispatching: <type> <name>" log lines. Results are
 * checked on the files written and on the lines added to the CWM extendedcommand and TWRP
 * openrecoveryscript files. Tests that flash call appStarted first so bin assets and device info
 * exist. Files placed under /system or /cache are deleted after checking so they do not leak into
 * later tests.
 */
package com.lannolio.alliancemanager.installer;

import static com.lannolio.alliancemanager.installer.InstallSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannolio.alliancemanager.FileFlasher;
import com.lannolio.alliancemanager.InstallerActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.RootBrowseActivity;
import com.lannolio.alliancemanager.RootBrowseActivityTest;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.host.ShadowWallpapers;
import com.lannolio.alliancemanager.tools.LogFragment;
import com.lannolio.alliancemanager.tools.MyUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** How Installer sorts and orders its queue, and the reboot the queue's types ask for. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
	/** What the first test puts on the phone under its own names; removed once checked. */
	private static final File[] PLACED = {new File("/system/app/ItSystem.apk"), new File("/system/framework/ItFramework.apk"),
			new File("/system/framework/it-lib.jar"), new File("/cache/recovery/it-blue-theme.zip")};

	@BeforeClass
	public static void startServer() throws Exception {
		// Called once before the tests; only the call matters.
		Server.shared();
	}

	@Test
	public void sortsFilesByTypeAndFlashesThemInOrder() throws Exception {
		// Installs bin assets and stores the device info the flashing steps need.
		appStarted();
		File dir = folder("InstallerTest");
		File bootanimation = zip(dir, "it-bootanimation.zip", "desc.txt", "480 800 30");
		// A real PNG from the app's resources, so the wallpaper step gets decodable image data.
		Files.copy(new File("src/main/res/drawable/photo.png").toPath(), new File(dir, "it-wall.png").toPath());
		Activity installer = install(installerIntent(zip(dir, "it-blue-theme.zip", "framework-res/res/it", "it"),
				zip(dir, "it-update.zip", UPDATER_SCRIPT, "ui_print(\"it\");"), file(dir, "it-recovery.img", "IT-RECOVERY"),
				file(dir, "it-modem.bin", "IT-MODEM"), file(dir, "it-zImage", "IT-KERNEL"), tar(dir, "it-pack.tar", "it-readme.txt"),
				zip(dir, "it-lib.jar", "classes.dex", "it"), zip(dir, "ItSystem.apk", "AndroidManifest.xml", "it"),
				zip(dir, "ItFramework.apk", "AndroidManifest.xml", "it"), file(dir, "it-sound.ogg", "IT-OGG"),
				new File(dir, "it-wall.png"), bootanimation));
		// The prompts come in dispatch order: wallpaper, where ItSystem.apk goes, where
		// ItFramework.apk goes, then the wipe dialog for the update zip, so the presses must
		// follow that order.
		press("Set Wallpaper");
		press("System");
		press("Framework");
		press("Flash");
		assertTrue(dialogText().startsWith("You need to reboot into recovery"));
		// Later declines the recovery reboot the cwm zip and theme ask for.
		press("Later");

		List<String> dispatched = new ArrayList<String>();
		for (String line : log(installer).split("\n")) {
			// 13 is the length of "Dispatching: ", leaving "<type> <name>".
			if (line.startsWith("Dispatching: ")) dispatched.add(line.substring(13));
		}
		// The order comes from the types, not from the intent's order. The two apks keep their
		// relative order, and the theme zip is dispatched last.
		assertEquals(List.of("bootanimation it-bootanimation.zip", "wallpaper it-wall.png", "sound it-sound.ogg", "apk ItSystem.apk",
				"apk ItFramework.apk", "jar it-lib.jar", "tar it-pack.tar", "kernel it-zImage", "modem it-modem.bin",
				"recovery it-recovery.img", "cwm it-update.zip", "visualinstaller it-blue-theme.zip"), dispatched);
		// The boot animation is copied byte for byte to its system path.
		assertArrayEquals(Files.readAllBytes(bootanimation.toPath()), Files.readAllBytes(new File("/system/media/bootanimation.zip").toPath()));
		assertNotNull(ShadowWallpapers.wallpaper());
		assertEquals("IT-OGG", read(new File("/system/etc/PowerOn.ogg")));
		// Each placed file is checked, then deleted; a miss prints the installer log.
		for (File placed : PLACED) {
			assertTrue(placed + " missing\n" + log(installer), placed.exists());
			placed.delete();
		}
		// The kernel, modem and recovery images are staged in /data/local/tmp under fixed names.
		assertEquals("IT-KERNEL", read(new File("/data/local/tmp/boot.img")));
		assertEquals("IT-MODEM", read(new File("/data/local/tmp/modem.img")));
		assertEquals("IT-RECOVERY", read(new File("/data/local/tmp/recovery.img")));
		assertHolds(EXTENDEDCOMMAND, "ifelse(install_zip(\"/sdcard/InstallerTest/it-update.zip\")");
		// The theme zip is copied to /cache/recovery and unpacked by a recovery-side script in
		// both script formats.
		assertHolds(EXTENDEDCOMMAND, "run_program(\"/cache/recovery/theme-from-zip\", \"/cache/recovery/it-blue-theme.zip\", \"/tmp/it-blue-theme\");");
		assertHolds(OPENRECOVERYSCRIPT, "cmd /cache/recovery/theme-from-zip /cache/recovery/it-blue-theme.zip /tmp/it-blue-theme\n");
		assertTrue(log(installer).endsWith("Installation of it-blue-theme.zip Successful!\nCompleted installation...\n"));
	}

	/** File names with spaces and quotes reach the root shell whole; a jar's odex goes along with it. */
	@Test
	public void namesWithSpacesAndQuotesAreFlashedWhole() throws Exception {
		appStarted();
		File dir = folder("InstallerTest");
		// Spaces and apostrophes in every name test the quoting of the root shell commands.
		File bootanimation = zip(dir, "it boot's bootanimation.zip", "desc.txt", "480 800 24");
		// Written first, so tar() reuses it and the tarred kernel is IT-KERNEL-2.
		file(dir, "zImage", "IT-KERNEL-2");
		// Lies beside the jar, so it is placed in /system/framework with it.
		file(dir, "it lib's.odex", "IT-ODEX");
		File[] placed = {new File("/system/app/It Sys's.apk"), new File("/system/framework/it lib's.jar"),
				new File("/system/framework/it lib's.odex"), new File("/cache/recovery/it dark's theme.zip")};
		install(installerIntent(zip(dir, "it mod's.zip", UPDATER_SCRIPT, "ui_print(\"it\");"), zip(dir, "it dark's theme.zip", "it", "it"),
				file(dir, "it boot's sound.ogg", "IT-OGG-2"), bootanimation, tar(dir, "it kernel's pack.tar", "zImage"),
				zip(dir, "it lib's.jar", "classes.dex", "it"), zip(dir, "It Sys's.apk", "AndroidManifest.xml", "it")));
		// Only one apk and one cwm zip here, so just two prompts.
		press("System");
		press("Flash");
		assertTrue(dialogText().startsWith("You need to reboot into recovery"));
		press("Later");
		assertArrayEquals(Files.readAllBytes(bootanimation.toPath()), Files.readAllBytes(new File("/system/media/bootanimation.zip").toPath()));
		assertEquals("IT-OGG-2", read(new File("/system/etc/PowerOn.ogg")));
		assertEquals("IT-KERNEL-2", read(new File("/data/local/tmp/boot.img")));
		for (File file : placed) {
			assertTrue(file + " missing", file.exists());
			file.delete();
		}
		assertHolds(EXTENDEDCOMMAND, "ifelse(install_zip(\"/sdcard/InstallerTest/it mod's.zip\")");
		// TWRP's install line uses the path relative to the sdcard.
		assertHolds(OPENRECOVERYSCRIPT, "install InstallerTest/it mod's.zip\n");
		assertHolds(EXTENDEDCOMMAND, "\"/cache/recovery/it dark's theme.zip\", \"/tmp/it dark's theme\");");
		assertHolds(OPENRECOVERYSCRIPT, "cmd /cache/recovery/theme-from-zip /cache/recovery/it dark's theme.zip /tmp/it dark's theme\n");
	}

	@Test
	public void themeFolderFromTheRootBrowserGoesThroughRecovery() throws Exception {
		appStarted();
		// Removes a leftover theme folder so the read below proves a fresh copy.
		MyUtils.su("rm -rf /cache/recovery/theme");
		File theme = new File(folder("InstallerTest"), "mine.theme");
		theme.mkdirs();
		file(theme, "framework-res.apk", "IT-THEME");
		RootBrowseActivity browser = RootBrowseActivityTest.browser();
		browser.findViewById(R.id.sdcard_button).performClick();
		Sys.settle();
		// Opens the InstallerTest folder, then long-taps the theme folder and picks Install Theme,
		// which starts the installer with the folder.
		RootBrowseActivityTest.tap(browser.getListView(), "InstallerTest", null);
		RootBrowseActivityTest.longTap(browser.getListView(), "mine.theme", "Install Theme");
		Activity installer = install(shadowOf(browser).getNextStartedActivity());
		// A folder ending in .theme is dispatched as visualfolder.
		assertTrue(log(installer).contains("Dispatching: visualfolder mine.theme\n"));
		assertEquals("IT-THEME", read(new File("/cache/recovery/theme/framework-res.apk")));
		assertHolds(EXTENDEDCOMMAND, "run_program(\"/cache/recovery/theme-from-folder\", \"/cache/recovery/theme\");");
		assertHolds(OPENRECOVERYSCRIPT, "cmd /cache/recovery/theme-from-folder /cache/recovery/theme\n");
		assertTrue(dialogText().startsWith("You need to reboot into recovery"));
		// Mark, so only the log lines Reboot adds are searched.
		int mark = Sys.deviceLog().length();
		press("Reboot");
		assertTrue(Sys.deviceLog().substring(mark).contains("reboot recovery\n"));
	}

	@Test
	public void unrecognisedFilesAreWarnedAndAnEmptyQueueReported() throws Exception {
		// No appStarted here, since nothing gets flashed.
		File dir = folder("InstallerTest");
		Activity installer = install(installerIntent(zip(dir, "it-junk.zip", "it.txt", "it"), zip(dir, "it-junk.apk", "it.txt", "it"),
				zip(dir, "it-junk.jar", "it.txt", "it"), file(dir, "it-notes.txt", "it")));
		// Each kind of unrecognised file gets its own warning, then an error ends the empty queue.
		assertEquals("Starting installation of 4 items...\nUnrecognized ZIP: it-junk.zip\nUnrecognized APK: it-junk.apk\n"
				+ "Unrecognized JAR: it-junk.jar\nUnrecognized File: it-notes.txt\nNo files were recognized for instalation!\n", log(installer));
		ViewGroup lines = installer.findViewById(R.id.log);
		// Child 1 is the first warning and child 5 the closing error, after the start line and
		// four warnings.
		assertEquals(LogFragment.COLOR_WARN, ((TextView) lines.getChildAt(1)).getCurrentTextColor());
		assertEquals(LogFragment.COLOR_ERROR, ((TextView) lines.getChildAt(5)).getCurrentTextColor());
		installer.onBackPressed();
		assertTrue(installer.isFinishing());

		// An intent without a "files" extra counts as zero items.
		Activity empty = install(new Intent(RuntimeEnvironment.getApplication(), InstallerActivity.class));
		assertEquals("Starting installation of 0 items...\nNo files were recognized for instalation!\n", log(empty));
	}

	@Test
	public void rebootFollowsTheQueuesTypes() throws Exception {
		appStarted();
		File dir = folder("InstallerTest");
		file(dir, "zImage", "IT-TAR-KERNEL");
		file(dir, "modem.bin", "IT-TAR-MODEM");
		file(dir, "recovery.img", "IT-TAR-RECOVERY");
		// Only kernel, modem and recovery inside the tar, so no recovery step is queued.
		File tar = tar(dir, "it-device.tar", "zImage", "modem.bin", "recovery.img");
		// Opening a file with ACTION_VIEW goes through FileFlasher's confirmation instead of
		// InstallSteps.install.
		Robolectric.buildActivity(FileFlasher.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(tar))).setup();
		assertTrue(dialogText().contains("Are you sure that you want to install it-device.tar?"));
		press("Yes");
		assertTrue(dialogText().startsWith("You need to reboot to finish"));
		int mark = Sys.deviceLog().length();
		press("Reboot");
		// These types ask for a plain reboot, logged as "reboot now", not a reboot into recovery.
		assertTrue(Sys.deviceLog().substring(mark).contains("reboot now\n"));
		assertEquals("IT-TAR-KERNEL", read(new File("/data/local/tmp/boot.img")));
		assertEquals("IT-TAR-MODEM", read(new File("/data/local/tmp/modem.img")));
		assertEquals("IT-TAR-RECOVERY", read(new File("/data/local/tmp/recovery.img")));

		File apk = zip(dir, "ItUser.apk", "AndroidManifest.xml", "it");
		// Queued directly without an activity, so the next dialog is the apk location prompt.
		Installer.installItems(RuntimeEnvironment.getApplication(), new String[] {apk.getPath()});
		Sys.settle();
		// User hands the apk to the package installer instead of placing it under /system.
		press("User");
		Intent packageInstaller = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.packageinstaller.PackageInstallerActivity", packageInstaller.getComponent().getClassName());
		assertEquals(Uri.fromFile(apk), packageInstaller.getData());
		assertTrue(dialogText().startsWith("Your installation has completed!"));
		press("OK");
	}

	/**
	 * Creates any missing entry with its own name as content, then runs the host's tar in dir so
	 * entries are stored by bare name; exit code 0 is required.
	 */
	private static File tar(File dir, String name, String... entries) throws Exception {
		for (String entry : entries) {
			if (!new File(dir, entry).exists()) file(dir, entry, entry);
		}
		List<String> command = new ArrayList<String>(List.of("tar", "-cf", name));
		command.addAll(List.of(entries));
		assertEquals(0, new ProcessBuilder(command).directory(dir).start().waitFor());
		return new File(dir, name);
	}
}
