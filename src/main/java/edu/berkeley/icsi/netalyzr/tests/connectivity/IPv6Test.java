/*
 * Compares TCP reachability and connect latency for an IPv6-only node and an IPv4-only node under
 * the customer DNS name, both on port 1947. runImpl first fetches one response from each node.
 * Only if both answer does it set the shared canDoV6 flag and time ten alternating connects to
 * each. It also stores the resolved IPv6 address in TestState for other tests. getPostResults
 * posts both responses and, when both worked, the two latency lists.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

/**
 * class IPv6Test Various IPv6 machinery tests.
 * 
 */

public class IPv6Test extends Test {
	/**
	 * URL-encoded text each server sent back, empty if none.
	 */
	String v6data, v4data;

	/**
	 * Connect times in milliseconds, ten samples each, filled only when both servers answered.
	 */
	long[] v6latency, v4latency;

	boolean v6works, v4works;

	public IPv6Test(String name) {
		super(name);
	}

	/**
	 * init() initializes the test
	 */

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);

		v6data = "";
		v4data = "";

		v6latency = new long[10];
		v4latency = new long[10];

		v6works = false;
		v4works = false;
	}

	/**
	 * runImpl() executes the active portion of the test
	 */
	@Override
	public int runImpl() throws IOException {
		// Without IPv6 DNS the test stops before any lookup or connection.
		if (!TestState.ipv6DNSOK) {
			Debug.debug("No IPv6 DNS, so not executing test");
			return TEST_ERROR;
		}

		InetAddress v4server, v6server;

		new StringBuffer();

		v6server = InetAddress.getByName("ipv6-node." + TestState.custDnsName);
		TestState.v6server = v6server;

		v4server = InetAddress.getByName("ipv4-node." + TestState.custDnsName);

		TCPTestArgs tcpArgs;
		Date startDate;
		long elapsed;

		tcpArgs = new TCPTestArgs(1200);

		Debug.debug("Checking TCP for tcpServer: " + v6server);

		// The return code is ignored: a node counts as working only if data came back.
		TCPUtils.checkTCP(v6server.getHostAddress(), 1947, tcpArgs, false);

		if (tcpArgs.recvData != null) {
			v6data = Utils.safeUrlEncode(tcpArgs.recvData, "UTF-8");
			v6works = true;
		}

		Debug.debug("Local address is " + tcpArgs.localAddr);
		Debug.debug("Remote adddress is " + tcpArgs.remoteAddr);
		Debug.debug("Data received: " + v6data);

		tcpArgs = new TCPTestArgs(1200);

		Debug.debug("Now checking for V4 server: " + v4server);

		TCPUtils.checkTCP(v4server.getHostAddress(), 1947, tcpArgs, false);

		if (tcpArgs.recvData != null) {
			v4data = Utils.safeUrlEncode(tcpArgs.recvData, "UTF-8");
			v4works = true;
		}

		Debug.debug("Local address is " + tcpArgs.localAddr);
		Debug.debug("Remote adddress is " + tcpArgs.remoteAddr);
		Debug.debug("Data received: " + v4data);

		// IPv6 is declared usable only when both servers answered.
		if (v6works && v4works) {

			TestState.canDoV6 = true;

			// Each round times v4 then v6, as wall-clock milliseconds taken with Date around the
			// whole checkTCP call.
			for (int i = 0; i < 10; i++) {
				tcpArgs = new TCPTestArgs(1200);
				startDate = new Date();
				TCPUtils.checkTCP(v4server.getHostAddress(), 1947, tcpArgs, false);
				elapsed = (new Date()).getTime() - startDate.getTime();
				v4latency[i] = elapsed;

				tcpArgs = new TCPTestArgs(1200);
				startDate = new Date();
				TCPUtils.checkTCP(v6server.getHostAddress(), 1947, tcpArgs, false);
				elapsed = (new Date()).getTime() - startDate.getTime();
				v6latency[i] = elapsed;
			}
		}

		// The result depends on the shared flag, so a canDoV6 already set earlier also yields
		// success.
		if (TestState.canDoV6) {
			return TEST_SUCCESS;
		}

		return TEST_ERROR;
	}

	/**
	 * getPostResults() formats and returns a string to append to the data posted
	 * to the server for this test
	 */
	@Override
	public String getPostResults() {
		int i;
		String rv = "";

		rv += "\nv6Response=" + v6data;
		rv += "\nv4Response=" + v4data;

		// Latencies are posted as ten comma-separated values, e.g. v6latency=12,11,13,...,12, with
		// the last value added without a trailing comma.
		if (v6works && v4works) {
			rv += "\nv6latency=";
			for (i = 0; i < 9; i++) {
				rv += v6latency[i] + ",";
			}
			rv += v6latency[9];
			rv += "\nv4latency=";
			for (i = 0; i < 9; i++) {
				rv += v4latency[i] + ",";
			}
			rv += v4latency[9];
		}

		return rv + "\n";
	}
}
