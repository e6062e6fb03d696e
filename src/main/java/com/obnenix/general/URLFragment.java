package com.obnenix.general;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.actionbarsherlock.app.SherlockFragment;
import com.obnenix.Language;
import com.obnenix.general.Main.TitleListener;
import com.obnenix.general.UrlLoader.TryAgain;
import com.obnenix.general.UrlLoader.UrlLoaderCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLFragment extends SherlockFragment {

	private Main main;
	String url;
	private Bundle langUrls;
	SharedPreferences prefs;
	AppState state;
	public String currentUrl = "";

	public URLFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("URLFragment", "onCreateView " + url);
		if (url != null && url.length() > 0) {
			// Create a layout
			LinearLayout linearLayout = new LinearLayout(main);

			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// Create a webview
			WebView wv = createWebView(new TitleListener() {
				@Override
				public void onTitleChange(String title) {
					if (title != null && title.length() > 0) {
						URLFragment.this.title = title;
					}
				}
			});
			wv.setTag("webview");
			linearLayout.addView(wv);
			wv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// Load preferences
			prefs = PreferenceManager.getDefaultSharedPreferences(main);
			state = new AppState(main, prefs);

			// Create & load viewer
			main.webViews.put(wv, url);
			webView = wv;
			if (prefs.contains("last_page_" + url.hashCode())) {
				loadUrl(prefs.getString("last_page_" + url.hashCode(), ""));
			} else {
				loadStartUrl();
			}

			// Return this view
			return linearLayout;
		} else {
			throw new RuntimeException("No view created!");
		}
	}

	/**
	 * Creates the fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = (Main) getActivity();
		url = this.getArguments().getString("url");
		langUrls = this.getArguments().getBundle("langUrls");
		Log.d("URLFragment", "Created UrlFragment " + url);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("URLFragment", "Destroy View UrlFragment " + url);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("URLFragment", "Destroy UrlFragment " + url);
	}

	WebView webView;

	/**
	 * Loads the starting url, for the language currently selected
	 */
	public void loadStartUrl() {
		// Clear the history because we are reloading
		history.clear();
		webView.clearHistory();

		// Remove the stored last page from the preference store
		Editor editor = prefs.edit();
		editor.remove("last_page_" + url.hashCode());
		editor.commit();

		// Show the progress bar
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.showProgress();
			}
		});

		String refreshUrl;
		if (langUrls != null) {
			Language lang = main.getLanguage();
			if (lang != null) {
				refreshUrl = langUrls.getString("" + lang.getId());
			} else {
				refreshUrl = url;
			}
		} else {
			if (url.contains("http")) {
				refreshUrl = url;
			} else {
				refreshUrl = main.getBaseUrl() + url;
			}
		}

		// Load the actual url
		UrlLoader.loadUrl(main, refreshUrl, new UrlLoaderCallback() {
			@Override
			public void onNoConnection(final String url, boolean fromCache, final TryAgain tryAgain) {
				if (fromCache == false || main.lastAlert + 5 * 60000 < System.currentTimeMillis()) {
					// Only if really no content available and no other errors
					if (history.isEmpty()) {
						UrlLoader.showNoConnectionDialog(main, fromCache, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEUTRAL:
									tryAgain.tryAgain(); // Restart the fragment own url reload
									dialog.dismiss(); // Dismiss the dialog
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss(); // Dismiss the dialog
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Stop showing warnings for a certain amount of time
									main.lastAlert = System.currentTimeMillis();
									dialog.dismiss(); // Dismiss the dialog
									break;
								default:
									break;
								}
							}
						});
					}
				}
			}

			@Override
			public void onNewContent(final String url, final InputStream in) {
				currentUrl = url;
				// Store this url to the preference store if its not external
				if (!url.contains("external_")) {
					Editor editor = prefs.edit();
					editor.putString("last_page_" + URLFragment.this.url.hashCode(), url);
					editor.commit();
				}
				// Put the load of the inputstream on the UI thread
				main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (history.isEmpty()) {
							main.hideProgress();

							try {
								if (getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
									Log.d("Camera", "Show camera for url: " + url);
									main.showCamera(showCamera(url));
								}

								load(Util.read(in), url);
								webView.clearHistory();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}

			@Override
			public void onMalformedUrl(String url) {
			}

			@Override
			public void onContentLoaded(final String url, final InputStream in) {
				currentUrl = url;
				// Store this url to the preference store if its not external
				if (!url.contains("external_")) {
					Editor editor = prefs.edit();
					editor.putString("last_page_" + URLFragment.this.url.hashCode(), url);
					editor.commit();
				}
				// Put the load of the inputstream on the UI thread
				main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						main.hideProgress();

						// Whether this view is showing
						if (getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
							Log.d("Camera", "Show camera for url: " + url);
							main.showCamera(showCamera(url));
						}

						try {
							load(Util.read(in), url);
							webView.clearHistory();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	boolean showCamera(String url) {
		boolean showCamera = false;
		try {
			showCamera = ("true".equals(getResources().getString(R.string.enable_image_upload)) && url.contains("/live/") && main.isLatestEdition());
		} catch (IllegalStateException e) {
			showCamera = false;
		}
		return showCamera;
	}

	private void load(String htm, String url) {
		// Prefix the href targets of links opening a new window with "external_"
		Pattern pattern = Pattern.compile("(<a[^>]*)target=\"_new\"([^>]*href=\"https?://)([^\"]*)");
		Matcher matcher = pattern.matcher(htm);
		while (matcher.find()) {
			htm = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + "external_" + matcher.group(3)));
			matcher = pattern.matcher(htm);
		}
		pattern = Pattern.compile("(<a[^>]*)([^>]*href=\"https?://)([^\"]*)(\"[^>]*)target=\"_new\"");
		matcher = pattern.matcher(htm);
		while (matcher.find()) {
			htm = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + "external_" + matcher.group(3) + matcher.group(4)));
			matcher = pattern.matcher(htm);
		}

		if (this.url.startsWith("http")) {
			String loadURL = "";
			try {
				URL url2 = new URL(url);
				loadURL = "http://" + url2.getHost() + url2.getPath();
			} catch (MalformedURLException e) {
			}

			Log.d("UrlFragment", "Load with absolute path " + loadURL);
			webView.loadDataWithBaseURL(loadURL, htm, "text/html", "UTF-8", null);
		} else {
			Log.d("UrlFragment", "Load with cup path" + this.url);
			webView.loadDataWithBaseURL(main.getBaseUrl(), htm, "text/html", "UTF-8", null);
		}

	}

	/**
	 * Loads a certain url, usually comes from a clicked link
	 * 
	 * @param url
	 *            the url to load
	 */
	public void loadUrl(final String url) {
		// Show the progress bar
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.showProgress();
			}
		});

		// Load the actual url
		UrlLoader.loadUrl(main, url, new UrlLoaderCallback() {
			@Override
			public void onNoConnection(final String url, boolean fromCache, final TryAgain tryAgain) {
				if ((fromCache && !history.isEmpty() && history.peek().equals(url)) || !fromCache) {
					UrlLoader.showNoConnectionDialog(main, fromCache, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								main.hideProgress();
								dialog.dismiss(); // Dismiss the dialog
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								main.hideProgress();
								dialog.dismiss(); // Dismiss the dialog
								break;
							case DialogInterface.BUTTON_NEUTRAL:
								tryAgain.tryAgain(); // Restart the fragment own url reload
								dialog.dismiss(); // Dismiss the dialog
								break;
							default:
								break;
							}
						}
					});
				}
			}

			@Override
			public void onNewContent(final String url, final InputStream in) {
				currentUrl = url;
				// Store this url to the preference store if its not external
				if (!url.contains("external_")) {
					Editor editor = prefs.edit();
					editor.putString("last_page_" + URLFragment.this.url.hashCode(), url);
					editor.commit();
				}
				// Put the load of the inputstream on the UI thread
				main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						main.hideProgress();

						// Whether this view is showing
						if (getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
							Log.d("Camera", "Show camera for url: " + url);
							main.showCamera(showCamera(url));
						}

						try {
							if (!history.isEmpty() && history.peek().equals(url)) {
								// Load the toolbar title
								String htm = Util.read(in);

								String title = Util.extract("<title>[^<]+", htm);
								if (title.length() > 0) {
									if (getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
										title = title.replaceAll("<title>", "");
										URLFragment.this.title = title;
										if (URLFragment.this.url.contains("http")) {
											main.setTitleLong(URLFragment.this.title);
										} else {
											main.setTitle(URLFragment.this.title);
										}
									}
								}

								// Load the page content
								load(htm, url);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onMalformedUrl(String url) {
			}

			@Override
			public void onContentLoaded(final String url, final InputStream in) {
				currentUrl = url;
				// Store this url to the preference store if its not external

				if (!url.contains("external_")) {
					Editor editor = prefs.edit();
					editor.putString("last_page_" + URLFragment.this.url.hashCode(), url);
					editor.commit();
				}

				// Put the load of the inputstream on the UI thread
				main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						main.hideProgress();
						// Whether this view is showing
						if (getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
							Log.d("Camera", "Show camera for url: " + url);
							main.showCamera(showCamera(url));
						}

						try {
							// Read the content
							String htm = Util.read(in);

							// Load the toolbar title
							String title = Util.extract("<title>[^<]+", htm);
							if (title.length() > 0) {
								title = title.replaceAll("<title>", "");
								URLFragment.this.title = title;
								if (getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
									if (URLFragment.this.url.contains("http")) {
										main.setTitleLong(URLFragment.this.title);
									} else {
										main.setTitle(URLFragment.this.title);
									}
								}
							}

							// Load the page content
							load(htm, url);
							if (!url.contains("external_")) {
								if (history.isEmpty() || !history.peek().equals(url)) {
									history.add(url);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}

		});
	}

	private Stack<String> history = new Stack<String>();
	private String title = "";

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (url.contains("http")) {
			main.setTitleLong(title);
		} else {
			main.setTitle(title);
		}
		Log.d("Camera", "Show camera for url: " + url);
		if (getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
			main.showCamera(showCamera(currentUrl));
		}
		main.showSearch(url.contains("teams"));
	}

	/**
	 * Search the teams page for a certain query
	 * 
	 * @param query
	 *            the search query
	 */
	public void search(String query) {
		loadUrl(main.getBaseUrl() + "/teams/search?q=" + URLEncoder.encode(query));
	}

	/**
	 * @return true, if there was history to go back in (the last entry reloads the start url), false if the history is empty
	 */
	public boolean back() {
		Log.d("UrlFragment", "History: " + history);
		if (history.isEmpty()) {
			return false;
		} else if (history.size() == 1) {
			history.pop();
			loadStartUrl();
			return true;
		} else {
			history.pop();
			loadUrl(history.peek());
			return true;
		}
	}

	/**
	 * Refresh the webview
	 */
	public void refresh() {
		if (history.isEmpty()) {
			loadStartUrl();
		} else {
			loadUrl(history.peek());
		}
	}

	public void select() {
		if (getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
			// Whether this is the selected tab
			if (!isHidden()) {
				// Whether this is hidden
				if (main != null) {
					// Whether the main has been set
					if (url.contains("http")) {
						main.setTitleLong(title);
					} else {
						main.setTitle(title);
					}
					main.showCamera(showCamera(currentUrl));
					main.showSearch(url.contains("teams"));
				}

			}
		}
	}

	/**
	 * Create a webview for the mobile app
	 */
	@SuppressLint("SetJavaScriptEnabled") WebView createWebView(TitleListener titleListener) {
		WebView wv = new WebView(main);
		// Set the public viewClient, for different SDK versions
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			wv.setWebViewClient(new WebViewClientV11(this, main, titleListener));
		} else {
			wv.setWebViewClient(new WebViewClientV4(this, main, titleListener));
		}

		// Enable plugins
		if (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB) {
			wv.getSettings().setPluginsEnabled(true);
		} else {
			ModernUtil.setPluginsEnabled(wv);
		}

		wv.setWebChromeClient(new WebChromeClient());

		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.getSettings().setBuiltInZoomControls(false);
		wv.getSettings().setJavaScriptEnabled(true);

		// If supported by the SDK, enables the cache for the webview
		if (VERSION.SDK_INT >= VERSION_CODES.ECLAIR_MR1) {
			ModernUtil.setCache(main, wv);
		}

		return wv;
	}
}
