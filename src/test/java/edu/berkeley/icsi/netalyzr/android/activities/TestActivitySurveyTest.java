package edu.berkeley.icsi.netalyzr.android.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import edu.berkeley.icsi.netalyzr.android.services.TestManagerService;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;
import stubs.backend.BackendConfig;

/** Needs the stand-in backend's names and port 80: run inside stubs/netns.sh. */
@RunWith(RobolectricTestRunner.class)
public class TestActivitySurveyTest {

  private static final String SURVEY = "{\"id\":\"s1\",\"name\":\"Survey\",\"intro\":\"Hello\",\"questions\":["
      + "{\"type\":\"radio\",\"name\":\"where\",\"text\":\"Where are you?\",\"choices\":["
      + "{\"value\":\"home\",\"label\":\"At home\"},{\"value\":\"work\",\"label\":\"At work\"}]}]}";

  @Test
  public void finishingTheSurveyPostsTheAnswersToTheSessionsNode() throws Exception {
    Backend.startAll();
    // TestState is static, so the running flag is reset here rather than assumed.
    TestState.testsRunning = false;
    TestState.config = BackendConfig.newSession();
    String agent = TestState.config.getProperty("AGENT_ID");
    Application app = RuntimeEnvironment.getApplication();
    // The bound test service, not started: it reports no progress yet.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TestManagerService.class),
        Robolectric.buildService(TestManagerService.class).get().onBind(null));
    TestActivity activity = Robolectric.setupActivity(TestActivity.class);
    app.sendBroadcast(new Intent("edu.berkeley.icsi.netalyzr.SURVEYDOWNLOADED")
        .putExtra("edu.berkeley.icsi.netalyzr.JSON_SURVEY_DATA", SURVEY));
    // Runs the queued receiver on the main looper, so the survey is delivered before the progress
    // broadcast that follows.
    shadowOf(activity.getMainLooper()).idle();
    // The service's progress broadcast makes the screen show the survey.
    app.sendBroadcast(new Intent(TestManagerService.MODEL_CHANGE_BROADCAST));
    shadowOf(activity.getMainLooper()).idle();

    FirstLaunchTest.click(activity, "Next");  // intro -> the question
    FirstLaunchTest.click(activity, "At work");
    FirstLaunchTest.click(activity, "Next");  // the question -> the outro: the survey is finished

    String url = "http://" + BackendConfig.NODE_HOST + "/json/id=" + agent;
    String session = "";
    // Polls up to 100 times at 100 ms, about ten seconds, because the answers reach the backend in
    // the background; String.valueOf turns a null response into the text "null", so contains never
    // throws.
    for (int i = 0; i < 100 && !session.contains("where=work"); i++) {
      Thread.sleep(100);
      session = String.valueOf(HTTPUtils.performHttpGet(url));
    }
    // The answer is stored as name=value under "survey": here where=work, from the choice labelled
    // "At work"; the body is the failure message.
    assertTrue(session, session.contains("\"survey\":[\"where=work\"]"));
  }
}
