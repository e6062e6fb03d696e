package com.obnenix.general;

import android.content.SharedPreferences;
import android.webkit.WebView;

/**
 * Records in the preferences what a tab's web view shows once a page has finished.
 */
public class AppState {

	private Main main;
	private SharedPreferences prefs;

	public AppState(Main main, SharedPreferences prefs) {
		this.main = main;
		this.prefs = prefs;
	}

	public void setState(WebView webView) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("state_" + main.webViews.get(webView).hashCode(), webView.getUrl());
		editor.commit();
	}
}
