package com.lannolio.alliancemanager;

import android.app.Activity;
import android.app.Dialog;

import com.lannolio.alliancemanager.host.Server;
import com.lannolio.alliancemanager.tools.MyUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * The start: opens the launcher screen as a user does, with the server stand-in on 127.0.0.1 and
 * the phone stand-in on PATH, prints what both tabs show and writes target/screen.png and
 * target/screen-info.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Server.shared();
	}

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null) {
			System.out.println("== Dialog");
			System.out.print(Sys.texts(dialog.getWindow().getDecorView()));
		}
		Sys.settle();
		// The tabs rebuild their lists when shown, so the server's ROM and device answers show.
		activity.getActionBar().setSelectedNavigationItem(1);
		Sys.settle();
		show(activity, "Info", new File("target/screen-info.png"));
		activity.getActionBar().setSelectedNavigationItem(0);
		Sys.settle();
		show(activity, "General", new File("target/screen.png"));
		System.out.println("== Server " + server.url() + " received:");
		for (Server.Request request : server.requests) {
			System.out.println("  " + request.method + " " + request.path + " " + (request.command == null ? "" : request.command));
		}
		System.out.println("== Bin assets in " + MyUtils.BIN_FOLDER + ": " + Arrays.toString(new File(MyUtils.BIN_FOLDER).list()));
	}

	private static void show(Activity activity, String tab, File png) throws Exception {
		System.out.println("== " + tab + " tab (" + png + ")");
		System.out.print(Sys.texts(activity.getWindow().getDecorView()));
		Sys.screenshot(activity.getWindow().getDecorView(), png);
	}
}
