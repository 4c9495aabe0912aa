package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * class MTUTest
 * 
 * Finds the largest IPv4 packet that gets from us to the fragment echo server
 * ("size ..." probes, answered with the length received) and from the server
 * to us ("send n" asks for an n-byte datagram), searching up to 1500 bytes.
 */
public class MTUTest extends Test {

	static final int MAX_MTU = 1500;
	/** IPv4 and UDP headers. */
	static final int V4_HEADERS = 28;
	static final int PROBE_TIMEOUT = 500;

	int sendMTU = -1;
	int recvMTU = -1;

	public MTUTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 30000;
	}

	@Override
	public int runImpl() throws IOException {
		if (!TestState.canDoRawUDP) {
			ignoreResult = true;
			return TEST_PROHIBITED;
		}
		int fragPort = Utils.parseInt(TestState.shell.getParameter("FRAGMENT_ECHO_PORT"));
		InetAddress addr = null;
		try {
			for (InetAddress a : InetAddress.getAllByName(TestState.serverName))
				if (a instanceof Inet4Address) {
					addr = a;
					break;
				}
		} catch (UnknownHostException e) {
		}
		if (addr == null)
			return TEST_ERROR_UNKNOWN_HOST | TEST_ERROR;

		sendMTU = findMTU(addr, fragPort, true, V4_HEADERS);
		recvMTU = findMTU(addr, fragPort, false, V4_HEADERS);
		Debug.debug("Path MTU send/recv: " + sendMTU + "/" + recvMTU);
		if (sendMTU < 0 && recvMTU < 0)
			return TEST_ERROR_UNAVAIL | TEST_ERROR;
		return TEST_SUCCESS;
	}

	/**
	 * Largest packet (payload plus headers bytes) that makes it in the given
	 * direction, or -1 if even the smallest probe fails. Tries MAX_MTU first,
	 * then searches between the largest size known to pass and the smallest
	 * known to fail.
	 */
	static int findMTU(InetAddress addr, int port, boolean send, int headers)
			throws IOException {
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(PROBE_TIMEOUT);
			// For IPv4 this first probe carries 1500 - 28 = 1472 payload bytes.
			if (probe(socket, addr, port, send, MAX_MTU - headers))
				return MAX_MTU;
			// "send 1500 " must fit in the smallest reply
			int good = 16, bad = MAX_MTU - headers;
			// Search invariant: a payload of good bytes passes and one of bad bytes fails. If 16
			// bytes fail, the invariant cannot hold and no MTU is reported.
			if (!probe(socket, addr, port, send, good))
				return -1;
			// Stops when good and bad are adjacent: about 11 probes for 16..1472, each costing up
			// to two tries of PROBE_TIMEOUT.
			while (bad - good > 1) {
				int mid = (good + bad) / 2;
				if (probe(socket, addr, port, send, mid))
					good = mid;
				else
					bad = mid;
			}
			// Headers are added back: a best payload of 1372 reports 1400 for IPv4.
			return good + headers;
		} finally {
			socket.close();
		}
	}

	/**
	 * One probe of a payload of the given size, tried twice. Replies to other
	 * (earlier, late) probes are skipped.
	 */
	static boolean probe(DatagramSocket socket, InetAddress addr, int port,
			boolean send, int size) throws IOException {
		// The conditional binds first: a send probe's head is just "size ", while a receive probe
		// puts the wanted size into its request.
		String head = send ? "size " : "send " + size + " ";
		StringBuffer msg = new StringBuffer(head);
		// Padding counts the "size " prefix, so the whole payload is exactly size bytes.
		if (send)
			while (msg.length() < size)
				msg.append('x');
		byte[] data = msg.toString().getBytes();
		for (int i = 0; i < 2; i++) {
			socket.send(new DatagramPacket(data, data.length, addr, port));
			long end = System.currentTimeMillis() + PROBE_TIMEOUT;
			// Twice MAX_MTU leaves room for a reply larger than asked for, so it fails the length
			// check rather than being cut to size.
			byte[] buf = new byte[MAX_MTU * 2];
			try {
				// Replies keep being read until the deadline, so answers to earlier, smaller
				// probes are discarded instead of ending this try.
				while (System.currentTimeMillis() < end) {
					DatagramPacket d = new DatagramPacket(buf, buf.length);
					socket.receive(d);
					String reply = new String(buf, 0, d.getLength());
					// Send: the server reports the length it received. Receive: the datagram must
					// be exactly size bytes and start with this request's head.
					if (send ? Utils.parseInt(reply) == size
							: d.getLength() == size && reply.startsWith(head))
						return true;
				}
			} catch (SocketTimeoutException e) {
				Debug.debug("No reply for MTU probe of " + size + " bytes");
			}
		}
		return false;
	}

	@Override
	public String getPostResults() {
		return "\nsendPathMTU=" + sendMTU + "\nrecvPathMTU=" + recvMTU + "\n";
	}
}
