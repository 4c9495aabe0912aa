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

/**
 * First intro page; back goes to the main screen, next goes to the workflow page.
 */
public class IntroDESCRIPTIONActivity extends Activity {

	private static final String TAG = "INTROVIEW";
	/**
	 * Set to true to log button presses.
	 */
	private static final Boolean debug = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.description_layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back leaves the intro for the main screen and clears the running flag before finishing.
		if  (keyCode == KeyEvent.KEYCODE_BACK){
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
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
		// Storing false makes the dispatcher open the main screen on later launches instead of the
		// intro.
		edit.putBoolean("FIRST_BOOT", Boolean.FALSE);
		edit.commit();
		// Finishing, as the other pages do on skip, keeps this page from reappearing behind the
		// main screen.
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		TestState.testsRunning = false;
		finish();
	}

	//Method associated to the NEXTVIEW button
	public void nextView(View view) {
		if(debug) Log.i(TAG, "NEXTVIEW BUTTON PRESSED");
		Intent intent = new Intent(this, IntroWORKFLOWActivity.class);
		startActivity(intent);
		// Finishing here is why the workflow page rebuilds this page when back is pressed.
		finish();
	}
}
