/*
 * Intro page that follows the help page. It shows the how-long layout; back rebuilds the help
 * page, skip ends the intro at MainActivity and next opens the privacy page. Back and skip finish
 * this activity, but next leaves it on the back stack.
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

public class IntroHOWLONGActivity extends Activity {

	private static final String TAG = "INTROVIEW_HOWLONG";
	private static final Boolean debug = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howlong_layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if  (keyCode == KeyEvent.KEYCODE_BACK){
			// The help page finished itself on the way here, so back starts a new copy of it and
			// clears the running flag.
			startActivity(new Intent(getApplicationContext(), IntroHELPActivity.class));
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
		// Writing FIRST_BOOT as false with commit makes the dispatcher skip the intro on every
		// later launch.
		edit.putBoolean("FIRST_BOOT", Boolean.FALSE);
		edit.commit();
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		TestState.testsRunning = false;
		finish();
	}

	//Method associated to the NEXTVIEW button
	public void nextView(View view) {
		if(debug) Log.i(TAG, "NEXTVIEW BUTTON PRESSED");
		Intent intent = new Intent(this, IntroPRIVACYActivity.class);
		// There is no finish call here, so this page stays below the privacy page on the back
		// stack.
		startActivity(intent);
	}

}
