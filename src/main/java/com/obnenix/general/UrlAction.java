package com.obnenix.general;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Follows the site's links to another tab of the app: cup://&lt;tab code&gt;/&lt;path&gt; opens
 * &lt;path&gt; under the cup's base url in the tab whose code is &lt;tab code&gt;.
 */
public class UrlAction {

	private Main main;

	public UrlAction(Main main, SharedPreferences prefs) {
		this.main = main;
	}

	public void perform(WebView view, String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(main, Main.class);
		intent.putExtra("tabCode", uri.getHost());
		intent.putExtra("url", main.getBaseUrl() + uri.getPath());
		main.onNewIntent(intent);
	}
}
