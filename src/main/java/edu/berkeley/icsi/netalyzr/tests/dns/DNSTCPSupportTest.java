package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

/**
 * Whether the system resolver path falls back to TCP: truncate.<tag> is truncated over UDP and
 * answered with the TRUE address only over TCP.
 */
public class DNSTCPSupportTest extends Test {

	String tcp = "Unknown";

	public DNSTCPSupportTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		// tcp stays Unknown when restricted lookups are not allowed.
		if (!TestState.canDoRestrictedLookup) return TEST_PROHIBITED;
		boolean ok = DnsUtils.isTrueName("truncate.tcp." + TestState.custDnsName);
		// False covers any failure to get the TRUE address, not only a missing TCP fallback.
		tcp = ok ? "True" : "False";
		return ok ? TEST_SUCCESS : TEST_ERROR;
	}

	@Override
	public String getPostResults() {
		return "\ndnsResolverTCP=" + tcp + "\n";
	}
}
