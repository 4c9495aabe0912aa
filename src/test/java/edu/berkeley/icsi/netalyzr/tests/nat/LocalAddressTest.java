/*
 * Runs CheckLocalAddressTest against the stubs.backend TCP echo. It checks the local address and
 * the server-seen address the test stores in TestState, both when the echo answers and when
 * serverName points where nothing does.
 */
package edu.berkeley.icsi.netalyzr.tests.nat;

import static org.junit.Assert.assertEquals;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CheckLocalAddressTest against the stand-in backend's TCP echo (run in stubs/netns.sh). */
@RunWith(RobolectricTestRunner.class)
public class LocalAddressTest {

	@Before
	public void session() {
		// Each test starts a fresh stub session before changing any field.
		StubSession.start();
	}

	@Test
	public void findsLocalAndServerSeenAddress() {
		CheckLocalAddressTest t = new CheckLocalAddressTest("checkLocalAddr");
		t.run();
		assertEquals(4, t.getTestResultCode());
		// Client and backend both run on loopback, so both addresses are 127.0.0.1.
		assertEquals("127.0.0.1", TestState.localClientAddr);
		assertEquals("127.0.0.1", TestState.globalClientAddr);
		assertEquals("\nlocalClientAddr=127.0.0.1\nglobalClientAddr=127.0.0.1\n", t.getPostResults());
	}

	@Test
	public void withoutEchoOnlyLocalAddressIsKnown() {
		TestState.serverName = "127.0.0.9";
		CheckLocalAddressTest t = new CheckLocalAddressTest("checkLocalAddr");
		t.run();
		assertEquals(18, t.getTestResultCode());
		assertEquals("127.0.0.1", TestState.localClientAddr);
		assertEquals("0.0.0.0", TestState.globalClientAddr);
	}
}
