package com.obnenix.general;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gcm.GCMRegistrar;
import com.obnenix.general.gcm.GCMIntentService;

/**
 * Calls that older SDKs lack; Main and URLFragment reach them only on SDKs that have them.
 */
public class ModernUtil {

	public static void setPluginsEnabled(WebView wv) {
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
	}

	public static void setCache(Context context, WebView wv) {
		WebSettings settings = wv.getSettings();
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	/**
	 * The search item with a SearchView tied to Main's searchable, so a query comes back to Main as
	 * an ACTION_SEARCH intent.
	 */
	public static MenuItem createSearchItem(Menu menu, Main main, boolean shown) {
		MenuItem item = menu.add(5, 0, 0, "Search");
		item.setIcon(android.R.drawable.ic_menu_search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		SearchView searchView = new SearchView(main.getSupportActionBar().getThemedContext());
		SearchManager searchManager = (SearchManager) main.getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(main, Main.class)));
		item.setActionView(searchView);
		item.setVisible(shown);
		return item;
	}

	public static void search(MenuItem searchItem) {
		if (searchItem != null) {
			searchItem.collapseActionView();
		}
	}

	/**
	 * Registers for push messages when they are on in the settings, else unregisters.
	 */
	public static void registerGCM(Main main) {
		if (PreferenceManager.getDefaultSharedPreferences(main).getBoolean(Preferences.PUSH, true)) {
			GCMRegistrar.register(main, GCMIntentService.SENDER_ID);
		} else {
			GCMRegistrar.unregister(main);
		}
	}
}
