package edu.berkeley.icsi.netalyzr.android.services;

import android.app.IntentService;
import android.content.Intent;

import edu.berkeley.icsi.netalyzr.NetalyzrConfig;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.util.Properties;

/**
 * Started by TestActivity. Fetches the session's survey JSON from its node and broadcasts
 * SURVEYDOWNLOADED with the text in JSON_SURVEY_DATA, or DOWNLOADFAILED. The JSON is parsed by
 * the receiver, not here.
 */
public class SurveyDownloaderService extends IntentService {

	static final String SURVEYDOWNLOADED = "edu.berkeley.icsi.netalyzr.SURVEYDOWNLOADED";
	static final String DOWNLOADFAILED = "edu.berkeley.icsi.netalyzr.DOWNLOADFAILED";
	static final String JSON_SURVEY_DATA = "edu.berkeley.icsi.netalyzr.JSON_SURVEY_DATA";

	public SurveyDownloaderService() {
		super("SurveyDownloaderService");
	}

	/** The session's survey on its node: fetched here, and where TestActivity posts the answers. */
	public static String surveyURL() {
		final Properties config = TestState.config;
		return "http://" + config.getProperty("NODE") + "." + NetalyzrConfig.cliNetaRoot
				+ "/survey/id=" + config.getProperty("AGENT_ID");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// TestState.config is loaded by CheckVersionService before TestActivity starts.
		String json = null;
		// Without a session config there is no node to ask, so the result is DOWNLOADFAILED.
		if (TestState.config != null) {
			json = HTTPUtils.performHttpGet(surveyURL());
		}
		if (json == null) {
			sendBroadcast(new Intent(DOWNLOADFAILED));
		} else {
			final Intent downloaded = new Intent(SURVEYDOWNLOADED);
			downloaded.putExtra(JSON_SURVEY_DATA, json);
			sendBroadcast(downloaded);
		}
	}
}
