/*
 * Supplies one fragment per action-bar tab to a ViewPager, so page i matches tab i. addTab stores
 * the fragment class and arguments on the tab's tag and adds the tab to this list and to the bar.
 * getItem builds the fragment from that tag and passes it to the tab's listener.
 */
package com.obnenix.general.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.obnenix.general.Main;

import java.util.ArrayList;
import java.util.List;

public class TabsAdapter extends FragmentPagerAdapter {

	private List<ActionBar.Tab> tabs = new ArrayList<ActionBar.Tab>();
	private ActionBar bar;
	private Main main;

	public TabsAdapter(Main main, FragmentManager fm) {
		super(fm);
		this.bar = main.getSupportActionBar();
		this.main = main;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	public void addTab(ActionBar.Tab tab, Class<? extends Fragment> f, Bundle b) {
		// Writes the tab's index into the caller's bundle, which must not be null. The first tab
		// gets 0, the second 1.
		b.putInt("position", tabs.size());
		TabInfo info = new TabInfo(f, b);
		tab.setTag(info);
		tabs.add(tab);
		bar.addTab(tab);
		// Lets the pager see the new count from getCount.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		Log.d("TabsAdapter", "Opening position " + position);
		ActionBar.Tab tab = tabs.get(position);
		TabInfo info = (TabInfo) tab.getTag();
		Fragment ret = Fragment.instantiate(main, info.clazz.getName(),
				info.bundle);
		// instanceof is false for null, so tabs without a MyTabListener are skipped.
		if (main.getTabListener(tab) instanceof MyTabListener<?>) {
			main.getTabListener(tab).setFragment(ret);
		}
		return ret;
	}

	static final class TabInfo {
		private final Class<? extends Fragment> clazz;
		private final Bundle bundle;

		TabInfo(Class<? extends Fragment> _class, Bundle _args) {
			clazz = _class;
			bundle = _args;
		}
	}
}
