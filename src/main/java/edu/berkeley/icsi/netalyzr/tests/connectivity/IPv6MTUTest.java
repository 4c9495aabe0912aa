/*
 * Uses MTUTest.findMTU to find the IPv6 send-path MTU: it resolves the ipv6-node name under the
 * customer DNS name and probes its first IPv6 address on the IPv6 fragment echo port. The result
 * goes to TestState.v6SendMTU and is posted as sendPathMTUV6.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * class IPv6MTUTest
 * 
 * Finds the largest IPv6 packet that gets from us to the IPv6 node's fragment
 * echo port; ICMPv6Test needs the result (TestState.v6SendMTU).
 */
public class IPv6MTUTest extends Test {

	/** IPv6 and UDP headers. */
	static final int V6_HEADERS = 48;

	/**
	 * Stays -1 when the test is prohibited, the name does not resolve, or even the smallest probe
	 * fails.
	 */
	int sendMTU = -1;

	public IPv6MTUTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 20000;
	}

	@Override
	public int runImpl() throws IOException {
		// Both flags come from earlier tests, and these probes need raw UDP and IPv6 to work.
		if (!TestState.canDoRawUDP || !TestState.canDoV6) {
			ignoreResult = true;
			return TEST_PROHIBITED;
		}
		int fragPort = Utils.parseInt(TestState.shell.getParameter("FRAGMENT_ECHO_PORT_V6"));
		InetAddress addr = null;
		try {
			// A failed lookup and a name with only IPv4 addresses both leave addr null.
			for (InetAddress a : InetAddress.getAllByName("ipv6-node." + TestState.custDnsName))
				if (a instanceof Inet6Address) {
					addr = a;
					break;
				}
		} catch (UnknownHostException e) {
		}
		if (addr == null)
			return TEST_ERROR_UNKNOWN_HOST | TEST_ERROR;

		// If the full 1452-byte payload passes, findMTU returns 1500. Otherwise it returns the
		// largest passing payload plus 48, so a largest passing payload of 1232 gives 1280.
		sendMTU = MTUTest.findMTU(addr, fragPort, true, V6_HEADERS);
		TestState.v6SendMTU = sendMTU;
		Debug.debug("IPv6 send path MTU: " + sendMTU);
		return sendMTU < 0 ? TEST_ERROR_UNAVAIL | TEST_ERROR : TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		return "\nsendPathMTUV6=" + sendMTU + "\n";
	}
}
