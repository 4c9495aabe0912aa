package edu.berkeley.icsi.netalyzr.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import edu.berkeley.icsi.netalyzr.NetalyzrConfig;
import edu.berkeley.icsi.netalyzr.NetalyzrShell;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Started by MainActivity.newTest. Loads this session's parameters from the backend into
 * TestState.config, then asks the session's node for the newest build, and answers with exactly
 * one broadcast: VALIDVERSION, INVALIDVERSION (a newer build exists) or SERVER_UNAVAILABLE (any
 * failed request or unusable reply).
 */
public class CheckVersionService extends IntentService {
	private static final String TAG = "NETALYZR_VERSION";

	static final String VALIDVERSION = "edu.berkeley.icsi.netalyzr.VALIDVERSION";
	static final String INVALIDVERSION = "edu.berkeley.icsi.netalyzr.INVALIDVERSION";
	static final String SERVER_UNAVAILABLE = "edu.berkeley.icsi.netalyzr.SERVER_UNAVAILABLE";

	public CheckVersionService() {
		super("CheckVersionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		sendBroadcast(new Intent(checkVersion()));
	}

	private String checkVersion() {
		final String root = NetalyzrConfig.cliNetaRoot;
		// Both requests carry the same mode segment and build number.
		final String modeAndVer = "/m=" + NetalyzrShell.MODE_ANDROID;

		// HTTPUtils.performHttpGet gives null on an I/O error or a non-2xx status.
		final String configText = HTTPUtils.performHttpGet("http://www." + root + "/config"
				+ modeAndVer + "/ver=" + TestState.BUILD_VERSION);
		if (configText == null)
			return SERVER_UNAVAILABLE;
		final Properties config = new Properties();
		try {
			config.load(new StringReader(configText));
		} catch (IOException e) {
			return SERVER_UNAVAILABLE;
		} catch (IllegalArgumentException e) {
			// a malformed unicode escape in the reply
			return SERVER_UNAVAILABLE;
		}
		// Both keys are needed to address the version request; if either is missing, the reply
		// counts as unusable.
		final String node = config.getProperty("NODE");
		final String agent = config.getProperty("AGENT_ID");
		if (node == null || agent == null)
			return SERVER_UNAVAILABLE;
		// Stored only once it holds NODE and AGENT_ID, so a non-null TestState.config always has
		// both.
		TestState.config = config;

		// The protocol of CheckLatestVersionTest: the body is the newest build number.
		final String newest = HTTPUtils.performHttpGet("http://" + node + "." + root + "/version"
				+ modeAndVer + "/id=" + agent + "/ver=" + TestState.BUILD_VERSION);
		if (newest == null)
			return SERVER_UNAVAILABLE;
		try {
			// trim drops surrounding whitespace such as a trailing newline; any other non-numeric
			// reply counts as a server failure.
			final int ver = Integer.parseInt(newest.trim());
			Log.i(TAG, "Newest build " + ver + ", ours " + TestState.BUILD_VERSION);
			// A strictly newer build is required: newest 57 with ours 56 gives INVALIDVERSION,
			// while 56 or lower gives VALIDVERSION.
			return (ver > TestState.BUILD_VERSION) ? INVALIDVERSION : VALIDVERSION;
		} catch (NumberFormatException e) {
			Log.i(TAG, "Bad version reply: " + newest);
			return SERVER_UNAVAILABLE;
		}
	}
}
