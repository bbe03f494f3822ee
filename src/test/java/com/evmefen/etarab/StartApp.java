/*
 * Starts the main activity and waits until a list on the start screen has more than one entry,
 * then gives animations a second. It then draws the whole window into an ARGB bitmap, saves it as
 * a PNG and prints each text the content view shows. Native graphics mode makes drawing produce
 * real pixels.
 */
package com.evmefen.etarab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: `mvn -B test -Dtest=StartApp`. Starts the app from its launcher
 * activity against the music server's replacement, writes target/start.png and prints the texts
 * the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestSupport {

	@Test
	public void start() throws Exception {
		final MainActivity activity = startMain();
		waitUntil("the start screen's list", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// Checks every visible ListView, because the start screen may show more than one.
				for (ListView list : views(activity.findViewById(R.id.fragment_content), ListView.class)) {
					if (list.getAdapter() != null && list.getAdapter().getCount() > 1) {
						return true;
					}
				}
				return false;
			}
		});
		idleFor(1000);

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view, so the image covers the whole
		// window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// directory does not exist.
		OutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
		for (String text : texts(activity.findViewById(R.id.content))) {
			System.out.println(text);
		}
	}
}
