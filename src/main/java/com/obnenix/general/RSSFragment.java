/*
 * Shows one RSS feed as a tappable list, picking the feed whose language id matches Main's current
 * language. Its arguments give the tab position, the title label key and the parallel arrays
 * languageIds and urls; onCreate reads them, then onActivityCreated loads and selects. load passes
 * the chosen url to UrlLoader. Both content callbacks feed the stream to show, which parses it
 * where the callback runs and posts the new list and its links to the UI thread together.
 * RSSTabListener calls load again on refresh and select when the tab is chosen.
 */
package com.obnenix.general;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.obnenix.general.UrlLoader.TryAgain;
import com.obnenix.general.UrlLoader.UrlLoaderCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The news tab: the items of the current language's RSS feed. Tapping an item opens its link.
 */
public class RSSFragment extends SherlockListFragment {

	private Main main;
	private String title;
	/**
	 * Parallel to urls: urls[i] is the feed for the language whose id is languageIds[i].
	 */
	private int[] languageIds;
	private String[] urls;
	/**
	 * Link of each shown row in list order; empty until a feed is first shown, then replaced whole
	 * with each new list.
	 */
	private List<String> links = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = (Main) getActivity();
		title = getArguments().getString("title");
		languageIds = getArguments().getIntArray("languageIds");
		urls = getArguments().getStringArray("urls");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		load();
		select();
	}

	/**
	 * Loads the feed of the current language, the cached copy first.
	 */
	public void load() {
		String feedUrl = null;
		// Scans every pair without stopping, so if an id repeats the last url wins; with no match
		// feedUrl stays null.
		for (int i = 0; i < languageIds.length; i++) {
			if (languageIds[i] == main.getLanguage().getId()) {
				feedUrl = urls[i];
			}
		}
		UrlLoader.loadUrl(main, feedUrl, new UrlLoaderCallback() {
			@Override
			public void onNoConnection(String url, boolean isInCache, final TryAgain tryAgain) {
				UrlLoader.showNoConnectionDialog(main, isInCache, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the neutral button retries; any other button just closes the dialog
						// and leaves the list as it was.
						if (which == DialogInterface.BUTTON_NEUTRAL) {
							tryAgain.tryAgain();
						}
						dialog.dismiss();
					}
				});
			}

			@Override
			public void onMalformedUrl(String url) {
			}

			@Override
			public void onNewContent(String url, InputStream is) {
				show(is);
			}

			@Override
			public void onContentLoaded(String url, InputStream is) {
				// Cached and fresh content are drawn the same way, so a later fresh copy simply
				// replaces the list built from the cache.
				show(is);
			}
		});
	}

	private void show(InputStream feed) {
		final List<String> itemTexts = new ArrayList<String>();
		final List<String> itemLinks = new ArrayList<String>();
		try {
			// Any read or parse failure is logged and returns before touching the UI, so the
			// previous rows and links stay.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed);
			NodeList items = document.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				String text = childText(item, "title");
				String date = childText(item, "pubDate");
				// A missing pubDate gives "", so the row is the title alone; otherwise the date
				// goes on a second line under the title.
				if (date.length() > 0) {
					text = text + "\n" + date;
				}
				itemTexts.add(text);
				// A missing link is stored as "", keeping itemLinks the same length and order as
				// itemTexts.
				itemLinks.add(childText(item, "link"));
			}
		} catch (Exception e) {
			Log.d("RSSFragment", "Failed reading feed", e);
			return;
		}
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Links and adapter are swapped in the same UI-thread step, so a position from
				// onListItemClick always indexes the list on screen.
				links = itemLinks;
				setListAdapter(new ArrayAdapter<String>(main, android.R.layout.simple_list_item_1, itemTexts));
			}
		});
	}

	private static String childText(Element item, String tag) {
		NodeList nl = item.getElementsByTagName(tag);
		// Takes the first element with that tag anywhere under the item, or "" when there is none.
		return nl.getLength() > 0 ? nl.item(0).getTextContent() : "";
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(position))));
	}

	/**
	 * Shows the tab's label in the bar when this is the selected tab; search and camera hide.
	 */
	public void select() {
		// Acts only when this fragment's position argument is the selected tab, so a feed loading
		// behind another tab leaves the bar alone.
		if (getArguments().getInt("position") == main.getSupportActionBar().getSelectedNavigationIndex()) {
			main.setTitle(main.getLabel(title));
			main.showSearch(false);
			main.showCamera(false);
		}
	}
}
