/*
 * Starts the app under Robolectric with native graphics against a started StubServer, then prints
 * the main activity's class, the server port and the texts on screen. It draws the window's decor
 * view into a bitmap and writes it to target/app-start.png. The server is stopped in the finally
 * block, so a failed start still frees its port.
 */
package com.renvaVia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/** Starts the app as its host would: `mvn -q test -Dtest=AppStart`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer server = AppHost.startServer();
		try {
			Activity main = AppHost.startApp();
			AppHost.settle();
			View decor = main.getWindow().getDecorView();
			System.out.println("Started " + main.getClass().getName() + ", server at 127.0.0.1:" + server.port());
			System.out.println(AppHost.texts(decor));
			// Math.max keeps each side at least one pixel, because createBitmap rejects a zero
			// width or height, and a decor view that was never laid out reports zero.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen written to target/app-start.png");
		} finally {
			server.stop();
		}
	}
}
