/*
 * Tab listener for the news tab, built on MyTabListener, whose fragment field holds the
 * RSSFragment. Selecting relabels the bar through the fragment; reselecting, refresh and reset all
 * reload the feed. back reports false, and search and photo do nothing.
 */
package com.obnenix.general.tabs;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.obnenix.general.Main;
import com.obnenix.general.RSSFragment;

/**
 * Listener of the news tab. Search and photo are never offered here.
 */
public class RSSTabListener extends MyTabListener<RSSFragment> {

	public RSSTabListener(Main main, ActionBar bar, ViewPager pager) {
		super(main, bar, pager);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		super.onTabSelected(tab, ft);
		// The fragment may not exist yet when the tab is first chosen.
		if (fragment != null) {
			fragment.select();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		refresh();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void refresh() {
		if (fragment != null) {
			fragment.load();
		}
	}

	@Override
	public boolean back() {
		return false;
	}

	@Override
	public void search(String text) {
	}

	@Override
	public void photo() {
	}

	@Override
	public void reset() {
		refresh();
	}
}
