/*
 * Robolectric tests of the news tab at index 4. The list follows the current language, a tap opens
 * the item's link and Refresh picks up edits to the server's feed file. Without a connection the
 * no-connection dialog shows and its retry loads the feed, while a later start with the server
 * down shows the cached items. awaitItem polls the RSSFragment's adapter until a row starts with
 * the given title, since a row may add a date line.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private Main main;

	@Before
	public void setUp() throws Exception {
		main = Host.start().get();
	}

	@After
	public void tearDown() {
		Host.server.stop();
	}

	@Test
	public void theNewsTabListsTheCurrentLanguagesFeed() throws Exception {
		Host.selectTab(main, 4);
		awaitItem(main, "Draw for the group stage is out");
		assertEquals("News", main.getSupportActionBar().getTitle());
		Host.choose(Host.menu(main), "Svenska");
		awaitItem(main, "Lottningen av gruppspelet är klar");
	}

	@Test
	public void tappingAnItemOpensItsLink() throws Exception {
		Host.selectTab(main, 4);
		awaitItem(main, "Draw for the group stage is out");
		news(main).getListView().performItemClick(null, 0, 0);
		assertEquals("http://results.tournament.example/news/draw.html", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void refreshShowsNewItems() throws Exception {
		Host.selectTab(main, 4);
		awaitItem(main, "Draw for the group stage is out");
		Path feed = Host.server.getData().resolve("feeds/en.xml");
		String xml = new String(Files.readAllBytes(feed), "UTF-8");
		// Adds an item with no link or date, so its row is just its title.
		Files.write(feed, xml.replace("</channel>", "<item><title>Final moved</title></item></channel>").getBytes("UTF-8"));
		Host.choose(Host.menu(main), "Refresh");
		awaitItem(main, "Final moved");
	}

	@Test
	public void withoutConnectionTheDialogOrTheCachedItemsShow() throws Exception {
		// The server is down before the first load, so nothing is cached and the dialog says the
		// page is not saved.
		Host.server.stop();
		Host.selectTab(main, 4);
		AlertDialog dialog = Host.awaitDialog(null);
		assertEquals("No connection, and this page is not saved.", shadowOf(dialog).getMessage());
		// The server comes back first, then the neutral retry button of each shown alert is
		// pressed.
		Host.startServer();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof AlertDialog) {
				((AlertDialog) shown).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			}
		}
		awaitItem(main, "Draw for the group stage is out");

		// Server down and static state cleared; a fresh start must show the items cached by the
		// earlier successful load.
		Host.server.stop();
		Host.reset();
		awaitItem(Host.startMain().get(), "Draw for the group stage is out");
	}

	private static RSSFragment news(Main main) {
		// The tag the ViewPager adapter gives position 4, the news tab; null until that fragment
		// exists.
		return (RSSFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4");
	}

	private static void awaitItem(final Main main, final String title) throws Exception {
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				// The fragment or its adapter may not exist yet, so a null simply means keep
				// waiting.
				ListAdapter items = news(main) == null ? null : news(main).getListAdapter();
				for (int i = 0; items != null && i < items.getCount(); i++) {
					if (items.getItem(i).toString().startsWith(title)) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
