/*
 * Checks UrlLoader's cache behaviour for one URL served by the results server. The callback
 * records onContentLoaded and onNewContent with the body text, and onNoConnection as none. The
 * list is synchronized because the callbacks and awaitEvents may touch it on different threads.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UrlLoaderTest {

	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private final UrlLoader.UrlLoaderCallback callback = new UrlLoader.UrlLoaderCallback() {
		public void onNoConnection(String url, boolean isInCache, UrlLoader.TryAgain tryAgain) {
			events.add("none");
		}

		public void onMalformedUrl(String url) {
		}

		public void onNewContent(String url, InputStream is) {
			events.add("new " + read(is));
		}

		public void onContentLoaded(String url, InputStream is) {
			events.add("loaded " + read(is));
		}
	};

	@Test
	public void cachedCopyComesFirstAndOnlyChangedContentAgain() throws Exception {
		Host.startServer();
		Path file = Host.server.getData().resolve("teams.txt");
		Files.write(file, "v1".getBytes());
		Activity activity = Robolectric.buildActivity(Splash.class).get();
		String url = "http://results.tournament.example/teams.txt";

		// The first load returns false, and the later loads return true once the first has
		// finished and recorded its event.
		assertFalse(UrlLoader.loadUrl(activity, url, callback));
		awaitEvents(1);
		assertTrue(UrlLoader.loadUrl(activity, url, callback));
		Thread.sleep(500);
		// The sleep and the write of v2 make the third load first report its cached v1 and then
		// new v2, which gives four events in all.
		Files.write(file, "v2".getBytes());
		assertTrue(UrlLoader.loadUrl(activity, url, callback));
		awaitEvents(4);
		// The extra 200 ms lets any late event arrive, so the exact list proves that the unchanged
		// content raised no onNewContent.
		Thread.sleep(200);
		assertEquals("[loaded v1, loaded v1, loaded v1, new v2]", events.toString());
		Host.server.stop();
	}

	private void awaitEvents(final int count) throws Exception {
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				return events.size() >= count;
			}
		});
	}

	private static String read(InputStream is) {
		try {
			// Util.read's checked exception is wrapped because the callback methods declare none.
			return Util.read(is);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
