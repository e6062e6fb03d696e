/*
 * Launches the app through Host with native graphics. It prints the action bar's title, subtitle
 * and tabs, marking the selected tab with [*], and prints the selected page's title and URL, or -
 * when there is none. It then draws the window into target/main.png. It makes no assertions and
 * stops the server at the end.
 */
package com.obnenix.general;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host (not a test; README: mvn test -Dtest=StartApp): the stand-in results
 * server, Splash, then Main. Prints what the screen shows and saves target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Main main = Host.start().get();
		ActionBar bar = main.getSupportActionBar();
		System.out.println("Bar: " + bar.getTitle() + (bar.getSubtitle() == null ? "" : " / " + bar.getSubtitle()));
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println((i == bar.getSelectedNavigationIndex() ? " [*] " : " [ ] ") + bar.getTabAt(i).getText());
		}
		URLFragment page = Host.selectedPage(main);
		System.out.println("Page: " + (page == null ? "-" : page.webView.getTitle() + " (" + page.currentUrl + ")"));
		View window = main.getWindow().getDecorView();
		// The bitmap takes the decor view's current size, so the window must already be laid out
		// with a width and height above zero.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/main.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/main.png");
		Host.server.stop();
	}
}
