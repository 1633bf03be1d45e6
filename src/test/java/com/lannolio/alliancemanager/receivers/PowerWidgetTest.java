/*
 * Tests the power widget. PowerWidgetProvider builds its views, and each button starts
 * PowerWidgetClicker with the button's id as an extra. Confirming in the clicker then writes a
 * reboot command to the device log. MyUtils.isSamsung is static and decides both the widget's
 * label and the reboot target, so each test sets it, and restore puts back the value read when the
 * test object was made.
 */
package com.lannolio.alliancemanager.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lannolio.alliancemanager.PowerWidgetClicker;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.tools.MyUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home-screen power widget and its confirmation screen. */
@RunWith(RobolectricTestRunner.class)
public class PowerWidgetTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final boolean samsung = MyUtils.isSamsung;

	@After
	public void restore() {
		MyUtils.isSamsung = samsung;
	}

	@Test
	public void buttonsOpenTheClickerWhichRebootsThroughSu() throws Exception {
		MyUtils.isSamsung = false;
		View widget = placeWidget();
		assertEquals(context.getString(R.string.reboot_fastboot), label(widget));
		Intent download = null;
		// Each click queues one started activity, and getNextStartedActivity takes them in click
		// order, so the loop ends holding the download button's intent.
		for (int button : new int[] { R.id.reboot, R.id.hotboot, R.id.recovery, R.id.download }) {
			widget.findViewById(button).performClick();
			download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(PowerWidgetClicker.class.getName(), download.getComponent().getClassName());
			assertEquals(button, download.getIntExtra("button", 0));
		}
		// On phones where isSamsung is false, the download button reboots to the bootloader.
		assertTrue(confirm(download).contains("reboot bootloader\n"));
	}

	@Test
	public void samsungKeepsDownloadMode() throws Exception {
		MyUtils.isSamsung = true;
		View widget = placeWidget();
		assertEquals(context.getString(R.string.reboot_download), label(widget));
		widget.findViewById(R.id.download).performClick();
		assertTrue(confirm(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
				.contains("reboot download\n"));
	}

	/** The home screen places the widget: PowerWidgetProvider.onUpdate builds its views. */
	private View placeWidget() {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int id = shadowOf(manager).createWidget(PowerWidgetProvider.class, R.layout.power_widget);
		return shadowOf(manager).getViewFor(id);
	}

	private static String label(View widget) {
		return ((TextView) widget.findViewById(R.id.textView4)).getText().toString();
	}

	/** Opens the clicker, answers yes, and returns what the phone logged since. */
	private static String confirm(Intent clicker) throws Exception {
		Robolectric.buildActivity(PowerWidgetClicker.class, clicker).setup();
		// The log length is taken before the yes press, so only the lines written after confirming
		// are returned.
		int start = Sys.deviceLog().length();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sys.settle();
		String log = Sys.deviceLog();
		// Math.min keeps substring in range if the log is shorter than it was at the start.
		return log.substring(Math.min(start, log.length()));
	}
}
