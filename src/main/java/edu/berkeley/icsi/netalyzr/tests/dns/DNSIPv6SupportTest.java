/*
 * Resolves the ipv6-node name with the system resolver. The test succeeds on the first IPv6
 * address it finds.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Whether the system resolver returns an AAAA-only name as an IPv6 address (TestState.ipv6DNSOK). */
public class DNSIPv6SupportTest extends Test {

	/**
	 * Set together with TestState.ipv6DNSOK and posted as dnsIPv6Lookup.
	 */
	boolean found;

	public DNSIPv6SupportTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() throws IOException {
		String name = "ipv6-node." + TestState.custDnsName;
		try {
			// A name that resolves to IPv4 addresses only falls through to TEST_ERROR, the same as
			// a failed lookup.
			for (InetAddress a : InetAddress.getAllByName(name)) {
				if (a instanceof Inet6Address) {
					Debug.debug(name + " resolves to " + a.getHostAddress());
					// The shared flag is only ever set to true here, never cleared.
					TestState.ipv6DNSOK = true;
					found = true;
					return TEST_SUCCESS;
				}
			}
		} catch (UnknownHostException e) {
			Debug.debug(name + " lookup failed.");
		}
		return TEST_ERROR;
	}

	@Override
	public String getPostResults() {
		return "\ndnsIPv6Lookup=" + (found ? "True" : "False") + "\n";
	}
}
