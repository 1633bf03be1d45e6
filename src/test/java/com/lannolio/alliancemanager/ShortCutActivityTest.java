/*
 * Checks the launcher's shortcut picker. It lists five screens, and picking one finishes with a
 * shortcut result for that screen. While /data/local/tmp/su.deny exists, root is denied, and only
 * a not-rooted error dialog shows; its button finishes the activity.
 */
package com.lannolio.alliancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The launcher's "create shortcut" screen. */
@RunWith(RobolectricTestRunner.class)
public class ShortCutActivityTest {
	private static final File DENY = new File("/data/local/tmp/su.deny");

	@After
	public void allowRoot() {
		// Deleted after each test, even on failure, so a leftover file cannot deny root to later
		// tests.
		DENY.delete();
	}

	@Test
	public void chosenScreenComesBackAsShortcut() {
		Activity activity = Robolectric.buildActivity(ShortCutActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals("  " + activity.getString(R.string.user_apps) + "\n"
				+ "  " + activity.getString(R.string.sysytem_apps) + "\n"
				+ "  " + activity.getString(R.string.flash_from_sd) + "\n"
				+ "  " + activity.getString(R.string.root_browser) + "\n"
				+ "  " + activity.getString(R.string.browse_ota) + "\n", Sys.texts(list));

		// Position 3 is the Root Browser row in the list above.
		shadowOf(list).performItemClick(3);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The result carries the intent that launches the chosen screen, along with the shortcut's
		// name and an icon bitmap.
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(RootBrowseActivity.class.getName(), shortcut.getComponent().getClassName());
		assertEquals(activity.getPackageName(), shortcut.getComponent().getPackageName());
		assertEquals(activity.getString(R.string.root_browser), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull((Bitmap) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
	}

	@Test
	public void withoutRootOnlyTheErrorDialog() throws Exception {
		DENY.createNewFile();
		Activity activity = Robolectric.buildActivity(ShortCutActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("not rooted"));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the work posted by the button click runs before isFinishing is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
