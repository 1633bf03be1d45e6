/*
 * Exercises AppUpdateActivity against the shared test server. On opening, the screen asks the
 * server ("checkappupdate") for the catalog's app entry and offers it only when it is a newer
 * version of this package for a supported SDK. Start downloads the apk to OtaDownloads, compares
 * its signature with the installed app's, and hands it to the package installer or, for an app
 * under /system, replaces it in place. Tests swap the server's catalog through catalog() and the
 * @After hook puts the sample one back. Robolectric's package manager is fed signatures so the key
 * comparison has something to compare.
 */
package com.lannolio.alliancemanager.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.download.Download;
import com.lannolio.alliancemanager.host.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app update. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {
	/**
	 * The sample catalog's apk, which every download in these tests serves.
	 */
	static final File SAMPLE_APK = new File(Server.SAMPLE, "files/app/AllianceManager.apk");
	/**
	 * Arbitrary signature bytes; they only have to differ from OTHER_KEY.
	 */
	static final Signature OUR_KEY = new Signature("0a1b2c3d4e5f");
	static final Signature OTHER_KEY = new Signature("f5e4d3c2b1a0");
	static Server server;
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.shared();
	}

	@Before
	public void signInstalledApp() {
		app = RuntimeEnvironment.getApplication();
		// Drops what earlier tests left, so the request checks below only see this test's traffic.
		server.clear();
		// A phone's installed app is signed; Robolectric's has no signatures.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {OUR_KEY};
	}

	@After
	public void putBack() {
		// Needed because catalog() points the shared server at a temporary folder that
		// TemporaryFolder then deletes.
		server.setCatalog(Server.SAMPLE);
	}

	@Test
	public void offersTheNewerVersionDownloadsItAndHandsItToThePackageInstaller() throws Exception {
		// Signed with OUR_KEY, matching the installed app, so the update is accepted.
		File apk = downloadedUpdate("AllianceManager.apk", OUR_KEY);
		Activity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
		Sys.settle();
		// The last request proves the screen asked the server while opening.
		assertEquals("checkappupdate", server.requests.get(server.requests.size() - 1).command);
		assertTrue(screen(activity).contains("Rom Customizer Update\nA newer ROM Customizer\nStart Update\n"));

		activity.findViewById(R.id.start).performClick();
		// The download runs off the main thread, so the test polls until an activity has been
		// started.
		assertTrue(Sys.until(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.android.packageinstaller.PackageInstallerActivity", install.getComponent().getClassName());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The file on the sdcard must hold exactly the served bytes.
		assertArrayEquals(Files.readAllBytes(SAMPLE_APK.toPath()), Files.readAllBytes(apk.toPath()));
		Sys.settle();
		assertTrue(screen(activity).contains("Download Complete"));
		// The service has stopped; its last notification stays.
		assertEquals("Update Complete", notification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void offersOnlyANewerVersionOfThisPackageOnASupportedSdk() throws Exception {
		// Version 1 is not newer than the installed app, so nothing is offered.
		File catalog = catalog(app.getPackageName(), 1, 14, "AllianceManager.apk");
		Activity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
		Sys.settle();
		assertTrue(screen(activity).contains("You are up to date :)\nCheck Again\n"));
		// Each variant rewrites catalog.json in the folder the server already uses, and Check
		// Again re-asks. A foreign package, then a min SDK one above the running SDK, are both
		// refused; only the last, equal to SDK_INT, is offered.
		catalog(catalog, "com.lannolio.other", 2, 14, "AllianceManager.apk");
		activity.findViewById(R.id.open).performClick();
		Sys.settle();
		assertTrue(screen(activity).contains("You are up to date :)\nCheck Again\n"));
		catalog(catalog, app.getPackageName(), 2, Build.VERSION.SDK_INT + 1, "AllianceManager.apk");
		activity.findViewById(R.id.open).performClick();
		Sys.settle();
		assertTrue(screen(activity).contains("You are up to date :)\nCheck Again\n"));
		catalog(catalog, app.getPackageName(), 2, Build.VERSION.SDK_INT, "AllianceManager.apk");
		activity.findViewById(R.id.open).performClick();
		Sys.settle();
		assertTrue(screen(activity).contains("Rom Customizer Update\nA newer ROM Customizer\nStart Update\n"));
		// One check on opening plus one for each of the three Check Again clicks.
		assertEquals(4, server.requests.stream().filter(r -> "checkappupdate".equals(r.command)).count());
	}

	@Test
	public void updateSignedByAnotherKeyIsNotInstalledAndCancelRemovesIt() throws Exception {
		// A foreign signer makes the downloaded apk fail the key comparison.
		File apk = downloadedUpdate("AllianceManager.apk", OTHER_KEY);
		Activity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
		Sys.settle();
		activity.findViewById(R.id.start).performClick();
		// Waits for the error notification, since the download finishes asynchronously.
		assertTrue(Sys.until(() -> notification() != null
				&& "Error Downloading Update".equals(notification().extras.getString(Notification.EXTRA_TITLE))));
		// No package installer is started for a mismatched key.
		assertNull(shadowOf(app).getNextStartedActivity());

		Sys.settle();
		assertEquals("Error Downloading Update", notification().extras.getString(Notification.EXTRA_TITLE));
		activity.findViewById(R.id.cancel).performClick();
		// Cancel finishes the screen, deletes the downloaded apk and leaves no download row.
		assertTrue(activity.isFinishing());
		assertFalse(apk.exists());
		assertTrue(Download.getDownloadsStatuses(app).isEmpty());
	}

	@Test
	public void updateChangedOnTheServerAfterTheCheckEndsOnMd5CheckFailed() throws Exception {
		File catalog = catalog(app.getPackageName(), 2, 14, "AllianceManager.apk");
		Activity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
		Sys.settle();
		// The served file changes after the check, so its MD5 no longer matches what the catalog
		// check reported.
		Files.write(new File(catalog, "files/app/AllianceManager.apk").toPath(), "other bytes".getBytes(StandardCharsets.UTF_8));
		activity.findViewById(R.id.start).performClick();
		// The final status is broadcast after the failed download's row is removed.
		assertTrue(screen(activity), Sys.until(() -> screen(activity).contains("MD5 Check Failed\n")));
		assertTrue(Download.getDownloadsStatuses(app).isEmpty());
	}

	@Test
	public void appUnderSystemIsReplacedThroughTheFlasher() throws Exception {
		// A destination distinct from the sample's name makes the replaced file identifiable under
		// /system/app.
		catalog(app.getPackageName(), 2, 14, "AppUpdateActivityTest.apk");
		downloadedUpdate("AppUpdateActivityTest.apk", OUR_KEY);
		// Pointing sourceDir under /system/app turns the install into an in-place replacement
		// through the flasher instead of the package installer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
				"/system/app/AllianceManager.apk";
		File replaced = new File("/system/app/AppUpdateActivityTest.apk");
		try {
			Activity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
			Sys.settle();
			activity.findViewById(R.id.start).performClick();
			assertTrue(Sys.until(() -> replaced.exists()));
			assertArrayEquals(Files.readAllBytes(SAMPLE_APK.toPath()), Files.readAllBytes(replaced.toPath()));
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			// Removed even when an assertion fails, so no later test finds it.
			replaced.delete();
		}
	}

	/**
	 * What a phone's package parser reports for the downloaded update: Robolectric's reads the
	 * package and version from the apk but collects no certificates (any apk then parses as null
	 * with GET_SIGNATURES), so the signer is given here.
	 */
	private File downloadedUpdate(String destination, Signature signer) {
		// Robolectric reads package and version from the apk with flags 0; signatures are set
		// afterwards.
		PackageManager manager = app.getPackageManager();
		PackageInfo update = manager.getPackageArchiveInfo(SAMPLE_APK.getAbsolutePath(), 0);
		update.signatures = new Signature[] {signer};
		File file = new File(Environment.getExternalStorageDirectory(), "OtaDownloads/" + destination);
		// Registered under the path the download will have, so parsing that file returns this
		// info.
		shadowOf(manager).setPackageArchiveInfo(file.getPath(), update);
		return file;
	}

	/** A catalog whose app update is the sample apk, offered as this package, version and SDK. */
	private File catalog(String packageName, int version, int minSdk, String destination) throws Exception {
		// Fresh folder per call; TemporaryFolder deletes it after the test.
		File catalog = temp.newFolder();
		File apk = new File(catalog, "files/app/AllianceManager.apk");
		apk.getParentFile().mkdirs();
		// Files.copy fails if the target exists, which a fresh folder rules out.
		Files.copy(SAMPLE_APK.toPath(), apk.toPath());
		catalog(catalog, packageName, version, minSdk, destination);
		// Switches the shared server; putBack restores the sample catalog after the test.
		server.setCatalog(catalog);
		return catalog;
	}

	private static void catalog(File catalog, String packageName, int version, int minSdk, String destination) throws Exception {
		// Only package_name, version, min_sdk and destination vary; title, description and file
		// are fixed.
		Files.write(new File(catalog, "catalog.json").toPath(), String.format("{\"app\": {\"package_name\": \"%s\", \"version\": %d,"
				+ " \"min_sdk\": %d, \"title\": \"ROM Customizer 2.0\", \"description\": \"A newer ROM Customizer\","
				+ " \"file\": \"app/AllianceManager.apk\", \"destination\": \"%s\"}}", packageName, version, minSdk, destination)
				.getBytes(StandardCharsets.UTF_8));
	}

	private Notification notification() {
		// Id 17 is the notification the update download posts its status under.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17);
	}

	private static String screen(Activity activity) {
		// All the texts in the activity's window, flattened into one string.
		return Sys.texts(activity.getWindow().getDecorView());
	}
}
