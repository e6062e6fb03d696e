package com.obnenix.general;

/**
 * The client URLFragment gives its web views on SDK 11 and up.
 */
public class WebViewClientV11 extends WebViewClientV4 {

	public WebViewClientV11(final URLFragment fragment, final Main main, final Main.TitleListener listener) {
		super(fragment, main, listener);
	}
}
