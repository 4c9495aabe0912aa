package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

/**
 * Transaction ID and source port randomness of the default resolver: each entropy.<tag> name is
 * answered with a CNAME whose status block (as in RawDNSTest) holds the id and port our server saw.
 */
public class DNSRandTest extends Test {

	static final int COUNT = 10;
	String ids = "", ports = "";

	public DNSRandTest(String testName) {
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
		int parsed = 0;
		for (int i = 0; i < COUNT; i++) {
			// A distinct name per round (rand0..rand9) keeps each query from being answered out of
			// a cache.
			DNSMessage m = DnsUtils.checkDNSFetch(TestState.default_dns_resolver, "entropy.rand" + i + "." + TestState.custDnsName, 1, true, 0);
			if (m == null || m.answer.length == 0 || m.answer[0].rtype != 5) continue;
			String s = ((DNSMessage.DNSRdataReference) m.answer[0].rdata).rdata;
			String id = field(s, "id"), port = field(s, "port");
			if (id == null || port == null) continue;
			// The separator is chosen before parsed is incremented on the next line, so ids and
			// ports always hold the same count in the same order.
			ids += (parsed > 0 ? "," : "") + id;
			ports += (parsed++ > 0 ? "," : "") + port;
		}
		return parsed == COUNT ? TEST_SUCCESS : parsed == 0 ? TEST_ERROR : TEST_COMPLEX;
	}

	/** The value of key=...-end inside the status block, or null. */
	static String field(String s, String key) {
		// done is searched for only after status, so a done earlier in the string cannot end the
		// block.
		int start = s.indexOf("status"), end = s.indexOf("done", start + 1);
		if (start < 0 || end < 0) return null;
		s = s.substring(start, end);
		int k = s.indexOf("." + key + "=");
		int e = s.indexOf("-end", k);
		// Skips the leading dot and the '=': ".id=4660-end" with key "id" yields "4660".
		return k < 0 || e < 0 ? null : s.substring(k + key.length() + 2, e);
	}

	@Override
	public String getPostResults() {
		return "\ndnsRandIDs=" + ids + "\ndnsRandPorts=" + ports + "\n";
	}
}
