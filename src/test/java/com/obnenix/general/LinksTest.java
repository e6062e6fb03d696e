/*
 * Robolectric tests of link handling in the matches page, the tab at index 2, against a results
 * server Host starts before each test and stops after. Each test hands urls straight to the tab's
 * WebViewClient, either through Host.click, which waits for new html, or clientOpens, which only
 * drains the UI queue. They then check the action bar title, the loaded html, the activity Main
 * started or the stored last page. Some tests edit the server's page files in place, so a reload
 * shows up only if it really refetches.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.KeyEvent;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	private ActivityController<Main> controller;
	private Main main;
	private URLFragment matches;
	private String base;

	@Before
	public void setUp() throws Exception {
		controller = Host.start();
		main = controller.get();
		// Index 2 is the matches tab; every helper below drives this fragment.
		matches = Host.selectTab(main, 2);
		base = main.getBaseUrl();
	}

	@After
	public void tearDown() {
		Host.server.stop();
	}

	@Test
	public void linksLoadInTheTabOrStartTheirIntents() throws Exception {
		String html = Host.html(matches);
		Host.click(main, matches, base + "/teams");
		assertEquals("Teams", main.getSupportActionBar().getTitle());
		assertTrue(Host.html(matches).contains("Search for a team"));
		Host.click(main, matches, "http://results.tournament.example/info/en.html");
		assertTrue(Host.html(matches).contains("Information in English."));

		// The first external_ link in the matches html as first loaded; the next assertion expects
		// the client to start a view of the tickets url for it.
		String external = Util.extract("http://external_[^\"]*", html);
		clientOpens(external);
		assertEquals("http://tickets.tournament.example/buy?price=$20", started().getDataString());
		clientOpens("http://maps.example/?q=Main+Arena");
		assertEquals("com.google.android.maps.MapsActivity", started().getComponent().getClassName());
		clientOpens("http://results.tournament.example/video/final.mp4");
		assertEquals("video/*", started().getType());
		clientOpens("http://results.tournament.example/files/rules.pdf");
		assertEquals("http://results.tournament.example/files/rules.pdf", started().getDataString());

		clientOpens("cup://teams/teams");
		assertEquals(3, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(base + "/teams", main.prefs.getString("last_page_" + "/teams".hashCode(), null));
	}

	@Test
	public void aUrlMatchingSeveralRulesTakesTheFirst() throws Exception {
		// This url fits both the maps and the video cases; the test requires the maps activity,
		// not the video player.
		clientOpens(base + "/maps/final.mp4");
		assertEquals("com.google.android.maps.MapsActivity", started().getComponent().getClassName());
	}

	@Test
	public void backGoesThroughTheHistoryThenLeaves() throws Exception {
		Host.click(main, matches, base + "/teams");
		Host.click(main, matches, base + "/live/4521");
		// Two presses step back through teams to matches; only the third, with no history left,
		// finishes the activity.
		back(main);
		awaitTitle(main, "Teams");
		back(main);
		awaitTitle(main, "Matches");
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backFromARestoredPageReloadsTheStartPage() throws Exception {
		Host.click(main, matches, base + "/teams");
		// A second Main started from Splash restores the teams url saved by the first; back then
		// loads the start page /matches, not a history entry.
		Main again = Host.startMain().get();
		assertEquals(base + "/teams", Host.selectedPage(again).currentUrl);
		back(again);
		awaitTitle(again, "Matches");
		assertEquals(base + "/matches", Host.selectedPage(again).currentUrl);
	}

	@Test
	public void refreshAndReselectReloadThePage() throws Exception {
		MenuBuilder menu = Host.menu(main);
		Host.click(main, matches, base + "/teams");
		// The teams page on the server now differs, so it appears only if Refresh fetches it
		// again.
		change("teams.html", "First change");
		Host.choose(menu, "Refresh");
		awaitPage("First change");
		change("matches.html", "Second change");
		// Selecting the tab that is already selected counts as a reselect, which must reload
		// matches.html.
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
		awaitPage("Second change");
	}

	@Test
	public void aTeamSearchShowsTheMatchingTeams() throws Exception {
		MenuBuilder menu = Host.menu(main);
		// Search is hidden on the matches tab and shown once the teams tab is selected.
		assertFalse(Host.item(menu, "Search").isVisible());
		URLFragment teams = Host.selectTab(main, 3);
		assertTrue(Host.item(menu, "Search").isVisible());
		// Delivers the query as the SearchView would, as a new ACTION_SEARCH intent.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "north"));
		awaitPage("Northside United");
		assertEquals(base + "/teams/search?q=north", teams.currentUrl);
		assertTrue(Host.html(teams).contains("North Bay Athletic"));
		assertFalse(Host.html(teams).contains("Harbor City FC"));
	}

	private void clientOpens(String url) throws Exception {
		shadowOf(matches.webView).getWebViewClient().shouldOverrideUrlLoading(matches.webView, url);
		// The condition holds at once, so this drains the UI queue a single time.
		Host.await(Boolean.TRUE::booleanValue);
	}

	private Intent started() {
		return shadowOf(main).getNextStartedActivity();
	}

	private static void back(Main main) {
		// A down then an up event, as a real key press sends.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private void change(String page, String text) throws Exception {
		Path file = Host.server.getData().resolve("pages/" + page);
		// Appends a paragraph to the server's page file so the next fetch returns different html.
		Files.write(file, ("<p>" + text + "</p>").getBytes(), StandardOpenOption.APPEND);
	}

	private void awaitPage(final String text) throws Exception {
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				URLFragment page = Host.selectedPage(main);
				return Host.html(page).contains(text);
			}
		});
	}

	private static void awaitTitle(final Main main, final String title) throws Exception {
		Host.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Pages are finished on each poll so the title can follow the newly loaded page.
				Host.finishPages(main);
				return title.equals(main.getSupportActionBar().getTitle());
			}
		});
	}
}
