/*
 * Runs HiddenProxyTest against the stub DNS and a port 25 listener on 127.0.0.5. When a connection
 * the test expects to go unanswered is accepted, that port is recorded as a hidden proxy in
 * TestState and in the post results.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HiddenProxyTest against nonresponsive.<cust> of the stand-in DNS (run in stubs/netns.sh). */
@RunWith(RobolectricTestRunner.class)
public class HiddenProxyDetectionTest {

	@Before
	public void session() {
		// Each test starts a fresh stub session.
		StubSession.start();
	}

	@Test
	public void answerFromSilentHostIsHiddenProxy() throws Exception {
		// Without this flag, the test does nothing, as needsUnrestrictedLookups shows.
		TestState.canDoUnrestrictedLookup = true;
		// Something in the path that takes SMTP connections for the silent host.
		ServerSocket proxy = new ServerSocket(25, 50, InetAddress.getByName("127.0.0.5"));
		// The finally block closes the listener, so port 25 is free for later runs.
		try {
			HiddenProxyTest t = new HiddenProxyTest("checkHiddenProxies");
			t.run();
			assertEquals(4, t.getTestResultCode());
			// Only port 25, where the listener accepted, is a hidden proxy; tracebackProxyPorts
			// lists 80 before 25.
			assertEquals(Arrays.asList(25), TestState.hiddenProxy);
			assertEquals(Arrays.asList(80, 25), TestState.tracebackProxyPorts);
			assertEquals("\nhiddenProxyPorts=25\n", t.getPostResults());
		} finally {
			proxy.close();
		}
	}

	@Test
	public void needsUnrestrictedLookups() {
		// canDoUnrestrictedLookup is not set in this test, so the check gives 1 and sets
		// ignoreResult.
		HiddenProxyTest t = new HiddenProxyTest("checkHiddenProxies");
		t.run();
		assertEquals(1, t.getTestResultCode());
		assertTrue(t.ignoreResult);
		// No port is recorded when the check is skipped.
		assertTrue(TestState.hiddenProxy.isEmpty());
	}
}
