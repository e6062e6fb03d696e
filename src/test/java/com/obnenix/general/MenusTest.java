/*
 * Robolectric tests of the options menu and settings: switching language, choosing an older
 * edition, toggling push messages and the fallback for an unknown label. Each test starts Splash
 * and Main against a fresh results server through Host, builds the menu with Host.menu and picks
 * items by their current labels. Some checks start a second Main through Host.startMain to prove a
 * choice outlives a restart.
 */
package com.obnenix.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	private ActivityController<Main> controller;
	private Main main;
	private MenuBuilder menu;

	@Before
	public void setUp() throws Exception {
		controller = Host.start();
		main = controller.get();
		menu = Host.menu(main);
	}

	@After
	public void tearDown() {
		Host.server.stop();
	}

	@Test
	public void theOtherLanguageRelabelsEverythingAndReloadsTheTabsInIt() throws Exception {
		final URLFragment info = Host.selectTab(main, 1);
		// The tag the ViewPager adapter gives position 2, the matches tab, fetched here to watch
		// it reload while another tab is selected.
		final URLFragment matches = (URLFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		Host.choose(menu, "Svenska");
		// Tab labels come from the configuration, so some read the same in both languages.
		assertEquals("[About, Info, Matcher, Lag, Nyheter, Sponsors]", Host.tabTexts(main));
		assertNotNull(Host.item(menu, "Språk"));
		assertNotNull(Host.item(menu, "Inställningar"));
		// Every registered text view must show the label for its key in the new language.
		for (Map.Entry<TextView, String> text : main.texts.entrySet()) {
			assertEquals(main.getLabel(text.getValue()), text.getKey().getText().toString());
		}
		assertTrue(main.getLabel("Mobile.App.OldEditionWarning").startsWith("Du tittar"));
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				// Both the selected info page and the unselected matches page must reload, matches
				// with code sv in its url.
				return Host.html(info).contains("svenska") && matches.currentUrl.contains(",sv,inapp,2026/matches");
			}
		});
		// The language choice persists: a new Main starts with code sv.
		assertEquals("sv", Host.startMain().get().getLanguage().getCode());
	}

	@Test
	public void anOlderEditionShowsTheWarningUntilItIsTapped() throws Exception {
		URLFragment matches = Host.selectTab(main, 2);
		View warning = main.findViewById(R.id.warning);
		Host.choose(menu, "Cup 2025");
		// Choosing Cup 2025 shows the warning and loads that edition; tapping the warning hides it
		// and goes back to 2026.
		assertEquals(View.VISIBLE, warning.getVisibility());
		awaitUrl(matches, ",en,inapp,2025/matches");
		warning.performClick();
		assertEquals(View.GONE, warning.getVisibility());
		awaitUrl(matches, ",en,inapp,2026/matches");

		// A NEW_EDITION intent switches the edition without showing the warning.
		controller.newIntent(new Intent(Main.NEW_EDITION).putExtra("editionId", 2025));
		assertEquals(View.GONE, warning.getVisibility());
		awaitUrl(matches, ",en,inapp,2025/matches");
	}

	@Test
	public void settingsShowThePushSettingAndTheNextStartFollowsIt() throws Exception {
		Host.choose(menu, "Settings");
		Intent intent = shadowOf(main).getNextStartedActivity();
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		CheckBoxPreference push = (CheckBoxPreference) settings.findPreference(Preferences.PUSH);
		assertEquals("Push messages", push.getTitle());
		assertTrue(push.isChecked());
		// Clicking row 0 toggles the push checkbox off, which is stored in Main's preferences.
		settings.getListView().performItemClick(null, 0, 0);
		assertEquals(false, main.prefs.getBoolean(Preferences.PUSH, true));
		// The next start must unregister, then after toggling back on the next start must
		// register.
		assertTrue(lastServiceAtNextStart().hasExtra("unregistered"));
		settings.getListView().performItemClick(null, 0, 0);
		assertTrue(lastServiceAtNextStart().hasExtra("registration_id"));
	}

	@Test
	public void aLabelMissingFromTheConfigurationIsADash() {
		assertEquals("-", main.getLabel("Mobile.App.NoSuchLabel"));
	}

	private Intent lastServiceAtNextStart() throws Exception {
		Main again = Host.startMain().get();
		Intent last = null;
		// Drains every service the new Main started and keeps the last.
		for (Intent next; (next = shadowOf(again).getNextStartedService()) != null;) {
			last = next;
		}
		return last;
	}

	private static void awaitUrl(final URLFragment page, final String url) throws Exception {
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				return page.currentUrl.endsWith(url);
			}
		});
	}
}
