package edu.berkeley.icsi.netalyzr.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import edu.berkeley.icsi.netalyzr.tests.TestState;

// Class to check whether this is the first time the app runs and then to lauch the proper activity

public class DispatcherActivity extends Activity {

	private static final String TAG = "NETA_DISPATCHER";

	//check if this is the first launch of the app
	public boolean checkIfFirstLaunch() {
		// Reads the flag that only the intro screens' skip buttons set to false; a missing key
		// counts as a first launch.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		return prefs.getBoolean("FIRST_BOOT", Boolean.TRUE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A run already in progress takes priority over the intro and main screens.
		if (TestState.testsRunning) {
			startActivity(new Intent(getApplicationContext(), TestActivity.class));
		} else {
			if(checkIfFirstLaunch()) {
				startActivity(new Intent(getApplicationContext(), IntroDESCRIPTIONActivity.class));
				TestState.testsRunning = false;
			} else {
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				TestState.testsRunning = false;
			}
		}
		// The dispatcher only routes, so it always finishes right after starting its target and
		// never stays in the back stack.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}
}
