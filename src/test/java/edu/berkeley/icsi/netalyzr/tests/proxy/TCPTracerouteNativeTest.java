/*
 * Calls TCPTracerouteTest's native IPv4 and IPv6 traceroutes toward loopback ports. An accepted or
 * refused connection gives 0. A listener with a full accept queue drops the SYN, which gives 1.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libtcpTraceroute against loopback listeners. */
@RunWith(RobolectricTestRunner.class)
public class TCPTracerouteNativeTest {

	/**
	 * One TCPTracerouteTest instance serves all calls in a test.
	 */
	private final TCPTracerouteTest test = new TCPTracerouteTest("tcpTraceroute");

	@Test
	public void acceptedOrRefusedConnectionIsReached() throws Exception {
		int port;
		// Both listeners take free ports, one on each address family.
		try (ServerSocket v4 = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
				ServerSocket v6 = new ServerSocket(0, 50, InetAddress.getByName("::1"))) {
			port = v4.getLocalPort();
			assertEquals(0, test.tcpTraceroute4("127.0.0.1", port, 1, 2));
			assertEquals(0, test.tcpTraceroute6("::1", v6.getLocalPort(), 1, 2));
		}
		// With the listeners closed, the port refuses the connection, and that still gives 0.
		assertEquals(0, test.tcpTraceroute4("127.0.0.1", port, 1, 2));
	}

	@Test
	public void unansweredSynIsNotReached() throws Exception {
		// A listener whose accept queue is full drops further SYNs, as a silent hop does.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Connects with a 200 ms timeout fill the backlog of 1; the ones that fail are
			// ignored.
			for (int i = 0; i < 3; i++) {
				try {
					new Socket().connect(new InetSocketAddress("127.0.0.1", s.getLocalPort()), 200);
				} catch (Exception e) {
					// already full
				}
			}
			// The SYN now gets no answer, so the call returns 1.
			assertEquals(1, test.tcpTraceroute4("127.0.0.1", s.getLocalPort(), 1, 1));
		}
	}
}
