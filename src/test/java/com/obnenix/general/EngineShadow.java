package com.obnenix.general;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web engine's part that Robolectric leaves out: a view's title is its page's title.
 */
@Implements(WebView.class)
public class EngineShadow extends ShadowWebView {

	@Implementation
	protected String getTitle() {
		LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
		return page == null ? null : Util.extract("(?<=<title>)[^<]*", page.data);
	}
}
