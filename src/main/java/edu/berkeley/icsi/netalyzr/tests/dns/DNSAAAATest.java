/*
 * Sends two AAAA (type 28) queries through the default resolver. It posts "True", "False" or a
 * more specific string for each check. It succeeds only when both checks give "True".
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * AAAA records through the default resolver: an IPv6-only name must give the backend's IPv6
 * address, and an IPv4-only name an empty NOERROR reply (no error, no made-up address).
 */
public class DNSAAAATest extends Test {

	/**
	 * Each value stays "Unknown" when the test is not executed.
	 */
	String aaaa = "Unknown", v4Only = "Unknown";

	public DNSAAAATest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() throws UnknownHostException {
		String resolver = TestState.default_dns_resolver;
		// The test needs a default resolver and the backend's IPv6 address to compare the answer
		// against.
		if (resolver.length() == 0 || TestState.ipv6Server == null) {
			ignoreResult = true;
			return TEST_NOT_EXECUTED;
		}
		aaaa = DnsUtils.checkDNSFetch(resolver, "ipv6-node.aaaa." + TestState.custDnsName, 28, true,
				InetAddress.getByName(TestState.ipv6Server)) ? "True" : "False";
		DNSMessage m = DnsUtils.checkDNSFetch(resolver, "ipv4-node.aaaa." + TestState.custDnsName, 28, true, 0);
		// "None" means no message came back. A nonzero rcode is posted as "Rcode:" plus the rcode,
		// and an empty NOERROR answer section counts as correct.
		if (m == null) v4Only = "None";
		else if (m.rcode != 0) v4Only = "Rcode:" + m.rcode;
		else v4Only = m.answer.length == 0 ? "True" : "False";
		return aaaa.equals("True") && v4Only.equals("True") ? TEST_SUCCESS : TEST_ERROR;
	}

	@Override
	public String getPostResults() {
		return "\ndnsAAAA=" + aaaa + "\ndnsAAAAv4Only=" + v4Only + "\n";
	}
}
