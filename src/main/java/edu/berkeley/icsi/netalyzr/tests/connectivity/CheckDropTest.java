package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.NetProbeStats;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;

/**
 * class CheckDropTest
 * 
 * Check whether any asynch UDP packets that might
 * get sent between pings get dropped.
 * 
 */

public class CheckDropTest extends Test {
	NetProbeStats stats;

	public CheckDropTest(String name) {
		super(name);
	}

	/**
	 * init() initializes the test
	 */
	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 100;
	}

	@Override
	public int runImpl() throws IOException {
		// The parsed port is discarded; the call only makes a missing or malformed UDP_BUFFER_PORT
		// fail before the raw-UDP check.
		Utils.parseInt(TestState.shell
				.getParameter("UDP_BUFFER_PORT"));

		if (!TestState.canDoRawUDP) {
			ignoreResult = true;
			return TEST_PROHIBITED;
		}

		// Cleared before the probe runs so the shared flag reflects this test's own round-trips.
		TestState.startedPingTest = false;

		stats = new NetProbeStats(TestState.serverName, Utils.parseInt(
				TestState.shell.getParameter("UDP_BUFFER_PORT")), 200);

		stats.run();

		// Any status other than 4 marks the result as ignored, and getPostResults then posts
		// nothing.
		if (stats.status != TEST_SUCCESS) {
			ignoreResult = true;
		}

		return stats.status;
	}

	/**
	 * getPostResults() formats and returns a string to append to the data posted
	 * to the server for this test
	 */
	@Override
	public String getPostResults() {
		// Stats are posted only when the probe finished with status 4; a null stats means runImpl
		// returned early.
		return ((stats == null || stats.status != TEST_SUCCESS) ? ""
				: "backgroundRTT=" + stats.avgRTT + "\nbackgroundSendCount="
						+ stats.sendCount + "\nbackgroundRecvCount="
						+ stats.recvCount + "\nbackgroundServerRecvCount="
						+ stats.serverRecvCount + "\nbackgroundReorder="
						+ stats.reorderCount + "\nbackgroundDup="
						+ stats.dupCount + "\nbackgroundLossBurst="
						+ stats.lossBurstCount + "\nbackgroundLostBurstLength="
						+ stats.lossBurstLength + "\n");
	}
}
