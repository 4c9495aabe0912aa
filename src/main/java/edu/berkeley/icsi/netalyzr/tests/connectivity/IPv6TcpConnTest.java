package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;

/**
 * class IPv6TcpConnTest Tests a TCP connection to the IPv6 server.
 * 
 */

public class IPv6TcpConnTest extends TcpConnTest {
	@SuppressWarnings("unused")
	private static final String TAG ="NETALYZR";
	public IPv6TcpConnTest(String testName, String postName, int port) {
		super(testName, postName, port);

		// Set after super() so these IPv6 names replace those the superclass constructor stored.
		protoName = "IPv6TCP";

		idleMsg = Localization.getLocalString(testName) + " "
				+ Localization.getLocalString("reachabilityV6Suffix");

		// Suffixing IPv6 keeps the posted keys apart from the IPv4 variant of the same test.
		this.testName = testName + "IPv6";
		this.postName = postName + "IPv6";

		timeout = 500;
	}

	/**
	 * runImpl() executes the test
	 */
	@Override
	public int runImpl() throws IOException {
		int res;

		if (!TestState.canDoV6) {
			Debug.debug("IPv6 not available, skipping test.");
			// Returns 0 when IPv6 is unavailable; getPostResults then posts nothing for it.
			return TEST_NOT_EXECUTED;
		}

		if (TestState.globalClientAddr.equals("0.0.0.0")) {
			Debug.debug("No global client address: will use null string");
		}

		// TCPTestArgs(120) here, versus 1200 in IPv6Test.
		TCPTestArgs tcpArgs = new TCPTestArgs(120);

		res = TCPUtils.checkTCP(TestState.v6server,
				port, tcpArgs, false);

		// 66: connection succeeded
		if (res == 66 && tcpArgs.recvData != null) {
			recvData = Utils.safeUrlEncode(tcpArgs.recvData, "UTF-8");
		}

		return res;
	}

	/**
	 * getPostResults() formats and returns a string to append to the data posted
	 * to the server for this test
	 */
	@Override
	public String getPostResults() {
		return TestState.canDoV6 ? super.getPostResults() : "";
	}
}
