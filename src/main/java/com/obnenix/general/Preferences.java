package com.obnenix.general;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings screen. Its preferences' titles in res/xml are label ids; Main hands the current
 * language's labels as extras.
 */
public class Preferences extends SherlockPreferenceActivity {

	public static final String PUSH = "push";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		PreferenceScreen screen = getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			preference.setTitle(getIntent().getStringExtra(preference.getTitle().toString()));
		}
	}
}
