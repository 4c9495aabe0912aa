/*
 * Runs FetchAkamizedObjectsTest with the JVM proxy set to port 1 on loopback, which refuses the
 * plain fetches. It checks that the test still finishes with code 4 and posts empty addresses and
 * error entries.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FetchAkamizedObjectsTest when no plain fetch gets through. */
@RunWith(RobolectricTestRunner.class)
public class FetchAkamizedObjectsResultsTest {

	@Test
	public void resultsAreBuiltWithoutAnyFetchedAddress() throws Exception {
		StubSession.start();
		// The test needs an Android context, which the Robolectric application provides.
		TestState.context = RuntimeEnvironment.getApplication();
		// a proxy that refuses every plain fetch
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		FetchAkamizedObjectsTest t = new FetchAkamizedObjectsTest("fetchAkamizedObjects");
		t.init();
		t.run();
		assertEquals(4, t.getTestResultCode());
		String r = t.getPostResults();
		// With no fetch succeeding, fetch time is 0, both IP fields are empty and the performance
		// list starts with error entries.
		assertTrue(r, r.startsWith("\nfbIconFetchTime=0\nfbCDNIP=\ngoogleCDNTestIP=\nfecthingPerformance=error,error,"));
	}
}
