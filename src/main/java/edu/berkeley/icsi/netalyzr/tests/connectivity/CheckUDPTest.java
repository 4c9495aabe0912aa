package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * class CheckUDPTest
 * 
 * Checks that raw UDP reaches the backend's UDP echo port and comes back, then
 * whether a datagram too large for one packet (so sent in fragments) gets
 * through to the fragment echo port.
 */
public class CheckUDPTest extends Test {

	/** Payload of the fragmented probe; larger than a 1500-byte Ethernet MTU. */
	static final int FRAGMENTED_SIZE = 2000;

	String serverTS = "";

	public CheckUDPTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 10000;
	}

	@Override
	public int runImpl() throws IOException {
		int echoPort = Utils.parseInt(TestState.shell.getParameter("UDP_ECHO_PORT"));
		int fragPort = Utils.parseInt(TestState.shell.getParameter("FRAGMENT_ECHO_PORT"));
		// Both flags are cleared first, so any early return leaves them false.
		TestState.canDoRawUDP = false;
		TestState.canSendFragmentedUDP = false;
		InetAddress addr;
		try {
			addr = InetAddress.getByName(TestState.serverName);
		} catch (UnknownHostException e) {
			return TEST_ERROR_UNKNOWN_HOST | TEST_ERROR;
		}

		String msg = "checkUDP " + TestState.agentID;
		String reply = exchange(addr, echoPort, msg.getBytes());
		// The echo is "<server time> " followed by what we sent.
		if (reply == null || !reply.endsWith(msg)) {
			Debug.debug("No UDP echo from " + addr + ":" + echoPort);
			return TEST_ERROR_UNAVAIL | TEST_ERROR;
		}
		// The server time is everything before the first space of the echo.
		serverTS = reply.split(" ")[0];
		TestState.canDoRawUDP = true;

		// Payload is "size " padded with 'x' to exactly FRAGMENTED_SIZE characters, which is 2000
		// bytes.
		StringBuffer big = new StringBuffer("size ");
		while (big.length() < FRAGMENTED_SIZE)
			big.append('x');
		reply = exchange(addr, fragPort, big.toString().getBytes());
		// The fragment echo answers with the length it received.
		TestState.canSendFragmentedUDP = reply != null
				&& Utils.parseInt(reply) == FRAGMENTED_SIZE;
		// canSendFragmentedUDP stays false when there is no reply or a reply whose length differs
		// from 2000.
		Debug.debug("Fragmented UDP gets through: " + TestState.canSendFragmentedUDP);
		return TEST_SUCCESS;
	}

	/**
	 * Sends data up to three times, waiting a second each time; returns the first
	 * reply as text, or null.
	 */
	static String exchange(InetAddress addr, int port, byte[] data) throws IOException {
		// Each try waits up to 1 s, so this takes about 3 s with no answer. A late reply to an
		// earlier send is accepted as the answer to a later one.
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(1000);
			for (int i = 0; i < 3; i++) {
				socket.send(new DatagramPacket(data, data.length, addr, port));
				// Replies longer than 4096 bytes are cut to 4096.
				byte[] buf = new byte[4096];
				DatagramPacket d = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(d);
					return new String(buf, 0, d.getLength());
				} catch (SocketTimeoutException e) {
					Debug.debug("No reply: got timeout");
				}
			}
			return null;
		} finally {
			socket.close();
		}
	}

	@Override
	public String getPostResults() {
		return "\ncanDoRawUDP=" + (TestState.canDoRawUDP ? "True" : "False")
				+ "\ncanSendFragmentedUDP="
				+ (TestState.canSendFragmentedUDP ? "True" : "False")
				+ "\nudpEchoServerTS=" + serverTS + "\n";
	}
}
