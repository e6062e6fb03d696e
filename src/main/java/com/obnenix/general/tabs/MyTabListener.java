/*
 * Base tab listener that links an action-bar tab to its pager fragment and to the ViewPager.
 * Selecting a tab finds the fragment if it is not yet set and saves the tab position in
 * preferences. It then moves the pager to that tab with Main.tabSelected raised, so the
 * page-change listener does not select the tab again. Subclasses supply refresh, back, search,
 * photo and reset for their fragment type.
 */
package com.obnenix.general.tabs;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.obnenix.general.Main;
import com.obnenix.general.R;

public abstract class MyTabListener<F extends Fragment> implements ActionBar.TabListener {

	protected F fragment;
	private Main main;
	private ViewPager pager;
	private ActionBar bar;
	
	public MyTabListener(Main main, ActionBar bar, ViewPager pager) {
		this.main = main;
		this.bar = bar;
		this.pager = pager;
	}
	
	@SuppressWarnings("unchecked")
	public void setFragment(Fragment f) {
		// Because of erasure the cast is not checked here, so a fragment of the wrong type only
		// fails where it is later used as F.
		this.fragment = (F) f;
		Log.d("MyTabListener", getClass() + " New Fragment: " + f);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (fragment == null) {
			// Recovers a fragment that FragmentPagerAdapter created earlier without setFragment
			// being called. The field stays null if no fragment has that tag.
			fragment = (F) main.getSupportFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, tab.getPosition()));
		}

		Main.tabSelected = true;
		SharedPreferences.Editor e = main.prefs.edit();
		e.putInt("selected_tab", tab.getPosition());
		e.commit();
		// Tabs are matched by identity. For example, the tab at index 2 moves the pager to page 2.
		for (int i=0; i<bar.getTabCount(); i++) {
			if (bar.getTabAt(i) == tab) {
				pager.setCurrentItem(i);
			}
		}
		Main.tabSelected = false;
	}
	
	// Same tag format that FragmentPagerAdapter uses for its fragments
	public static String makeFragmentName(int viewId, int index) {
	     // For example, index 1 gives "android:switcher:" followed by the pager id and ":1".
	     return "android:switcher:" + viewId + ":" + index;
	}
	
	public abstract void refresh();
	public abstract boolean back();
	public abstract void search(String text);
	public abstract void photo();
	public abstract void reset();
	
}
