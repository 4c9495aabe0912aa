/*
 * Checks the two ways TestActivity ends a run and returns to MainActivity: the user cancelling
 * through a confirmation dialog, and a failed survey download. Both cases assert on Robolectric's
 * record of stopped services and started activities. getNextStartedActivity pops the most recently
 * started activity first, so consecutive calls walk backwards through the screens opened.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import edu.berkeley.icsi.netalyzr.android.services.TestManagerService;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Consumes one recorded activity start per call, newest first, and returns its class name.
   */
  private String nextScreen() {
    return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void cancellingTheRunStopsTheServiceAndReturnsToMain() {
    // The service is created before it is bound, so onCreate has run for the instance the activity
    // binds.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TestManagerService.class),
        Robolectric.buildService(TestManagerService.class).create().get().onBind(null));
    TestActivity activity = Robolectric.setupActivity(TestActivity.class);
    // The survey arrives: the activity binds the test service, which now runs.
    app.sendBroadcast(new Intent("edu.berkeley.icsi.netalyzr.SURVEYDOWNLOADED")
        .putExtra("edu.berkeley.icsi.netalyzr.JSON_SURVEY_DATA", "{\"id\":\"s\",\"name\":\"S\",\"intro\":\"\",\"questions\":[]}"));
    shadowOf(activity.getMainLooper()).idle();
    // Set after the survey is handled, so the cancel below has a running test to stop and the
    // flag's clearing can be checked.
    TestState.testsRunning = true;

    FirstLaunchTest.click(activity, "Cancel");
    AlertDialog really = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Do you really want to stop the tests?", shadowOf(really).getMessage().toString());
    // Confirms the stop; the looper is then idled so anything posted to it runs before the
    // assertions.
    really.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(activity.getMainLooper()).idle();

    assertEquals(TestManagerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals(MainActivity.class.getName(), nextScreen());
    assertFalse(TestState.testsRunning);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void failedSurveyDownloadShowsTheSurveyErrorWhoseButtonReturnsToMain() {
    TestActivity activity = Robolectric.setupActivity(TestActivity.class);
    app.sendBroadcast(new Intent("edu.berkeley.icsi.netalyzr.DOWNLOADFAILED"));
    shadowOf(activity.getMainLooper()).idle();

    // The run is cancelled, and the survey error opens last, above the main screen cancel() opens.
    assertEquals(TestManagerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Popped first because it was opened last; MainActivity is the next entry down.
    Intent error = shadowOf(app).getNextStartedActivity();
    assertEquals(SurveyErrorActivity.class.getName(), error.getComponent().getClassName());
    assertEquals(MainActivity.class.getName(), nextScreen());
    assertTrue(activity.isFinishing());
    // The error screen is built from the very intent it was started with, so any extras it carries
    // reach it.
    SurveyErrorActivity shown = Robolectric.buildActivity(SurveyErrorActivity.class, error).setup().get();
    FirstLaunchTest.click(shown, "OK");
    // The OK button opens MainActivity again, which is now the newest recorded start.
    assertEquals(MainActivity.class.getName(), nextScreen());
  }
}
