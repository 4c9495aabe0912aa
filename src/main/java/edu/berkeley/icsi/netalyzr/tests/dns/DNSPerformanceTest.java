package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.android.MathUtils;

import java.util.Arrays;

/**
 * Lookup latency through the default resolver, in microseconds: one name asked again and again
 * (cached after the first, untimed query) against fresh names each time (uncached).
 */
public class DNSPerformanceTest extends Test {

	static final int COUNT = 5;
	String cachedStats = "", uncachedStats = "";

	public DNSPerformanceTest(String testName) {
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
		String base = ".perf." + TestState.custDnsName;
		String cached = TestState.shell.getParameter("CACHED_NAME") + base;
		// Untimed warm-up so the resolver has the cached name before the timed rounds; its result
		// is ignored.
		time(cached);
		cachedStats = stats(cached, false);
		uncachedStats = stats(TestState.shell.getParameter("UNCACHED_NAME"), true);
		// Success needs at least one answer for the cached name and at least one for the fresh
		// names.
		return cachedStats.length() > 0 && uncachedStats.length() > 0 ? TEST_SUCCESS : TEST_ERROR;
	}

	/** Stats of COUNT lookups of name (made unique per lookup if fresh); "" if none answered. */
	String stats(String name, boolean fresh) {
		long[] t = new long[COUNT];
		int n = 0;
		for (int i = 0; i < COUNT; i++) {
			// Fresh names differ per round so no round can be answered from the cache. For
			// example, i = 3 gives <UNCACHED_NAME>3.perf.<tag>.
			long us = time(fresh ? name + i + ".perf." + TestState.custDnsName : name);
			// Unanswered rounds are dropped, and stats cover only the n rounds that answered.
			if (us >= 0) t[n++] = us;
		}
		return n == 0 ? "" : MathUtils.getFullStats(Arrays.copyOf(t, n));
	}

	/** Microseconds one A query took, -1 without an answer. */
	long time(String name) {
		long start = System.nanoTime();
		DNSMessage m = DnsUtils.checkDNSFetch(TestState.default_dns_resolver, name, 1, true, 0);
		// Elapsed nanoTime converted to microseconds, e.g. 2,345,000 ns gives 2345.
		return m == null ? -1 : (System.nanoTime() - start) / 1000;
	}

	@Override
	public String getPostResults() {
		return "\ndnsCachedLookupUs=" + cachedStats + "\ndnsUncachedLookupUs=" + uncachedStats + "\n";
	}
}
