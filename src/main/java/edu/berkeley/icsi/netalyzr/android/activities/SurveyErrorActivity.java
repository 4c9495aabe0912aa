/*
 * Shows the survey error screen and leads back to MainActivity, either by a button that brings an
 * existing MainActivity to the front or by the back key, which also clears TestState.testsRunning.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.tests.TestState;

public class SurveyErrorActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/* Set main layout */
		setContentView(R.layout.survey_error_layout);
	}
    
    /**
     * The View parameter is unused; this signature lets a layout onClick attribute call it.
     */
    public void returnToMainActivity(View v)
    {
      /* Return to Main Activity */
      Intent intent = new Intent(SurveyErrorActivity.this, MainActivity.class);
      /* Bring back the main activity if it is on the backstack */
      intent.setFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      SurveyErrorActivity.this.startActivity(intent);
      finish();
    }
	
	@Override 
	protected void onDestroy()
	{
	  super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Only the back key is handled here, and every key, back included, still reaches the
	    // superclass handler.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	/* Return to Main Activity */
	    	startActivity(new Intent(getApplicationContext(),MainActivity.class));
	    	/* Stop Tests */
			TestState.testsRunning = false;
		  
	    	finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
