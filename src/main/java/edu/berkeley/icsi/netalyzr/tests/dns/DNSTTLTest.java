package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

/**
 * Whether the default resolver passes TTLs on unchanged: ttl-N.<tag> carries TTL N at the server,
 * asked for a zero and a week-long TTL. A posted value other than N means the resolver clamps or
 * rewrites TTLs (-1: no A answer).
 */
public class DNSTTLTest extends Test {

	/**
	 * 604800 seconds is 7 × 86400, which is one week.
	 */
	static final int[] TTLS = { 0, 604800 };
	long[] seen = { -1, -1 };

	public DNSTTLTest(String testName) {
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
		int result = TEST_SUCCESS;
		for (int i = 0; i < TTLS.length; i++) {
			// Each TTL has its own label, e.g. ttl-0.ttl0.<tag>, so neither answer can be cached
			// from the other.
			DNSMessage m = DnsUtils.checkDNSFetch(TestState.default_dns_resolver, "ttl-" + TTLS[i] + ".ttl" + i + "." + TestState.custDnsName, 1, true, 0);
			for (int j = 0; m != null && j < m.answer.length; j++)
				if (m.answer[j].rtype == 1) seen[i] = m.answer[j].ttl;
			// A missing TTL for either name makes the whole test an error.
			if (seen[i] < 0) result = TEST_ERROR;
		}
		return result;
	}

	@Override
	public String getPostResults() {
		return "\ndnsTTLZero=" + seen[0] + "\ndnsTTLWeek=" + seen[1] + "\n";
	}
}
