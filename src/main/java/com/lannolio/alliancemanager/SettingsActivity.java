package com.lannolio.alliancemanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The user's settings: the two notification check boxes that GCMUtilities reads from the default
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
