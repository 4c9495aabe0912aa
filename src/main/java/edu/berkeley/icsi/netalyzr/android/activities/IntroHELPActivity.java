/*
 * One intro page, placed between the workflow and how-long pages. It shows the help layout; back
 * returns to the workflow page, next opens the how-long page and skip ends the intro at
 * MainActivity. Every exit finishes this activity, so coming back to this page builds a new
 * instance instead of resuming the old one.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.tests.TestState;

public class IntroHELPActivity extends Activity {

	private static final String TAG = "INTROVIEW_HELP";
	private static final Boolean debug = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// testsRunning is cleared so that a later launch through the dispatcher does not jump to
		// the test screen.
		if  (keyCode == KeyEvent.KEYCODE_BACK){
			startActivity(new Intent(getApplicationContext(), IntroWORKFLOWActivity.class));
			TestState.testsRunning = false;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	//Method associated to the SKIP button
	public void skip(View view) {
		if(debug) Log.i(TAG, "SKIP BUTTON PRESSED");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());  
		SharedPreferences.Editor edit = prefs.edit();
		// Setting FIRST_BOOT to false with a synchronous commit makes the dispatcher open
		// MainActivity instead of the intro on later launches.
		edit.putBoolean("FIRST_BOOT", Boolean.FALSE);
		edit.commit();
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		TestState.testsRunning = false;
		finish();
	}

	//Method associated to the NEXTVIEW button
	public void nextView(View view) {
		if(debug) Log.i(TAG, "NEXTVIEW BUTTON PRESSED");
		Intent intent = new Intent(this, IntroHOWLONGActivity.class);
		startActivity(intent);
		// Finishing here is why the how-long page starts a fresh help page when back is pressed.
		finish();
	}
}
