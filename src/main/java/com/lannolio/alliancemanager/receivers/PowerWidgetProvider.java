/*
 * Draws the home-screen power widget. On each update it redraws every instance of this provider
 * and wires four buttons so that each opens PowerWidgetClicker. The pressed button's view id is
 * passed in the "button" extra, which lets the activity tell the buttons apart. On non-Samsung
 * devices one label is replaced with the fastboot text. The enabled, disabled and deleted
 * callbacks only log.
 */
package com.lannolio.alliancemanager.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.lannolio.alliancemanager.PowerWidgetClicker;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.tools.MyUtils;

public class PowerWidgetProvider extends AppWidgetProvider {
	private static final String LTAG = "PowerWidgetProvider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d(LTAG, "onUpdate");
		// Asks the manager for every id of this provider instead of using appWidgetIds, so all
		// placed instances are refreshed together.
		int[] allWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						PowerWidgetProvider.class));

		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.power_widget);

			// When the flag is false, textView4 shows the reboot_fastboot string instead of the
			// layout's own text.
			if (!MyUtils.isSamsung)
				remoteViews
						.setTextViewText(R.id.textView4, MyUtils.getS(context, R.string.reboot_fastboot));

			// The four intents differ only in their extras, and extras do not count when
			// PendingIntents are matched. Each one therefore uses its view id as the request code.
			// With flags 0, a shared request code would hand back the first PendingIntent with its
			// old extra.
			Intent intent_reboot = new Intent(context, PowerWidgetClicker.class)
					.putExtra("button", R.id.reboot).setAction(
							Intent.ACTION_MAIN);
			PendingIntent pintent_reboot = PendingIntent.getActivity(context,
					R.id.reboot, intent_reboot, 0);
			remoteViews.setOnClickPendingIntent(R.id.reboot, pintent_reboot);

			Intent intent_hotboot = new Intent(context,
					PowerWidgetClicker.class).putExtra("button", R.id.hotboot)
					.setAction(Intent.ACTION_MAIN);
			PendingIntent pintent_hotboot = PendingIntent.getActivity(context,
					R.id.hotboot, intent_hotboot, 0);
			remoteViews.setOnClickPendingIntent(R.id.hotboot, pintent_hotboot);

			Intent intent_recovery = new Intent(context,
					PowerWidgetClicker.class).putExtra("button", R.id.recovery)
					.setAction(Intent.ACTION_MAIN);
			PendingIntent pintent_recovery = PendingIntent.getActivity(context,
					R.id.recovery, intent_recovery, 0);
			remoteViews.setOnClickPendingIntent(R.id.recovery,
					pintent_recovery);

			Intent intent_download = new Intent(context,
					PowerWidgetClicker.class).putExtra("button", R.id.download)
					.setAction(Intent.ACTION_MAIN);
			PendingIntent pintent_download = PendingIntent.getActivity(context,
					R.id.download, intent_download, 0);
			remoteViews.setOnClickPendingIntent(R.id.download, pintent_download);

			// Nothing is shown until the built views are pushed for this instance.
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d(LTAG, "onEnabled");
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.d(LTAG, "onDisabled");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Logs only the first id and reads index 0, so the array must have at least one element.
		Log.d(LTAG, "onDeleted: " + appWidgetIds[0]);
	}

}
