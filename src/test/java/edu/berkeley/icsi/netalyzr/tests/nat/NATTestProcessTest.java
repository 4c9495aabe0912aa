/*
 * Checks NATTestProcess, which sends keepalive probes through the native library, against the
 * stubs.backend NAT UDP service and a silent socket. Each result is a comma-separated string; its
 * first field is a code such as 1, 0, -1 or -2, and the shown results put endpoint fields after
 * it.
 */
package edu.berkeley.icsi.netalyzr.tests.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.backend.BackendConfig;

/** libsendKeepalive (probe format: src/main/jni/sendKeepalive.c) against the stand-in's NAT UDP service. */
@RunWith(RobolectricTestRunner.class)
public class NATTestProcessTest {

	@Test
	public void replyNamesPublicEndpoint() {
		// The backend services must be up first, so the NAT UDP port is served.
		Backend.startAll();
		// As NATTopologyTest runs it: from 0.0.0.0:0, the reply comes after the 1 s delay.
		NATTestProcess proc = new NATTestProcess(1, 64, 7, "0.0.0.0", 0, BackendConfig.BACKEND_ADDR, Backend.NAT_UDP_PORT);
		proc.run();
		// The -1 limit keeps trailing empty fields, so a result such as "0,addr," still has three
		// parts.
		String[] parts = proc.result.split(",", -1);
		assertEquals(proc.result, 3, parts.length);
		assertEquals("1", parts[0]);
		// The second field is the probe's endpoint on loopback, and the third must match it.
		assertTrue(proc.result, parts[1].matches("127\\.0\\.0\\.1:\\d+"));
		assertEquals(parts[1], parts[2]);
	}

	@Test
	public void noReplyAndLocalErrors() throws Exception {
		// This socket is bound but never replies, so the result is 0 with the local endpoint and
		// an empty third field.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			String r = NATTestProcess.sendKeepalive(0, 64, 64, "127.0.0.1", 0, "127.0.0.1", silent.getLocalPort());
			assertTrue(r, r.matches("0,127\\.0\\.0\\.1:\\d+,"));
		}
		// An unresolvable server name gives a result beginning -1.
		assertTrue(NATTestProcess.sendKeepalive(0, 64, 64, "0.0.0.0", 0, "nattest", 20003).startsWith("-1,"));
		// A source address not on this host gives a result beginning -2.
		assertTrue(NATTestProcess.sendKeepalive(0, 64, 64, "192.0.2.1", 0, "127.0.0.1", 20003).startsWith("-2,"));
	}
}
