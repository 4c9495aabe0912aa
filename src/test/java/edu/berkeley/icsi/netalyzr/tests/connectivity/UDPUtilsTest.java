/*
 * UDPUtils and the clock and UDP port tests against the backend's UDP services, each after a fresh
 * session with raw UDP turned on.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.misc.ClockTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UDPUtils against the stand-in backend's UDP services (run in stubs/netns.sh). */
@RunWith(RobolectricTestRunner.class)
public class UDPUtilsTest {

	@Before
	public void session() {
		StubSession.start();
		// Set after start(), which resets it to false.
		TestState.canDoRawUDP = true;
	}

	@Test
	public void clockTestGetsServerTimeAndPacketTimestamps() {
		ClockTest t = new ClockTest("checkClock");
		t.init();
		// Taken before run() so the reported send time can be checked against it.
		long before = System.currentTimeMillis();
		t.run();
		assertEquals(4, t.getTestResultCode());
		// The first three post lines carry send, receive and server times as key=value.
		String[] lines = t.getPostResults().trim().split("\n");
		long sent = Long.parseLong(lines[0].split("=")[1]);
		long recv = Long.parseLong(lines[1].split("=")[1]);
		long server = Long.parseLong(lines[2].split("=")[1]);
		assertTrue(before <= sent && sent <= recv);
		// The server's time must fall between our send and our receive.
		assertTrue(server >= sent && server <= recv);
	}

	@Test
	public void replyIsFourNoReplyIsNullAndTwo() {
		UdpConnTest open = new UdpConnTest("checkReachUdpNtp", 123);
		open.run();
		// A reply on port 123 gives code 4.
		assertEquals(4, open.getTestResultCode());

		// nothing listens on the silent address
		UDPTestArgs args = new UDPTestArgs(1, 2, "x".getBytes());
		// No reply gives null data from getUDPData and code 2 from checkUDP.
		assertNull(UDPUtils.getUDPData("127.0.0.5", 123, args));
		assertEquals(2, UDPUtils.checkUDP("127.0.0.5", 123, args));
	}
}
