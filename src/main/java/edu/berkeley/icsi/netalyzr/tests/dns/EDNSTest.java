package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

/**
 * Whether replies of 300, 1100 and 1800 bytes reach the client through the system resolver (over
 * EDNS, or TCP after a truncated UDP reply): RawDNSTest's sizes, but through the resolver.
 */
public class EDNSTest extends Test {

	/**
	 * The index ties each size to KEYS and to the edns<i+1> label, e.g. index 1 gives 1100,
	 * "Medium" and edns2.
	 */
	static final int[] SIZES = { 300, 1100, 1800 };
	static final String[] KEYS = { "Small", "Medium", "Large" };
	/**
	 * Stays "Unknown" for all three when runImpl returns TEST_PROHIBITED before the loop.
	 */
	String[] ok = { "Unknown", "Unknown", "Unknown" };

	public EDNSTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		if (!TestState.canDoRestrictedLookup) return TEST_PROHIBITED;
		int passed = 0;
		for (int i = 0; i < SIZES.length; i++) {
			// e.g. i = 1 asks for "ednspadding-1100.edns2." followed by custDnsName.
			boolean t = DnsUtils.isTrueName("ednspadding-" + SIZES[i] + ".edns" + (i + 1) + "." + TestState.custDnsName);
			ok[i] = t ? "True" : "False";
			if (t) passed++;
		}
		// All three TRUE is success and none is error. A mix, e.g. only the 300-byte reply getting
		// through, is complex.
		return passed == SIZES.length ? TEST_SUCCESS : passed == 0 ? TEST_ERROR : TEST_COMPLEX;
	}

	@Override
	public String getPostResults() {
		String r = "";
		for (int i = 0; i < SIZES.length; i++) r += "\ndnsResolver" + KEYS[i] + "Packets=" + ok[i];
		return r + "\n";
	}
}
