package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Single UDP request/reply exchanges with a server.
 */
public class UDPUtils {

	/**
	 * Returns 4 if the server answered the datagram, 2 otherwise.
	 */
	public static int checkUDP(String host, int port, UDPTestArgs args) {
		return getUDPData(host, port, args) != null ? Test.TEST_SUCCESS : Test.TEST_ERROR;
	}

	/**
	 * Sends args' payload up to numTries times, waiting timeoutSecs for a reply each time, and
	 * returns the first reply (null if none came) with the send and receive times set in args.
	 */
	public static byte[] getUDPData(String host, int port, UDPTestArgs args) {
		byte[] payload = args.payload != null ? args.payload : "netalyzr udp probe".getBytes();
		DatagramSocket socket = null;
		try {
			InetAddress addr = InetAddress.getByName(host);
			socket = new DatagramSocket();
			// Seconds to ms; a timeoutSecs of 0 makes receive wait with no time limit.
			socket.setSoTimeout(args.timeoutSecs * 1000);
			// 65536 bytes holds any UDP datagram.
			byte[] buf = new byte[65536];
			for (int i = 0; i < args.numTries; i++) {
				// Restamped before each send, so on success it is the time of the last datagram
				// sent.
				args.sendPacketTS = System.currentTimeMillis();
				socket.send(new DatagramPacket(payload, payload.length, addr, port));
				try {
					DatagramPacket d = new DatagramPacket(buf, buf.length);
					socket.receive(d);
					args.recvPacketTS = System.currentTimeMillis();
					return Arrays.copyOf(buf, d.getLength());
				} catch (SocketTimeoutException e) {
					Debug.debug("No UDP reply from " + host + ":" + port);
				}
			}
		} catch (IOException e) {
			Debug.debug("UDP exchange with " + host + ":" + port + " failed: " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		// Only sendPacketTS is cleared on failure.
		args.sendPacketTS = 0;
		return null;
	}
}
