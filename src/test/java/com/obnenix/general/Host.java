package com.obnenix.general;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import resultsserver.ResultsServer;

/**
 * Runs the app in its host the way a user starts it: the stand-in results server, Splash, then
 * the Main that Splash opens. Robolectric's WebView runs no page, so finishPages plays the
 * engine's part.
 */
public class Host {

	public static ResultsServer server;

	public static void startServer() throws Exception {
		server = new ResultsServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
	}

	public static void reset() {
		Splash.configDocument = null;
		Main.photoMatchId = 0;
	}

	/** Runs the UI thread's queue until the condition holds, for at most ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts Splash and waits until it opens Main. */
	public static Intent startSplash() throws Exception {
		return awaitStarted(Robolectric.buildActivity(Splash.class).setup().get());
	}

	/** A fresh start: static state cleared, the server up, then Splash and Main. */
	public static ActivityController<Main> start() throws Exception {
		reset();
		startServer();
		return startMain();
	}

	public static ActivityController<Main> startMain() throws Exception {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, startSplash()).setup();
		finishPages(controller.get());
		return controller;
	}

	/** Waits for the selected tab's page, then tells each web view's client its page finished. */
	public static void finishPages(final Main main) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				URLFragment page = selectedPage(main);
				return page == null || page.currentUrl.length() > 0 && shadowOf(page.webView).getLastLoadDataWithBaseURL() != null;
			}
		});
		for (WebView view : main.webViews.keySet()) {
			if (shadowOf(view).getLastLoadDataWithBaseURL() != null) {
				shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
			}
		}
	}

	public static String tabTexts(Main main) {
		List<CharSequence> texts = new ArrayList<CharSequence>();
		for (int i = 0; i < main.getSupportActionBar().getTabCount(); i++) {
			texts.add(main.getSupportActionBar().getTabAt(i).getText());
		}
		return texts.toString();
	}

	public static URLFragment selectTab(Main main, int index) throws Exception {
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(index));
		finishPages(main);
		return selectedPage(main);
	}

	/** The html last loaded into the page's web view. */
	public static String html(URLFragment page) {
		return shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
	}

	/** Waits for an alert dialog other than the one given. */
	public static AlertDialog awaitDialog(final AlertDialog previous) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static Intent awaitStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Follows a link in the page as its web view does: the client decides, then the page loads. */
	public static void click(Main main, final URLFragment page, String url) throws Exception {
		final String before = html(page);
		shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !html(page).equals(before);
			}
		});
		finishPages(main);
	}

	/** Builds the options menu as the action bar does; its items reach Main when chosen. */
	public static MenuBuilder menu(final Main main) {
		MenuBuilder menu = new MenuBuilder(main);
		menu.setCallback(new MenuBuilder.Callback() {
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				return main.onOptionsItemSelected(item);
			}

			public void onMenuModeChange(MenuBuilder menu) {
			}
		});
		main.onCreateOptionsMenu(menu);
		return menu;
	}

	public static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				return item;
			}
			MenuItem inSubMenu = item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
			if (inSubMenu != null) {
				return inSubMenu;
			}
		}
		return null;
	}

	public static void choose(MenuBuilder menu, String title) {
		menu.performItemAction(item(menu, title), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static URLFragment selectedPage(Main main) {
		Object listener = main.getTabListener(main.getSupportActionBar().getSelectedTab());
		return listener instanceof com.obnenix.general.tabs.URLTabListener
				? (URLFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
						+ main.getSupportActionBar().getSelectedNavigationIndex())
				: null;
	}
}
