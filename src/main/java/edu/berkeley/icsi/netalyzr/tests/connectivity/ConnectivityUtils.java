package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import org.apache.http.conn.util.InetAddressUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Address checks and the server-to-client UDP traceroute probe.
 */
public class ConnectivityUtils {
	private static final int TRACEROUTE_TIMEOUT = 2000;

	/**
	 * True only for an IPv4 or IPv6 address literal; no name lookup is made.
	 */
	public static boolean validateIp(String ip) {
		return ip != null && (InetAddressUtils.isIPv4Address(ip) || InetAddressUtils.isIPv6Address(ip));
	}

	/**
	 * Asks the fragment echo server at host:port to send a size-byte datagram back with the given
	 * TTL ("ttl <ttl> <size>"). Returns "<replying address>/<ms>" when a reply comes (the client's
	 * own address once the probe reaches it), "*" on timeout and "X" on any error.
	 */
	public static String getTraceroute(int ttl, int size, int port, String host) {
		DatagramSocket socket = null;
		try {
			InetAddress addr = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.setSoTimeout(TRACEROUTE_TIMEOUT);
			byte[] req = ("ttl " + ttl + " " + size).getBytes();
			long start = System.currentTimeMillis();
			socket.send(new DatagramPacket(req, req.length, addr, port));
			// 65536 bytes holds any UDP datagram, so the reply is never cut.
			byte[] buf = new byte[65536];
			DatagramPacket d = new DatagramPacket(buf, buf.length);
			socket.receive(d);
			long ms = System.currentTimeMillis() - start;
			// Only the first whitespace-separated word of the reply is used; an empty reply gives
			// "".
			String hop = new String(buf, 0, d.getLength()).trim().split("\\s+")[0];
			// A probe that reached this client is reported as its local address, which is what
			// ends the callers' hop loops.
			if (hop.equals(TestState.localClientAddr) || hop.equals(TestState.globalClientAddr)) {
				// Returned without the "/ms" suffix, and as the local address even when the match
				// was on the global one.
				return TestState.localClientAddr;
			}
			return hop + "/" + ms;
		} catch (SocketTimeoutException e) {
			// This catch must stay ahead of the Exception catch, since a timeout is also an
			// Exception and must give "*", not "X".
			return "*";
		} catch (Exception e) {
			Debug.debug("Traceroute probe to " + host + ":" + port + " failed: " + e);
			return "X";
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
