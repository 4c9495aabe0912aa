/*
 * Sends an ANY query (type 255) through the default resolver and posts the reply's rcode and its
 * answer types, comma-separated.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

/** Whether an ANY query (type 255) passes through the default resolver, and which types come back. */
public class DNSAnyTest extends Test {

	/**
	 * Both stay empty when there is no resolver or no reply.
	 */
	String rcode = "", types = "";

	public DNSAnyTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		if (TestState.default_dns_resolver.length() == 0) {
			ignoreResult = true;
			return TEST_NOT_EXECUTED;
		}
		DNSMessage m = DnsUtils.checkDNSFetch(TestState.default_dns_resolver, "any.anytest." + TestState.custDnsName, 255, true, 0);
		if (m == null) return TEST_ERROR;
		rcode = "" + m.rcode;
		// Answers of types 1 and 28 give "1,28", and an empty answer section leaves types empty.
		for (int i = 0; i < m.answer.length; i++) types += (i > 0 ? "," : "") + m.answer[i].rtype;
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		return "\ndnsANYRcode=" + rcode + "\ndnsANYTypes=" + types + "\n";
	}
}
