/*
 * Runs DNSTracerouteTest's native queries against a UDP responder on port 53, which echoes each
 * query back as a response with no answers. One mode also corrupts the id, so tests can check that
 * a reply to another query is ignored. tearDown closes the responder after each test.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** libdnsTraceroute against a loopback responder on port 53 (run in a network namespace). */
@RunWith(RobolectricTestRunner.class)
public class DNSTracerouteNativeTest {

	/**
	 * The socket is kept in a field so tearDown can close it, which ends the receive loop through
	 * its exception.
	 */
	private DatagramSocket responder;

	/** Answers each query with an empty response; with wrongId the response carries another id. */
	private boolean respond(String addr, final boolean wrongId) throws Exception {
		// If binding port 53 fails because something already listens there, that server answers
		// instead.
		try {
			responder = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(addr), 53));
		} catch (BindException e) {
			return false; // a DNS server (the stand-in) already answers here
		}
		new Thread(() -> {
			// The buffer is reused for each query, and queries over 512 bytes are cut off.
			byte[] buf = new byte[512];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					responder.receive(p);
					// Setting the top bit of the third byte turns the echoed query into a
					// response; the question section is sent back unchanged.
					buf[2] |= (byte) 0x80;
					// XOR on the first byte changes the high byte of the id, so the reply no
					// longer matches the query.
					if (wrongId) buf[0] ^= 0x55;
					// Only the received length is sent back, not the whole buffer.
					responder.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
		return true;
	}

	@After
	public void tearDown() {
		// responder is null when no socket was made in this test.
		if (responder != null) responder.close();
	}

	@Test
	public void runFindsResolverAtFirstHop() throws Exception {
		// The return value is ignored here, because an existing server on port 53 answers just as
		// well.
		respond("127.0.0.1", false);
		// net.dns1 is the resolver address used for the traceroute; with run() allowed by
		// canDoUnrestrictedLookup, it is reached at the first hop.
		ShadowSystemProperties.override("net.dns1", "127.0.0.1");
		TestState.canDoUnrestrictedLookup = true;
		DNSTracerouteTest t = new DNSTracerouteTest("dnsTraceroute");
		assertEquals(4, t.runImpl());
		assertEquals("\nDNSHopCounts=1\n", t.getPostResults());
	}

	@Test
	public void ipv6QueryIsAnswered() throws Exception {
		respond("::1", false);
		// The query to ::1 is answered, giving a positive result.
		assertTrue(new DNSTracerouteTest("x").ngethostbyname6("www.google.com", "::1", 1, 2) > 0);
	}

	@Test
	public void replyToAnotherQueryIsIgnored() throws Exception {
		// The assert ensures this responder, not another server with correct ids, is the one
		// answering.
		assertTrue(respond("127.0.0.1", true));
		// Only replies with the wrong id arrive, so the call returns 0.
		assertEquals(0, new DNSTracerouteTest("x").ngethostbyname4("www.google.com", "127.0.0.1", 1, 1));
	}
}
