/*
 * Shows the splash layout, fetches an XML config from a URL built from the cup_id string resource,
 * and then opens Main. UrlLoader hands the content stream back through a callback. If no
 * connection is available and no cached copy exists, a dialog offers to retry or to close the
 * splash. A SAXException on the delivered stream causes the URL to be opened directly and parsed
 * once more. The static configDocument is set only when the parsed document has an element with id
 * "languages".
 */
package com.obnenix.general;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.obnenix.general.UrlLoader.TryAgain;
import com.obnenix.general.UrlLoader.UrlLoaderCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Splash extends Activity {

	private int foundEdition;
	/**
	 * Static, so other classes can read it; it stays null until a parsed document contains an
	 * element with id "languages".
	 */
	public static Document configDocument = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Resources resources = getResources();
		String url = "http://app-data.example/" + resources.getString(R.string.cup_id) + ",service/mobile.GetAppDataService";

		UrlLoader.loadUrlAsync(this, url, new UrlLoaderCallback() {

			@Override
			public void onNoConnection(String url, boolean fromCache, final TryAgain tryAgain) {
				// When a cached copy was served, nothing is shown.
				if (!fromCache) {
					UrlLoader.showNoConnectionDialog(Splash.this, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								tryAgain.tryAgain(); // Restart the url reload
								dialog.dismiss(); // Dismiss the dialog
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								dialog.dismiss(); // Dismiss the dialog
								finish(); // Finish the activity
								break;
							default:
								break;
							}
						}
					});
				}
			}

			@Override
			public void onNewContent(String url, InputStream in) {
			}

			@Override
			public void onMalformedUrl(String url) {
			}

			@Override
			public void onContentLoaded(String url, InputStream in) {
				InputStream in2 = null;
				try {
					try {
						Log.d("Splash", "Content loaded");
						loadContent(in);
					} catch (SAXException e1) {
						// Retry by reading the url directly
						try {
							// A fresh network stream is parsed on a second try; a failure there is
							// rethrown as a RuntimeException.
							URL url2 = new URL(url);

							Log.d("UrlLoader", "Loading: " + url);
							in2 = url2.openStream();
							try {
								loadContent(in2);
							} finally {
								in2.close();
							}
						} catch (IOException e) {
							throw new RuntimeException(e);
						} catch (SAXException e) {
							in2.close();
							throw new RuntimeException(e);
						}
					}
				} catch (IOException e1) {
					throw new RuntimeException(e1);
				}
			}
		});

	}

	/**
	 * SAXException is passed to the caller so it can retry, while parser-configuration and I/O
	 * failures are rethrown unchecked.
	 */
	private void loadContent(InputStream in) throws SAXException {
		Document d;
		try {
			d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			if (d != null) {
				Element languagesElement = d.getElementById("languages");
				if (languagesElement != null) {
					configDocument = d;
					try {
						// Waits 500 ms on the calling thread only when the config was accepted; an
						// interruption is ignored.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
			Intent intent = new Intent(Splash.this, Main.class);
			startActivity(intent);
			finish();
			// Runs after Main has already been started and this activity finished; the "latest"
			// attribute is read as an integer.
			Element editions = d.getElementById("editions");
			String latestEdition = editions.getAttribute("latest");
			foundEdition = Integer.parseInt(latestEdition);
			Log.d("MetaSplash", "Finished");
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
