package com.obnenix.general.tabs;

import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.obnenix.general.Main;

/**
 * Listener of the fixed tabs, whose urls are absolute.
 */
public class AbsoluteURLTabListener extends URLTabListener {

	public AbsoluteURLTabListener(Main main, ActionBar bar, ViewPager pager) {
		super(main, bar, pager);
	}
}
