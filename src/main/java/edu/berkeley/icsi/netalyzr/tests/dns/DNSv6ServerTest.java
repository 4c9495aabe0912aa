package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The IPv6 address the system resolver's queries reach our server from: server.<tag> has an AAAA
 * record (the querier's address) only when it was asked over IPv6.
 */
public class DNSv6ServerTest extends Test {

	String addr = "";

	public DNSv6ServerTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() throws IOException {
		try {
			// getAllByName may also return IPv4 addresses. Only IPv6 ones are kept, and the last
			// one wins.
			for (InetAddress a : InetAddress.getAllByName("server.dnsv6server." + TestState.custDnsName))
				if (a instanceof Inet6Address) addr = a.getHostAddress();
		} catch (UnknownHostException e) {
			Debug.debug("Lookup failed: " + e);
		}
		Debug.debug("Resolver's IPv6 address: " + addr);
		// Error when no IPv6 address came back, including when the lookup failed.
		return addr.length() > 0 ? TEST_SUCCESS : TEST_ERROR;
	}

	@Override
	public String getPostResults() {
		return "\ndnsV6ServerAddr=" + addr + "\n";
	}
}
