/*
 * Installs a made-up package with one activity into Robolectric's package manager, then opens the
 * app's General tab. The test checks that the tab's last entry is the ROM config row under the
 * Advanced header. It also checks that this row is an EXTERNAL row whose tap starts that package's
 * activity.
 */
package com.lannolio.alliancemanager.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.lannolio.alliancemanager.AppActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.superclasses.MyListRow;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The General tab's Advanced row opens the ROM's config app. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedRowTest {
	/**
	 * Package the ROM config row looks for; the fake package and its activity use this name.
	 */
	private static final String PACKAGE = "com.lannolio.customsettings";

	@BeforeClass
	public static void startServer() throws Exception {
		Server.shared();
	}

	@Test
	public void romConfigRowStartsCustomSettings() {
		PackageInfo config = new PackageInfo();
		config.packageName = PACKAGE;
		config.applicationInfo = new ApplicationInfo();
		config.applicationInfo.packageName = PACKAGE;
		ActivityInfo random = new ActivityInfo();
		random.packageName = PACKAGE;
		random.name = PACKAGE + ".RandomActivity";
		random.applicationInfo = config.applicationInfo;
		config.activities = new ActivityInfo[] { random };
		// Registering the package before the app is built lets the General tab find it when
		// building its rows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(config);

		Activity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		Sys.settle();
		ListView list = ((GeneralListFragment) app.getFragmentManager().findFragmentByTag("general")).getListView();
		String texts = Sys.texts(list);
		// Sys.texts writes a header as its own line and indents rows by two spaces, so the
		// Advanced header followed by the ROM config row must end the list.
		assertTrue(texts, texts.endsWith(app.getString(R.string.advanced) + "\n  " + app.getString(R.string.rom_config) + "\n"));

		// The ROM config row is the adapter's last item, at index count - 1.
		int row = list.getAdapter().getCount() - 1;
		assertEquals(MyListRow.EXTERNAL, ((MyListRow) list.getAdapter().getItem(row)).type);
		shadowOf(list).performItemClick(row);
		Intent started = shadowOf(app).getNextStartedActivity();
		// The started component is the fake package's single declared activity.
		assertEquals(new ComponentName(PACKAGE, PACKAGE + ".RandomActivity"), started.getComponent());
	}
}
