/*
 * Opens BackupSystemData with an explicit intent and checks its seven checklist rows. It builds
 * the options menu on a RoboMenu to check the menu's first title and the visibility of Select all
 * and Deselect all. Those two menu items must move the list's checked count to seven and back to
 * zero.
 */
package com.lannolio.alliancemanager.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** The system data checklist. */
@RunWith(RobolectricTestRunner.class)
public class BackupSystemDataTest {
	@Test
	public void sevenRowsSelectAllAndDeselectAll() {
		// An intent naming the class, as the app would start the screen.
		Intent named = new Intent().setClassName(RuntimeEnvironment.getApplication(), BackupSystemData.class.getName());
		BackupSystemData screen = Robolectric.buildActivity(BackupSystemData.class, named).setup().get();
		ListView list = screen.getListView();
		assertEquals("  WiFi Access Points\n  Custom Mobile Apns\n  Google Account\n  Contacts\n  Calendar\n  SMS/MMS\n  CallLogs\n",
				Sys.texts(list));
		RoboMenu menu = new RoboMenu(screen);
		// Calling onCreateOptionsMenu directly on a RoboMenu makes the titles and visibility
		// readable.
		screen.onCreateOptionsMenu(menu);
		assertEquals("Backup Selected", menu.getItem(0).getTitle());
		assertTrue(menu.findItem(R.id.menuselectall).isVisible() && menu.findItem(R.id.menudeselectall).isVisible());

		shadowOf(screen).clickMenuItem(R.id.menuselectall);
		assertEquals(7, list.getCheckedItemCount());
		// The checkbox in a freshly built view of the last row (index 6) is ticked too, so row
		// views follow the list's checked state.
		assertTrue(((CheckBox) list.getAdapter().getView(6, null, list).findViewById(android.R.id.checkbox)).isChecked());
		shadowOf(screen).clickMenuItem(R.id.menudeselectall);
		assertEquals(0, list.getCheckedItemCount());
	}
}
