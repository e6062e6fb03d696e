/*
 * Tab listener for tabs that show a URLFragment. Reselecting or reset reloads the start URL.
 * Selecting calls select on the fragment after the base class moves the pager, and back and
 * refresh pass through to the fragment. photo first runs Facebook authorization. It then takes the
 * match id from the fragment's current URL, stores it in Main.photoMatchId and starts the camera.
 */
package com.obnenix.general.tabs;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.obnenix.general.FacebookUtil;
import com.obnenix.general.Main;
import com.obnenix.general.URLFragment;
import com.obnenix.general.Util;
import com.obnenix.general.camera.CameraUtil;

public class URLTabListener extends MyTabListener<URLFragment> {

	/**
	 * Kept here because the base class field is private.
	 */
	private Main main;

	public URLTabListener(Main main, ActionBar bar, ViewPager pager) {
		super(main, bar, pager);
		this.main = main;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (fragment != null) {
			fragment.loadStartUrl();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		super.onTabSelected(tab, ft);
		if (fragment != null) {
			fragment.select();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void search(String s) {
		fragment.search(s);
	}

	@Override
	public boolean back() {
		if (fragment != null) {
			return fragment.back();
		} else {
			// No fragment means the back press is not handled here.
			return false;
		}
	}

	@Override
	public void refresh() {
		if (fragment != null) {
			fragment.refresh();
		}
	}

	@Override
	public void photo() {
		FacebookUtil.authorizeFacebook(main, new Runnable() {
			@Override
			public void run() {
				// Finds the first "/live/" followed by digits in the current URL, for example
				// "/live/4512" in a longer URL. An empty result is treated as no match.
				String matchId = Util.extract("/live/\\d+", fragment.currentUrl);
				// For example, "/live/4512" becomes 4512 once the six-character prefix is dropped.
				if (matchId.length() > 0) {
					// Skip the "/live/" prefix to get the numeric id
					Main.photoMatchId = Integer.parseInt(matchId.substring(6));
					Log.d("Photo", "Calling for camera, matchId: " + Main.photoMatchId);
					CameraUtil.takePicture(main);
				} else {
					Log.d("Photo", "Could not extract matchId from " + fragment.currentUrl);
				}
			}
		});
	}

	@Override
	public void reset() {
		if (fragment != null) {
			fragment.loadStartUrl();
		} else {
			Log.d("UrlTabListener", "Fragment == null");
		}
	}

}
