/*
 * Tests the Info tab: device and partition rows, the support check marks and the Forum and Donate
 * links. The kernel line comes from MyUtils.getKernelString, which ShadowProcVersion replaces with
 * a static string reset before each test, so chosen kernel strings can be fed to the parser. Check
 * marks are read through the drawable resource each ImageView was created from. Links are read
 * through the VIEW intent that a row tap starts.
 */
package com.lannolio.alliancemanager.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lannolio.alliancemanager.AppActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.superclasses.MyListRow;
import com.lannolio.alliancemanager.tools.MyUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.regex.Pattern;

/** The Info tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfoListFragmentTest.ShadowProcVersion.class)
public class InfoListFragmentTest {
	/**
	 * Parsed into "3.4.0-g1a2b me@box #5": the version, the user@host from the first parentheses,
	 * and the build number after '#'.
	 */
	private static final String KERNEL = "Linux version 3.4.0-g1a2b (me@box) (gcc version 4.6.x-google (GCC) ) #5 SMP PREEMPT Sun Jan 6 12:00:00 UTC 2013";

	/** Stands in for the phone's /proc/version, which MyUtils.getKernelString reads. */
	@Implements(MyUtils.class)
	public static class ShadowProcVersion {
		/**
		 * Static because the shadowed method is static; kernelString changes it, so phoneKernel
		 * restores it before every test.
		 */
		static String version;

		@Implementation
		protected static String getKernelString() {
			return version;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		Server.shared();
	}

	@Before
	public void phoneKernel() {
		ShadowProcVersion.version = KERNEL;
	}

	@Test
	public void infoTabShowsDeviceSupportAndLinks() {
		Activity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		Sys.settle();
		// Navigation item 1 is the Info tab.
		app.getActionBar().setSelectedNavigationItem(1);
		Sys.settle();
		String shown = Sys.texts(app.findViewById(android.R.id.list));
		// Device name and SDK are the values the Robolectric runtime reports.
		assertTrue(shown, shown.contains("Device Name | robolectric\n"));
		assertTrue(shown, shown.contains("SDK | 35\n"));
		assertTrue(shown, shown.contains("Kernel | 3.4.0-g1a2b me@box #5\n"));
		for (String partition : new String[] {"/system", "/data", "/cache"}) {
			// Each partition gets a row of the form "  /system | Used: ... Free: ... Total: ...".
			assertTrue(shown, Pattern.compile("(?m)^  " + partition + " \\| Used: .+ Free: .+ Total: .+$").matcher(shown).find());
		}
		for (int id : new int[] {R.id.rom_supported_image, R.id.device_supported_image, R.id.kernel_supported_image,
				R.id.modem_supported_image, R.id.recovery_supported_image}) {
			// With the app fully set up, all five support marks are on and the recovery view is
			// shown.
			assertEquals(R.drawable.btn_check_on_holo_dark, checkMark(app, id));
		}
		assertEquals(View.VISIBLE, app.findViewById(R.id.recovery_supported_view).getVisibility());

		assertEquals("http://www.forum.example", openRow(app, "Forum"));
		assertEquals("http://donate.example", openRow(app, "Donate"));
	}

	/** Only the flash parts the device's answer holds are marked and shown; an unknown ROM stays off. */
	@Test
	public void supportMarksFollowPrefs() {
		// A plain Activity holds only InfoListFragment, so the marks follow just the "device"
		// preferences written here.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Kernel has both a command and a kernelFile and is marked. Modem has only a command and
		// stays off. ROM is off because no ROM entry is written.
		activity.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
				.putString("kernel", "dd if={file}").putString("kernelFile", "zImage").putString("modem", "dd if={file}").commit();
		// commitNow creates the fragment's views at once, so the lookups below find them.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, new InfoListFragment()).commitNow();
		assertEquals(R.drawable.btn_check_off_holo_dark, checkMark(activity, R.id.rom_supported_image));
		assertEquals(R.drawable.btn_check_on_holo_dark, checkMark(activity, R.id.device_supported_image));
		assertEquals(R.drawable.btn_check_on_holo_dark, checkMark(activity, R.id.kernel_supported_image));
		assertEquals(R.drawable.btn_check_off_holo_dark, checkMark(activity, R.id.modem_supported_image));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flash_supported_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.recovery_supported_view).getVisibility());
	}

	/** "version user@host #build" when the whole string fits the kernel pattern, else "Unknown". */
	@Test
	public void kernelString() {
		// getKernel runs without attaching the fragment and reads the shadowed kernel string.
		InfoListFragment info = new InfoListFragment();
		assertEquals("3.4.0-g1a2b me@box #5", info.getKernel());
		// A missing kernel string yields "Unknown".
		ShadowProcVersion.version = null;
		assertEquals("Unknown", info.getKernel());
		// A gcc part not closed by " )", and a build without a day name.
		ShadowProcVersion.version = "Linux version 6.1.0 (me@box) (gcc (GCC) 12.2.0, GNU ld 2.40) #1 SMP Sun Jan 6 12:00:00 UTC 2013";
		assertEquals("Unknown", info.getKernel());
		ShadowProcVersion.version = "Linux version 3.4.0 (me@box) (gcc version 4.6.x (GCC) ) #5 SMP PREEMPT";
		assertEquals("Unknown", info.getKernel());
	}

	/**
	 * Returns the resource id the ImageView's drawable was created from, which tells the on and
	 * off check marks apart.
	 */
	private static int checkMark(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Clicks every row whose first text equals title, then returns the data of the VIEW intent
	 * started. If no row matches, nothing is started and the next line throws.
	 */
	private static String openRow(Activity activity, String title) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof MyListRow && title.equals(((MyListRow) row).text1)) {
				list.performItemClick(null, i, i);
			}
		}
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}
}
