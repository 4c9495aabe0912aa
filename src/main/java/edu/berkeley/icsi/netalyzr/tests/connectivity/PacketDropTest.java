package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.NetProbeStats;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;

/**
 * class PacketDropTest
 * 
 * Perform an in-depth test of packet drop behavior by repeatedly doing asynch
 * round-trips with the server.
 * 
 */

public class PacketDropTest extends Test {
	NetProbeStats stats;

	public PacketDropTest(String name) {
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

	/**
	 * runImpl() executes the active part of the test
	 */
	@Override
	public int runImpl() throws IOException {
		Utils.parseInt(TestState.shell
				.getParameter("UDP_BUFFER_PORT"));

		if (!TestState.canDoRawUDP) {
			ignoreResult = true;
			return TEST_PROHIBITED;
		}

		// Cleared so the shared ping state starts fresh before this probe runs.
		TestState.startedPingTest = false;

		stats = new NetProbeStats(TestState.serverName, Utils.parseInt(
				TestState.shell.getParameter("UDP_BUFFER_PORT")), 200);

		stats.run();

		// Status other than 4 suppresses posting of the statistics.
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
		// Uses the same background* keys as CheckDropTest, so the two results share one set of
		// names.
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
