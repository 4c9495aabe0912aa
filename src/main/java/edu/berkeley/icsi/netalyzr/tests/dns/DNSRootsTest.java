package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;

/** Probes the 13 root servers (RootData) in parallel, each on its own thread. */
public class DNSRootsTest extends Test {

	/** Letter and IPv4 address of each root server (IANA root hints). */
	static final String[][] ROOTS = { { "A", "198.41.0.4" }, { "B", "170.247.170.2" }, { "C", "192.33.4.12" },
			{ "D", "199.7.91.13" }, { "E", "192.203.230.10" }, { "F", "192.5.5.241" }, { "G", "192.112.36.4" },
			{ "H", "198.97.190.53" }, { "I", "192.36.148.17" }, { "J", "192.58.128.30" }, { "K", "193.0.14.129" },
			{ "L", "199.7.83.42" }, { "M", "202.12.27.33" } };
	RootData[] roots = new RootData[ROOTS.length];
	Thread[] threads = new Thread[ROOTS.length];

	public DNSRootsTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		for (int i = 0; i < ROOTS.length; i++) {
			// Each thread owns one RootData slot, captured through the final locals r and root.
			final RootData r = roots[i] = new RootData();
			final String[] root = ROOTS[i];
			threads[i] = new Thread() {
				public void run() {
					r.run(root[0], root[1]);
				}
			};
			threads[i].start();
		}
		// Each root's queries wait at most about a second each, so all are done well within timeout.
		long deadline = System.currentTimeMillis() + timeout - 2000;
		int live = 0;
		for (int i = 0; i < ROOTS.length; i++) {
			try {
				// Waits at least 1 ms, because join(0) would wait without limit once the deadline
				// has passed.
				threads[i].join(Math.max(1, deadline - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				// On interrupt, the remaining roots are neither waited for nor counted as live.
				break;
			}
			// A thread still running is not counted, and its RootData is not posted either.
			if (!threads[i].isAlive() && roots[i].live) live++;
		}
		return live == ROOTS.length ? TEST_SUCCESS : live == 0 ? TEST_ERROR : TEST_COMPLEX;
	}

	@Override
	public String getPostResults() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ROOTS.length; i++)
			if (threads[i] != null && !threads[i].isAlive()) s.append(roots[i].getPostResults());
		return s + "\n";
	}
}
