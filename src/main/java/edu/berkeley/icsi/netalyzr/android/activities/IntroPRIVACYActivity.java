package edu.berkeley.icsi.netalyzr.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.tests.TestState;

/**
 * Last intro page; back returns to the how-long page, which stayed below it. Skip and next both
 * end the first launch and open the main screen.
 */
public class IntroPRIVACYActivity extends Activity {

	private static final String TAG = "INTROVIEW_PRIVACY";
	private static final Boolean debug = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_layout);
	}

	//Method associated to the SKIP button
	public void skip(View view) {
		if(debug) Log.i(TAG, "SKIP BUTTON PRESSED");
		openMain();
	}

	//Method associated to the NEXTVIEW button
	public void nextView(View view) {
		if(debug) Log.i(TAG, "NEXTVIEW BUTTON PRESSED");
		openMain();
	}

	private void openMain() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor edit = prefs.edit();
		// Storing false makes the dispatcher open the main screen on later launches.
		edit.putBoolean("FIRST_BOOT", Boolean.FALSE);
		// commit writes synchronously, so the flag is stored before the main screen starts and
		// reads it.
		edit.commit();
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		// The main screen starts with no run marked as in progress.
		TestState.testsRunning = false;
		// Finishing removes this page, so back from the main screen does not return to the intro.
		finish();
	}
}
