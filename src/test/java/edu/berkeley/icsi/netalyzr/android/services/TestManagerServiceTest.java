package edu.berkeley.icsi.netalyzr.android.services;

import static edu.berkeley.icsi.netalyzr.android.services.CheckVersionServiceTest.startAndAwaitBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import edu.berkeley.icsi.netalyzr.Netalyzr;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrDBHelper;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProvider;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;

import stubs.backend.Backend;
import stubs.backend.BackendConfig;

/**
 * A whole measurement run against the stand-in backend: inside stubs/netns.sh, from the packaged
 * jar, with java.library.path at the built native libraries.
 */
@RunWith(RobolectricTestRunner.class)
public class TestManagerServiceTest {

	@Test
	public void aRunStoresAResultCodeForEveryTestAndTheBackendSummarizesThem() throws Exception {
		Backend.startAll();
		assertEquals("edu.berkeley.icsi.netalyzr.VALIDVERSION",
				startAndAwaitBroadcast(CheckVersionService.class).getAction());
		// A start while offline asks to cancel; the next start, online, runs the tests uncancelled.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same connected network can be restored after the offline start.
		NetworkInfo online = cm.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(cm);
		network.setActiveNetworkInfo(null);
		// Start id 1 goes in with no active network; start id 2 below reaches the same service
		// instance.
		ServiceController<TestManagerService> service = Robolectric.buildService(TestManagerService.class).create()
				.startCommand(0, 1);
		network.setActiveNetworkInfo(online);
		// shouldCancel must be false after the online start, so the request to cancel from the
		// offline start is not in force.
		assertFalse(service.startCommand(0, 2).get().shouldCancel());

		Cursor c = null;
		// Polls every 500 ms for at most 240000 ms, four minutes; the looper is idled each round
		// so work the service posts to it can run.
		for (long end = System.currentTimeMillis() + 240000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			shadowOf(Looper.getMainLooper()).idle();
			c = RuntimeEnvironment.getApplication().getContentResolver()
					.query(NetalyzrProvider.RESULTS_URI, null, null, null, null);
			// Leaves with the cursor open on its first row; otherwise it is closed and nulled, so
			// c is non-null after the loop only when a row was found.
			if (c.moveToFirst())
				break;
			c.close();
			c = null;
		}
		assertNotNull("no result stored within 4 minutes", c);
		// Exactly one stored result is expected from the two starts.
		assertEquals("stored results", 1, c.getCount());
		final JSONObject results = new JSONObject(c.getString(c.getColumnIndex(NetalyzrDBHelper.RESULT_JSON)))
				.getJSONObject("results");
		c.close();
		// Fetched from the session node under the agent id of the session the version check
		// loaded.
		final String summary = HTTPUtils.performHttpGet("http://" + BackendConfig.NODE_HOST + "/summary/id="
				+ TestState.config.getProperty("AGENT_ID"));
		for (edu.berkeley.icsi.netalyzr.tests.Test t : Netalyzr.tests) {
			// an ignored test reports only that it was ignored
			final JSONObject r = results.getJSONObject(t.testName);
			assertTrue(t.testName, r.getBoolean("ignored") || r.has("code"));
			// Matched as a table row whose first cell is the test name.
			assertTrue(t.testName, summary.contains("<tr><td>" + t.testName + "</td>"));
		}
		// Named outright, so their presence is checked apart from what Netalyzr.tests lists.
		assertTrue(results.has("checkPing") && results.has("natTopologyTest") && results.has("checkRawDNS"));
	}
}
