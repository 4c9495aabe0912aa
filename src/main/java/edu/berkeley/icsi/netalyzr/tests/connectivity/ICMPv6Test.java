/*
 * Sends an oversized UDP datagram to the IPv6 node's fragment echo port and reads back the send
 * path MTU the server reports. Up to ten send-and-receive attempts are made, each waiting 500 ms
 * for a reply. The first reply is parsed as an integer into sendMTUAfter and ends the loop.
 * getPostResults posts that value, which stays -1 when no reply arrives.
 */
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

/**
 * class ICMPv6Test
 * 
 * Send large UDP packets to an IPv6 node to trigger an ICMP too-big message;
 * record the send path MTU the server reports afterwards
 * 
 */

public class ICMPv6Test extends Test {

	int sendMTUAfter;

	public ICMPv6Test(String name) {
		super(name);
	}

	/**
	 * init() initializes the test
	 */

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() throws IOException {
		int fragPort = Utils.parseInt(TestState.shell
				.getParameter("FRAGMENT_ECHO_PORT_V6"));
		Utils.parseInt(TestState.shell
				.getParameter("UDP_BUFFER_PORT"));
		String udpServer = "ipv6-node." + TestState.custDnsName;

		// The test needs raw UDP, working IPv6 and a send MTU measured earlier (v6SendMTU not -1).
		if (!TestState.canDoRawUDP || !TestState.canDoV6
				|| TestState.v6SendMTU == -1) {
			ignoreResult = true;
			return TEST_PROHIBITED;
		}

		// -1 is the value posted if no attempt receives a reply.
		sendMTUAfter = -1;

		String toobigmsg = "toobig ";

		int i, j;

		// The payload is the 7-byte prefix plus 136 ten-digit blocks, 1367 bytes in all.
		for (i = 0; i < 136; i++)
			toobigmsg += "1234567890";

		// Only the first 1024 bytes of a reply would be read.
		int recBufSize = 1024;
		byte[] ret;

		InetAddress addr = InetAddress.getByName(udpServer);
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(500);

		DatagramPacket toobig = new DatagramPacket(toobigmsg.getBytes(),
				toobigmsg.getBytes().length, addr, fragPort);

		Debug.debug("Attempting to send messages to cause the ICMP too big");

		for (i = 0; i < 10; i++) {
			Debug.debug("Sending a too-big triggering packet");

			try {
				socket.send(toobig);

				byte[] msg = new byte[recBufSize];
				ret = msg;
				DatagramPacket d = new DatagramPacket(msg, recBufSize);

				socket.receive(d);

				Debug.debug("Got a reply of " + d.getLength()
						+ " bytes");

				// Trim to the received length so the string holds only the reply text.
				byte[] msg2 = new byte[d.getLength()];

				for (j = 0; j < d.getLength(); j++) {
					msg2[j] = ret[j];
				}

				ret = msg2;

				Debug.debug("Returned message is "
						+ new String(ret));

				// The whole reply text is parsed as the MTU number.
				sendMTUAfter = Utils.parseInt(new String(ret));

				socket.close();
				return TEST_SUCCESS;
			} catch (SocketTimeoutException e) {
				Debug.debug("No reply: got timeout");
			} catch (Exception e) {
				Debug.debug("Caught exception " + e);
			}
		}
		socket.close();
		// Success is returned even after ten attempts without a reply; sendMTUAfter then remains
		// -1.
		return TEST_SUCCESS;
	}

	/**
	 * getPostResults() formats and returns a string to append to the data posted
	 * to the server for this test
	 */

	@Override
	public String getPostResults() {
		return "\nsendPathMTUV6AfterTooBig=" + sendMTUAfter + "\n";
	}
}
