package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Whether queries sent to public resolvers are intercepted: server.<tag> names the address our
 * server saw the query come from. When Google's or OpenDNS's answer shows the same address as the
 * system resolver's, something on the path answered in their place.
 */
public class DNSProxyTest extends Test {

	/**
	 * This order must match seen[] and the Google and OpenDNS keys in getPostResults.
	 */
	static final String[] RESOLVERS = { CheckDNSProvidersTest.GOOGLE_DNS, CheckDNSProvidersTest.OPEN_DNS };
	String local = "", proxied = "Unknown";
	String[] seen = { "", "" };

	public DNSProxyTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		try {
			// proxy0 is for the system resolver. Each public resolver gets its own label (proxy1,
			// proxy2), so no answer can come from another's cache.
			local = InetAddress.getByName("server.proxy0." + TestState.custDnsName).getHostAddress();
		} catch (UnknownHostException e) {
			Debug.debug("No address for the system resolver: " + e);
		}
		int answered = 0;
		for (int i = 0; i < RESOLVERS.length; i++) {
			DNSMessage m = DnsUtils.checkDNSFetch(RESOLVERS[i], "server.proxy" + (i + 1) + "." + TestState.custDnsName, 1, true, 0);
			// Only an A record (type 1) is read, and the cast below relies on that.
			if (m == null || m.answer.length == 0 || m.answer[0].rtype != 1) continue;
			seen[i] = ((DNSMessage.DNSRdataIP) m.answer[0].rdata).rdata.getHostAddress();
			answered++;
			// proxied stays Unknown without the local address or any answer. Once it is True, a
			// later differing answer cannot turn it back to False.
			if (local.length() > 0) proxied = seen[i].equals(local) || proxied.equals("True") ? "True" : "False";
		}
		Debug.debug("External resolvers seen as " + seen[0] + ", " + seen[1] + "; local " + local);
		return answered > 0 ? TEST_SUCCESS : TEST_ERROR;
	}

	@Override
	public String getPostResults() {
		return "\ndnsExternalProxy=" + proxied + "\ndnsExternalGoogle=" + seen[0] + "\ndnsExternalOpenDNS=" + seen[1] + "\n";
	}
}
