package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The address the system resolver's queries reach our server from (server.<tag> answers with the
 * querier's address); an IPv4 one is then probed like a root server (ResolverData, keys dnsServer*).
 */
public class DNSServerTest extends Test {

	String addr = "";
	ResolverData data;

	public DNSServerTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() throws IOException {
		InetAddress a;
		try {
			a = InetAddress.getByName("server.dnsserver." + TestState.custDnsName);
		} catch (UnknownHostException e) {
			Debug.debug("Cannot look up the resolver's address: " + e);
			// addr stays "" and no dnsServer* keys are posted.
			return TEST_ERROR;
		}
		addr = a.getHostAddress();
		Debug.debug("Resolver queries come from " + addr);
		// Only an IPv4 querier is probed; an IPv6 one is posted as dnsServerAddr alone.
		if (a instanceof Inet4Address) {
			data = new ResolverData(addr, "Server");
			data.collectData();
		}
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		// data is null when the lookup failed or the address was IPv6.
		return "\ndnsServerAddr=" + addr + (data != null ? data.getPostResults() : "") + "\n";
	}
}
