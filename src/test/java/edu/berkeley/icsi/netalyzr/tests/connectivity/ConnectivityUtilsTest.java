/*
 * Checks ConnectivityUtils.validateIp on literals and non-literals, and runs traceroute probes
 * against the test backend after StubSession.start().
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConnectivityUtils; the traceroute probes go to the stand-in backend (run in stubs/netns.sh). */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityUtilsTest {

	@Test
	public void validateIpTakesAddressLiteralsOnly() {
		// Only numeric IPv4 or IPv6 literals pass.
		assertTrue(ConnectivityUtils.validateIp("192.0.2.1"));
		assertTrue(ConnectivityUtils.validateIp("2001:db8::1"));
		assertFalse(ConnectivityUtils.validateIp(null));
		assertFalse(ConnectivityUtils.validateIp(""));
		assertFalse(ConnectivityUtils.validateIp("ms"));
		// The shortened dotted form "1.234" is refused, and "localhost" is refused, so no name
		// lookup stands in for an address.
		assertFalse(ConnectivityUtils.validateIp("1.234"));
		assertFalse(ConnectivityUtils.validateIp("localhost"));
	}

	@Test
	public void tracerouteEndsAtTheClientAddress() {
		StubSession.start();
		// start() clears canDoRawUDP, so it is set again afterwards; the local address is the one
		// the trace should end at.
		TestState.canDoRawUDP = true;
		TestState.localClientAddr = "127.0.0.1";
		TracerouteTest t = new TracerouteTest("checkTraceroute");
		t.init();
		t.run();
		// A single-hop path to the client gives code 4, hop count 1, an empty path, and 1 as the
		// 1500-byte hop.
		assertEquals(4, t.getTestResultCode());
		assertEquals("\ntraceroutePath=\ntracerouteHopcount=1\ntraceroute1500BHop=1\n", t.getPostResults());
		// A probe that reaches the client reads as its bare local address, as NATTopologyTest compares it.
		assertEquals("127.0.0.1", ConnectivityUtils.getTraceroute(2, 128, 1950, TestState.serverName));
	}

	@Test
	public void tracerouteProbeTimesOutOrFails() {
		assertEquals("*", ConnectivityUtils.getTraceroute(1, 128, 1950, "127.0.0.5"));
		assertEquals("X", ConnectivityUtils.getTraceroute(1, 128, 70000, "127.0.0.2"));
	}
}
