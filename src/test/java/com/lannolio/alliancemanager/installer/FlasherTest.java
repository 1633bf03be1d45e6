/*
 * Checks a flashable zip's romconfig.xml handling in InstallerActivity: its options dialog, which
 * creates or deletes marker files in a folder the xml names, and its preflash dialog, which writes
 * an image from the zip to a device path with dd. The partition is a named pipe read by a
 * background thread, so the test sees first the zeroing dd and then the image bytes. A second zip
 * with a broken romconfig.xml shows the fallback to the plain wipe dialog and its skip.
 */
package com.lannolio.alliancemanager.installer;

import static com.lannolio.alliancemanager.installer.InstallSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.lannolio.alliancemanager.host.Server;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/** Flasher's romconfig.xml: the options dialog with its marker files, the preflash dialog with its dd lines. */
@RunWith(RobolectricTestRunner.class)
public class FlasherTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Called once before the test; only the call matters.
		Server.shared();
	}

	@Test
	public void romconfigOptionsSetMarkersAndPreflashWritesThePartition() throws Exception {
		// Scratch space outside the sdcard for the pipe standing in as a partition.
		File scratch = new File("/data/local/tmp/FlasherTest");
		scratch.mkdirs();
		// The partition is a FIFO: dd's endless zeros end when the reader has had 4 KB, as at a partition's end.
		File partition = new File(scratch, "boot-partition");
		// A leftover from an earlier run would make mkfifo fail.
		partition.delete();
		// Exit code 0 means the pipe was created; isFile below confirms it is not a regular file.
		assertEquals(0, new ProcessBuilder("mkfifo", partition.getPath()).start().waitFor());
		assertFalse(partition.isFile());
		// Slot 0 receives the zero fill, slot 1 the image.
		byte[][] writes = new byte[2][];
		// Reads the pipe twice: the first 4 KB of zeros, closing the pipe to end that dd, then,
		// once no process with that dd command line is left (polled every 20 ms, up to 10 s),
		// everything the next writer sends until end of stream.
		Thread reader = new Thread(() -> {
			try {
				writes[0] = drain(partition, 4096);
				long end = System.currentTimeMillis() + 10000;
				while (System.currentTimeMillis() < end && ProcessHandle.allProcesses().anyMatch(p ->
						p.info().commandLine().orElse("").contains("if=/dev/zero of=" + partition))) Thread.sleep(20);
				writes[1] = drain(partition, Integer.MAX_VALUE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so a reader blocked on opening the pipe cannot keep the JVM alive.
		reader.setDaemon(true);
		reader.start();

		File dir = folder("FlasherTest");
		File markers = new File(dir, "options");
		markers.mkdirs();
		// lowmem's marker exists before install, so its option starts checked.
		file(markers, "lowmem", "");
		// The xml path /FlasherTest/options is resolved under the sdcard, matching the markers
		// folder. keepcam is reverse, so it starts checked while its marker is absent.
		File rom = zip(dir, "ft-rom.zip", UPDATER_SCRIPT, "ui_print(\"ft\");", "boot/ft-boot.img", "FT-BOOT-IMAGE", "romconfig.xml",
				"<romConfigOptions><name>FT ROM</name><path>/FlasherTest/options</path>"
				+ "<romConfigOption key=\"nobloat\" label=\"Remove bloat\" reverse=\"false\"/>"
				+ "<romConfigOption key=\"keepcam\" label=\"Keep camera\" reverse=\"true\"/>"
				+ "<romConfigOption key=\"lowmem\" label=\"Low memory\" reverse=\"false\"/>"
				+ "<romConfigPreflash key=\"boot/ft-boot.img\" label=\"Flash boot\" device=\"" + partition + "\"/></romConfigOptions>");
		// A truncated xml that cannot be parsed.
		File bad = zip(dir, "ft-bad.zip", UPDATER_SCRIPT, "ui_print(\"ft\");", "romconfig.xml", "<romConfigOptions>");
		Activity installer = install(installerIntent(rom, bad));

		ListView options = dialog().getListView();
		assertEquals("FT ROM\n  Wipe Data/Factory Restore\n  Remove bloat\n  Keep camera\n  Low memory\nCancel\nFlash\n", dialogText());
		// Item 0 is the wipe option; items 1 to 3 follow the xml's order.
		assertFalse(options.isItemChecked(1));
		assertTrue(options.isItemChecked(2));
		assertTrue(options.isItemChecked(3));
		// Toggles every item, so wipe turns on and the three options flip. nobloat checked creates
		// its marker, keepcam unchecked creates its marker because it is reverse, and lowmem
		// unchecked removes its marker.
		for (int i = 0; i < 4; i++) {
			shadowOf(dialog()).clickOnItem(i);
		}
		press("Flash");
		assertEquals("FT ROM - Preflash\n  Flash boot\nCancel\nFlash\n", dialogText());
		// Ticks the one preflash entry so Flash runs its dd.
		shadowOf(dialog()).clickOnItem(0);
		press("Flash");
		assertTrue(new File(markers, "nobloat").exists());
		assertTrue(new File(markers, "keepcam").exists());
		assertFalse(new File(markers, "lowmem").exists());
		// The first write is the zeros ahead of the image, judged by its first and last bytes.
		assertTrue(writes[0].length > 0 && writes[0][0] == 0 && writes[0][writes[0].length - 1] == 0);
		// The second write is exactly the image entry from the zip.
		assertEquals("FT-BOOT-IMAGE", new String(writes[1]));
		// The wipe option adds a format of /data before the zip's install_zip.
		assertHolds(EXTENDEDCOMMAND, "format(\"/data\");\nifelse(install_zip(\"/sdcard/FlasherTest/ft-rom.zip\")");

		// An unreadable romconfig.xml is warned about; the zip then gets the plain wipe dialog, whose Cancel skips it.
		assertEquals("Do you want to wipe?\n  Wipe Data/Factory Restore\nCancel\nFlash\n", dialogText());
		// Cancel on the plain wipe dialog skips the broken zip.
		press("Cancel");
		// The log shows the preflash done before the wipe prompt for the ROM, and the skip for the
		// bad zip.
		assertTrue(log(installer).contains("Dispatching: cwm ft-rom.zip\nPreFlashing ft-boot.img...\nPreFlashing ft-boot.img complete.\n"
				+ "Preparing WIPE CWM/TWRP ZIP: ft-rom.zip\nInstallation of ft-rom.zip Successful!\n"
				+ "Dispatching: cwm ft-bad.zip\nError reading romconfig.xml\nInstallation of ft-bad.zip Skipped!\n"));
		// Declines the reboot the flash asks for.
		press("Later");
		partition.delete();
		scratch.delete();
	}

	/**
	 * Stops at end of stream or once at least max bytes arrived; with max 4096 a read can
	 * overshoot it by part of a buffer.
	 */
	private static byte[] drain(File fifo, int max) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(fifo)) {
			byte[] buffer = new byte[4096];
			int n;
			while (out.size() < max && (n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
