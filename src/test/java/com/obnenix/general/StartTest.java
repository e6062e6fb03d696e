/*
 * Checks how Splash and Main start against the results server. setUp calls Host.reset and starts
 * the server, each test starts the activities itself, and tearDown stops the server. The tests
 * cover the tab labels and the tab remembered across starts, the dialogs shown with the server
 * down on a first run and after a cached run, and how a stored language id maps to the labels in
 * config.xml.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.startServer();
	}

	@After
	public void tearDown() {
		Host.server.stop();
	}

	@Test
	public void startShowsTheTabsAndSelectsTheChosenOneAgain() throws Exception {
		Main main = Host.startMain().get();
		ActionBar bar = main.getSupportActionBar();
		assertEquals("[About, Info, Matches, Teams, News, Sponsors]", Host.tabTexts(main));
		assertEquals("About the app", bar.getTitle());
		URLFragment matches = Host.selectTab(main, 2);
		assertEquals("Matches", bar.getTitle());
		assertEquals("en 2026", bar.getSubtitle());
		assertTrue(Host.html(matches).contains("Language en, edition 2026"));

		// No reset runs before this second start, and it selects index 2 again, so the chosen tab
		// is kept across starts.
		assertEquals(2, Host.startMain().get().getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void withoutConnectionSplashOffersTryAgainAndClose() throws Exception {
		// With the server stopped before Splash's first run, nothing is cached, so the first-run
		// dialog appears.
		Host.server.stop();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		AlertDialog dialog = Host.awaitDialog(null);
		assertEquals("You need a internet connection to initiate the App for the first time!", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs queued main-thread work before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());

		splash = Robolectric.buildActivity(Splash.class).setup().get();
		dialog = Host.awaitDialog(dialog);
		// The server is restarted before the positive button is clicked, so the retry succeeds and
		// Splash starts Main.
		Host.startServer();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Main.class.getName(), Host.awaitStarted(splash).getComponent().getClassName());
	}

	@Test
	public void withoutConnectionAfterARunTheCachedPagesShow() throws Exception {
		Host.startMain();
		// The first start fills the cache while the server runs. After the server stops and
		// Host.reset runs, the next start has only cached pages.
		Host.server.stop();
		Host.reset();
		Main main = Host.startMain().get();
		assertEquals("About the app", main.getSupportActionBar().getTitle());
		AlertDialog dialog = Host.awaitDialog(null);
		assertEquals("No connection. Showing saved pages.", shadowOf(dialog).getMessage());
		assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void aStoredLanguageWithoutLabelsShowsDashesAndOneThatIsGoneTheDefault() throws Exception {
		Path config = Host.server.getData().resolve("config.xml");
		String xml = new String(Files.readAllBytes(config), "UTF-8");
		// Renames the language 2 block in config.xml to 9, so a stored language_id of 2 finds no
		// labels and four tabs show a dash. About and Sponsors keep their text, and id 3 then
		// gives the full labels.
		Files.write(config, xml.replace("<Value language=\"2\">", "<Value language=\"9\">").getBytes("UTF-8"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("language_id", "2").commit();
		assertEquals("[About, -, -, -, -, Sponsors]", Host.tabTexts(Host.startMain().get()));
		prefs.edit().putString("language_id", "3").commit();
		assertEquals("[About, Info, Matches, Teams, News, Sponsors]", Host.tabTexts(Host.startMain().get()));
	}
}
