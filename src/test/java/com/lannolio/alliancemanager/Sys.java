package com.lannolio.alliancemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the system's part for tests and the start: runs the services the app starts, lets its
 * background tasks and main-thread messages settle, and reads the phone stand-in's records.
 */
public final class Sys {
	public static final File DEVICE_LOG = new File("/data/local/tmp/device.log");
	private static final Map<String, Service> running = new HashMap<String, Service>();

	/** Settles until nothing is left to run (at most 20 s). */
	public static void settle() {
		until(null, 20000);
	}

	/** Settles until the condition holds; false when it did not within 20 s. */
	public static boolean until(Callable<Boolean> condition) {
		return until(condition, 20000);
	}

	private static boolean until(Callable<Boolean> condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		int quiet = 0;
		try {
			while (System.currentTimeMillis() < end) {
				boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || runStartedServices();
				shadowOf(Looper.getMainLooper()).idle();
				ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
				if (condition != null) {
					if (condition.call()) return true;
				} else if (busy) {
					quiet = 0;
				} else if (++quiet > 3) {
					return true;
				}
				Thread.sleep(25);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return false;
	}

	/**
	 * Starts each service the app asked for, as Android would; an IntentService handles it at once.
	 * A service that stopped itself is destroyed first.
	 */
	private static boolean runStartedServices() throws Exception {
		boolean any = false;
		for (Iterator<Service> it = running.values().iterator(); it.hasNext();) {
			Service stopped = it.next();
			if (shadowOf(stopped).isStoppedBySelf() && stopped.getApplication() == RuntimeEnvironment.getApplication()) {
				it.remove();
				stopped.onDestroy();
			}
		}
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			any = true;
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
			Service service = running.get(name);
			if (service == null || shadowOf(service).isStoppedBySelf()
					|| service.getApplication() != RuntimeEnvironment.getApplication()) {
				service = Robolectric.buildService(cls, intent).create().get();
				running.put(name, service);
			}
			if (service instanceof IntentService) {
				Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				m.setAccessible(true);
				m.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
		}
		return any;
	}

	/** The texts a view shows, one line each, list rows taken from their adapters. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		texts(view, sb, "");
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(indent).append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(adapter.getView(i, null, (ViewGroup) view), row, "");
				sb.append(indent).append("  ").append(row.toString().trim().replace("\n", " | ")).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb, indent);
			}
		}
	}

	/** Draws the view into a PNG file (needs @GraphicsMode(NATIVE)). */
	public static void screenshot(View view, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The phone's recorded reboot and setprop lines. */
	public static String deviceLog() throws Exception {
		return DEVICE_LOG.exists() ? new String(Files.readAllBytes(DEVICE_LOG.toPath())) : "";
	}
}
