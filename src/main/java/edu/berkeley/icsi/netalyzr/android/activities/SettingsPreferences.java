package edu.berkeley.icsi.netalyzr.android.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import edu.berkeley.icsi.netalyzr.android.R;

/**
 * The settings screen. Its check boxes are kept in the default SharedPreferences, which
 * MainActivity and TestActivity read.
 */
public class SettingsPreferences extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity; the annotation only silences
	 * that warning.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_preferences);
	}
}
