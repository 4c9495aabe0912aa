package edu.berkeley.icsi.netalyzr.android.services;

import static edu.berkeley.icsi.netalyzr.android.services.CheckVersionServiceTest.startAndAwaitBroadcast;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/** Runs inside the namespace of stubs/netns.sh against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SurveyDownloaderServiceTest {

	@Test
	public void downloadsTheSessionsSurvey() throws Exception {
		Backend.startAll();
		// the session as TestActivity meets it: loaded by the version check
		assertEquals("edu.berkeley.icsi.netalyzr.VALIDVERSION",
				startAndAwaitBroadcast(CheckVersionService.class).getAction());

		// Uses the session that the version check just loaded into TestState.config.
		final Intent got = startAndAwaitBroadcast(SurveyDownloaderService.class);

		assertEquals("edu.berkeley.icsi.netalyzr.SURVEYDOWNLOADED", got.getAction());
		// The extra carries the survey as JSON text.
		final JSONObject survey = new JSONObject(
				got.getStringExtra("edu.berkeley.icsi.netalyzr.JSON_SURVEY_DATA"));
		// the stand-in names the survey after the agent id it was asked with
		assertEquals("survey-" + TestState.config.getProperty("AGENT_ID"), survey.getString("id"));
	}

	@Test
	public void withoutSessionTheDownloadFails() throws Exception {
		// With no session, the service must still answer, and with DOWNLOADFAILED.
		TestState.config = null;
		assertEquals("edu.berkeley.icsi.netalyzr.DOWNLOADFAILED",
				startAndAwaitBroadcast(SurveyDownloaderService.class).getAction());
	}
}
