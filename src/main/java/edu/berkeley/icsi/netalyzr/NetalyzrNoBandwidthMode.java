package edu.berkeley.icsi.netalyzr;

import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.connectivity.BandwidthTest;

import java.util.Iterator;

/**
 * The "nobw" mode: the standard tests without the bandwidth tests, which are reported as skipped.
 */
class NetalyzrNoBandwidthMode extends NetalyzrStandardMode {

	NetalyzrNoBandwidthMode(Netalyzr netalyzr) {
		super(netalyzr, "nobw");
	}

	@Override
	public void customizeTests() {
		// The shell's own tests are added first, so any bandwidth test among them is also removed
		// and reported as skipped.
		super.customizeTests();
		Iterator<Test> it = Netalyzr.tests.iterator();
		while (it.hasNext()) {
			Test test = it.next();
			if (test instanceof BandwidthTest) {
				// Removing through the iterator keeps the loop valid while the list shrinks.
				it.remove();
				netalyzr.skippedTests.add(netalyzr.createSkippedTest(test.testName));
			}
		}
	}
}
