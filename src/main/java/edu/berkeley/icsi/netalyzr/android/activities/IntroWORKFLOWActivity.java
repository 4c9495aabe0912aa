/*
 * Intro page reached from the description page. It shows the workflow layout; back rebuilds the
 * description page, next opens the help page and skip ends the intro at MainActivity. Each of
 * these exits finishes this activity.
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

public class IntroWORKFLOWActivity extends Activity {

	private static final String TAG = "INTROVIEW_WORKFLOW";
	private static final Boolean debug = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workflow_layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if  (keyCode == KeyEvent.KEYCODE_BACK){
			// The description page finished itself when moving here, so back starts a fresh copy
			// of it instead of returning to an old one.
			startActivity(new Intent(getApplicationContext(), IntroDESCRIPTIONActivity.class));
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
		// Committing FIRST_BOOT as false makes the dispatcher open MainActivity directly on later
		// launches.
		edit.putBoolean("FIRST_BOOT", Boolean.FALSE);
		edit.commit();
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		TestState.testsRunning = false;
		finish();
	}

	//Method associated to the NEXTVIEW button
	public void nextView(View view) {
		if(debug) Log.i(TAG, "NEXTVIEW BUTTON PRESSED");
		Intent intent = new Intent(this, IntroHELPActivity.class);
		startActivity(intent);
		// Finishing keeps this page out of the back stack, which is why the help page rebuilds it
		// on back.
		finish();
	}
}
