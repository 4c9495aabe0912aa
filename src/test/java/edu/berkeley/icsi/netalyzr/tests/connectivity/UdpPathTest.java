/*
 * UDP path tests against the test backend. Each starts a session, which leaves raw UDP, IPv6 and
 * v6SendMTU off. CheckUDPTest is checked for setting the raw and fragmented flags, MTUTest and
 * IPv6MTUTest for their measured sizes, and MTUTest.findMTU against a local echo thread that drops
 * large datagrams.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CheckUDPTest, MTUTest and IPv6MTUTest against the stand-in backend (run in stubs/netns.sh). */
@RunWith(RobolectricTestRunner.class)
public class UdpPathTest {

	@Before
	public void session() {
		StubSession.start();
	}

	@Test
	public void checkUdpFindsEchoAndFragmentedPath() {
		CheckUDPTest t = new CheckUDPTest("checkUDP");
		t.run();
		assertEquals(4, t.getTestResultCode());
		// CheckUDPTest sets these TestState flags itself after start() cleared them.
		assertTrue(TestState.canDoRawUDP);
		assertTrue(TestState.canSendFragmentedUDP);
		assertTrue(t.getPostResults().contains("\ncanDoRawUDP=True\ncanSendFragmentedUDP=True\n"));
	}

	@Test
	public void noEchoMeansNoRawUdp() {
		TestState.canDoRawUDP = true;
		TestState.serverName = "127.0.0.9";
		CheckUDPTest t = new CheckUDPTest("checkUDP");
		t.run();
		assertEquals(18, t.getTestResultCode());
		assertFalse(TestState.canDoRawUDP);
	}

	@Test
	public void mtuTestsMeasureBothFamilies() {
		TestState.canDoRawUDP = true;
		// Both flags are needed, or the tests skip themselves.
		TestState.canDoV6 = true;
		MTUTest v4 = new MTUTest("checkMTU");
		v4.run();
		assertEquals(4, v4.getTestResultCode());
		// Over loopback both directions measure 1500.
		assertEquals("\nsendPathMTU=1500\nrecvPathMTU=1500\n", v4.getPostResults());
		IPv6MTUTest v6 = new IPv6MTUTest("checkMTUV6");
		v6.run();
		assertEquals(4, v6.getTestResultCode());
		assertEquals(1500, TestState.v6SendMTU);
		assertEquals("\nsendPathMTUV6=1500\n", v6.getPostResults());
	}

	@Test
	public void mtuSearchStopsAtWhatThePathCarries() throws Exception {
		// A fragment echo behind a path that drops datagrams over 1172 bytes (IPv4 MTU 1200).
		final DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread echo = new Thread() {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						server.receive(p);
						String[] f = new String(buf, 0, p.getLength()).split(" ");
						// A "size" request reports how long the received datagram was. Other
						// requests name in their second field how many bytes the reply should
						// have.
						int n = f[0].equals("size") ? p.getLength() : Integer.parseInt(f[1]);
						// 1172 bytes of payload plus the 20-byte IPv4 and 8-byte UDP headers make
						// 1200, so anything larger is silently dropped.
						if (p.getLength() > 1172 || n > 1172)
							continue;
						// A "size" reply is the length in decimal text. Otherwise the reply is n
						// zero bytes, and a "send" reply starts with "send n ", which is 5 +
						// digits + 1 bytes.
						byte[] reply = f[0].equals("size") ? Integer.toString(n).getBytes() : new byte[n];
						if (f[0].equals("send"))
							System.arraycopy(("send " + n + " ").getBytes(), 0, reply, 0, f[1].length() + 6);
						server.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					}
				} catch (Exception e) {
					// closed
				}
			}
		};
		echo.start();
		try {
			InetAddress addr = InetAddress.getByName("127.0.0.1");
			// Both the true and false modes settle on 1200 as the path MTU.
			assertEquals(1200, MTUTest.findMTU(addr, server.getLocalPort(), true, MTUTest.V4_HEADERS));
			assertEquals(1200, MTUTest.findMTU(addr, server.getLocalPort(), false, MTUTest.V4_HEADERS));
		} finally {
			// Closing the socket makes receive throw, which ends the echo thread.
			server.close();
		}
	}

	@Test
	public void mtuTestsNeedRawUdpAndV6() {
		MTUTest v4 = new MTUTest("checkMTU");
		v4.run();
		// Without raw UDP the IPv4 test gives code 1 and is marked ignored.
		assertEquals(1, v4.getTestResultCode());
		assertTrue(v4.ignoreResult);
		TestState.canDoRawUDP = true;
		// Raw UDP alone is not enough: without canDoV6 the IPv6 test is skipped and v6SendMTU
		// keeps the -1 from start().
		IPv6MTUTest v6 = new IPv6MTUTest("checkMTUV6");
		v6.run();
		assertEquals(1, v6.getTestResultCode());
		assertTrue(v6.ignoreResult);
		assertEquals(-1, TestState.v6SendMTU);
	}
}
