/*
 * Stand-in for the platform's wallpaper service behind android.app.WallpaperManager, as the app
 * reaches it (Flasher: WallpaperManager.getInstance(context).setBitmap(bitmap)). A Robolectric
 * shadow, registered for every test in robolectric.properties (shadows=). Robolectric 4.18.1's own
 * WallpaperManager shadow names android.app.wallpaper.WallpaperDescription, a class of SDK 36 that
 * SDK 35's android-all lacks, so WallpaperManager can't even load with it; this one takes its place.
 *
 * setBitmap keeps the bitmap as the wallpaper; wallpaper() gives the one set in the running test
 * (null when none: Robolectric runs @Resetter only in shadows of a ShadowProvider, so it is kept
 * together with the Application it was set under).
 */
package com.lannolio.alliancemanager.host;

import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowWallpapers {
	private static Bitmap wallpaper;
	private static Application setUnder;

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		wallpaper = bitmap;
		setUnder = RuntimeEnvironment.getApplication();
	}

	/** The wallpaper set in the running test, or null. */
	public static Bitmap wallpaper() {
		return setUnder == RuntimeEnvironment.getApplication() ? wallpaper : null;
	}
}
