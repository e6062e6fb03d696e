/*
 * Keeps the action bar's selected tab in step with the ViewPager: when a page is swiped to, the
 * tab at the same index is selected. The other two page callbacks do nothing.
 */
package com.obnenix.general.tabs;

import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.obnenix.general.Main;

public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

	private ActionBar bar;
	private Main main;
	
	public MyOnPageChangeListener(Main main, ActionBar bar) {
		this.bar = bar;
		this.main = main;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		 // Skip when the page change was triggered by a tab selection
		 if (!Main.tabSelected) {
			 // The page index is used as the tab index, since TabsAdapter adds each tab to its
			 // page list and to the bar in the same order.
			 bar.setSelectedNavigationItem(position);
		 }
	}

}
