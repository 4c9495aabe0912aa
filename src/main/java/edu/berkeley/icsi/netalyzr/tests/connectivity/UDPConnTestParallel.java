/*
 * Checks UDP reachability of TestState.serverName on a fixed set of ports at once, with one pool
 * thread per port and each thread running UDPUtils.checkUDP. runImpl gathers the per-port lines
 * into the static output buffer, and getPostResults returns that buffer, so it reflects the most
 * recent run.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UDPConnTestParallel extends Test{
	private static final String TAG = "NETALYZR_PARAUDP";
	private static final boolean debug = true;

	/**
	 * ports and protocols are read at the same index, so both arrays must keep the same length and
	 * order.
	 */
	private static int[] ports = {123, 137, 138, 500, 1194, 1434, 1701,
		4500, 5004, 5005, 5060, 7078, 7082, 9899, 27005, 27015};

	private static String[] protocols = {"checkReachUdpNtp", "checkReachUdpNetBiosNs", "checkReachUdpNetBiosDgm",
		"checkReachUdpIkeKex", "checkReachUdpOpenVpn", "checkReachUdpSlammer", "checkReachUdpL2tp", "checkReachUdpIpsecNat",
		"checkReachUdpRtp", "checkReachUdpRtcp", "checkReachUdpSip", "checkReachUdpVoip1", "checkReachUdpVoip2",
		"checkReachUdpSctp", "checkReachUdpSteam1", "checkReachUdpSteam2"};

	/**
	 * Static, so every instance shares it; runImpl replaces it at the start of each run.
	 */
	private static StringBuffer output = new StringBuffer();

	public UDPConnTestParallel(String testName) {
		super(testName);

		idleMsg = Localization.getLocalString(super.testName);
		testName = super.testName;
		timeout = 2000;
	}

	@Override
	public int runImpl() throws IOException {

		if (TestState.canDoRawUDP) {
			output = new StringBuffer();
			long startTime = System.currentTimeMillis();

			ExecutorService executor = 
					Executors.newFixedThreadPool(ports.length);
			List<Future<String>> list = new ArrayList<Future<String>>();
			for (int i = 0; i < ports.length; i++) {
				Callable<String> worker = new ConnTestUDP(protocols[i], ports[i]);
				Future<String> future = executor.submit(worker);
				list.add(future);
			}

			// get blocks on each future in submission order, so the lines come out in port order.
			// A worker that throws is logged, and its port's line is left out.
			for (Future<String> fut : list) {
				try {
					output.append(fut.get());
				} catch (Exception e) {
					Log.i(TAG, "Exception " + e.getMessage());
					Log.i(TAG, "", e);
				} 
			}
			executor.shutdown();

			long endTime = System.currentTimeMillis();
			Log.i(TAG, "All Conn Exec. Time: " + (endTime-startTime));
			return TEST_SUCCESS;
		} 

		ignoreResult = true;
		return TEST_NOT_EXECUTED;
	}

	@Override
	public String getPostResults() {
		String retValue = "\n" + output;
		Log.i(TAG, retValue);
		return retValue;
	}

	private class ConnTestUDP implements Callable<String> {

		private String protoName = "UDP";
		private String postName;
		private int port;

		public ConnTestUDP(String postName, int port) {
			this.postName = postName;
			this.port = port;

		}

		@Override
		public String call() throws Exception {
			long startTime = System.currentTimeMillis();
			// Each worker yields a line such as "\nconnTestUDPPort123=<result>\n", holding the int
			// that checkUDP returned.
			int testResult = UDPUtils.checkUDP(TestState.serverName, port, new UDPTestArgs(1,5));
			return "\nconnTest" + protoName + "Port" + port + "=" + testResult + "\n";
		}
	}
}
