/*
 * Drives the two old preview screens under Robolectric against the shared test server, and checks
 * that the images they show came from the server's sample files. Each test builds an activity and
 * waits with Sys.settle for its loads. It then compares one pixel of the shown bitmap with one
 * pixel decoded straight from the matching file under SAMPLE. The server's request log is cleared
 * before every test, so the last entry always belongs to the running test. Native graphics mode
 * lets BitmapFactory decode real pixels, which every comparison depends on.
 */
package com.lannolio.alliancemanager.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.Sys;
import com.lannolio.alliancemanager.host.Server;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The old preview screens load their images from the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldScreensTest {
	private static final File SAMPLE = Server.SAMPLE;
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Kept in a static field and reused by every test of the class.
		server = Server.shared();
	}

	@Before
	public void clear() {
		server.clear();
	}

	@Test
	public void bootanimationFrameFollowsTheSeekBar() {
		Activity activity = Robolectric.buildActivity(BootanimationActivity.class).setup().get();
		Sys.settle();
		ImageView image = activity.findViewById(R.id.imageView1);
		assertEquals(pixel(new File(SAMPLE, "preview/extreme-edition-green/0.png")), pixel(image));

		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(60);
		Sys.settle();
		// Progress 60 shows the frame from 50.png, yet the request still carries the raw progress,
		// 60, in its p field.
		assertEquals(pixel(new File(SAMPLE, "preview/extreme-edition-green/50.png")), pixel(image));
		assertEquals("60", server.requests.get(server.requests.size() - 1).fields.get("p"));
	}

	@Test
	public void wallpaperGridShowsTheServerImages() {
		Activity activity = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		Sys.settle();
		GridView grid = activity.findViewById(R.id.gridview);
		assertEquals(5, grid.getCount());
		assertEquals(pixel(new File(SAMPLE, "wallpapers/1.jpg")), pixel((ImageView) grid.getChildAt(0)));
		assertEquals(pixel(new File(SAMPLE, "wallpapers/2.png")), pixel((ImageView) grid.getChildAt(1)));

		// Clicking position 1 toasts "1", the item's position; the image there came from 2.png.
		shadowOf(grid).performItemClick(1);
		assertEquals("1", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Samples pixel (4,4) of the decoded file; if the file cannot be decoded, decodeFile gives
	 * null and this line throws a NullPointerException.
	 */
	private static int pixel(File png) {
		return BitmapFactory.decodeFile(png.getPath()).getPixel(4, 4);
	}

	private static int pixel(ImageView view) {
		assertNotNull(view.getDrawable());
		// The cast fails unless the screen set a BitmapDrawable; the centre pixel of that bitmap
		// is the one compared.
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}
}
