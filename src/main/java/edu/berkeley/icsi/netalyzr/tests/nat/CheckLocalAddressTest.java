package edu.berkeley.icsi.netalyzr.tests.nat;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Finds the client's local IPv4 address (of the interface that leads to the
 * backend) and its global address as the backend's TCP echo port sees it.
 * Either stays "0.0.0.0" when it cannot be found.
 */
public class CheckLocalAddressTest extends Test {

	public CheckLocalAddressTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 10000;
	}

	@Override
	public int runImpl() throws IOException {
		// One port serves both steps. The UDP connect sends nothing, so only the TCP echo has to
		// listen there.
		int port = Utils.parseInt(TestState.shell.getParameter("TCP_ECHO_PORT"));
		InetAddress server = null;
		try {
			// Only an IPv4 server address is used, since only an IPv4 local address is recorded.
			for (InetAddress a : InetAddress.getAllByName(TestState.serverName))
				if (a instanceof Inet4Address) {
					server = a;
					break;
				}
		} catch (UnknownHostException e) {
		}
		if (server == null)
			return TEST_ERROR_UNKNOWN_HOST | TEST_ERROR;

		// Connecting a UDP socket sends nothing but picks the route, and so the
		// local address, towards the server.
		DatagramSocket udp = new DatagramSocket();
		try {
			udp.connect(server, port);
			InetAddress local = udp.getLocalAddress();
			// A wildcard or IPv6 answer leaves localClientAddr at its earlier value.
			if (local instanceof Inet4Address && !local.isAnyLocalAddress())
				TestState.localClientAddr = local.getHostAddress();
		} finally {
			udp.close();
		}
		Debug.debug("Local client address: " + TestState.localClientAddr);

		// The TCP echo server's first line is our address as it sees it.
		Socket s = new Socket();
		try {
			// Connect and first read get 5000 ms each, within the test's 10000 ms timeout.
			s.connect(new InetSocketAddress(server, port), 5000);
			s.setSoTimeout(5000);
			// The TCP socket's own local address is a fallback, used only when the UDP route gave
			// none.
			if (TestState.localClientAddr.equals("0.0.0.0"))
				TestState.localClientAddr = s.getLocalAddress().getHostAddress();
			String line = new BufferedReader(new InputStreamReader(
					s.getInputStream())).readLine();
			// A connection closed before any line, or a blank line, counts as wrong data rather
			// than unavailable.
			if (line == null || line.trim().length() == 0)
				return TEST_ERROR_IO_WRONGDATA | TEST_ERROR;
			TestState.globalClientAddr = line.trim();
		} catch (IOException e) {
			Debug.debug("No global address from TCP echo: " + e);
			return TEST_ERROR_UNAVAIL | TEST_ERROR;
		} finally {
			// Runs on the early returns too, so the socket is closed on every path after it was
			// created.
			s.close();
		}
		Debug.debug("Global client address: " + TestState.globalClientAddr);
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		return "\nlocalClientAddr=" + TestState.localClientAddr
				+ "\nglobalClientAddr=" + TestState.globalClientAddr + "\n";
	}
}
