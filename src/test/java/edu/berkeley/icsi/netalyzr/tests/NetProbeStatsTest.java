/*
 * Runs NetProbeStats against a UDP echo server on a loopback socket, started on its own thread
 * before each test and closed after it. The server answers each probe with its first field, a 0,
 * the sequence number, the requested size and its own running receive count, padded with dots to
 * that size, and applies the loss, duplicate and reorder pattern from the class comment, from
 * which the counts in the first test follow. The other tests check that open-ended probing stops
 * once TestState.startedPingTest is set, and that unpaced probing with set packet sizes completes.
 */
package edu.berkeley.icsi.netalyzr.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * NetProbeStats against a loopback UDP buffer service (the backend's reply format) that loses the
 * replies to probes 3-5, answers probe 7 twice and answers probe 10 only after probe 11.
 */
@RunWith(RobolectricTestRunner.class)
public class NetProbeStatsTest {
	private DatagramSocket server;

	@Before
	public void startServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TestState.context = app;
		// Port 0 lets the system pick a free port, which each test reads back with getLocalPort.
		server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				byte[] buf = new byte[65536];
				int count = 0;
				DatagramPacket held = null;
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						server.receive(p);
						// As read here, field 0 is echoed, field 1 is the sequence number and
						// field 2 the size the reply is padded to.
						String[] f = new String(buf, 0, p.getLength()).split(" ");
						int seq = Integer.parseInt(f[1]);
						// ++count is the server's count of probes received, bumped for every
						// probe, including those whose reply is dropped or held.
						StringBuilder r = new StringBuilder(f[0] + " 0 " + f[1] + " " + f[2] + " " + ++count + " ");
						// Pads with dots until the reply reaches the requested size; a size
						// shorter than the header leaves it unpadded.
						while (r.length() < Integer.parseInt(f[2])) {
							r.append('.');
						}
						DatagramPacket reply = new DatagramPacket(r.toString().getBytes(), r.length(), p.getSocketAddress());
						// Probe 10's reply is held and sent right after probe 11's, one
						// reordering; probes 3, 4 and 5 get none, one loss burst of length 3;
						// probe 7 is answered twice, one duplicate.
						if (seq == 10) {
							held = reply;
						} else if (seq < 3 || seq > 5) {
							server.send(reply);
							if (seq == 7) {
								server.send(reply);
							}
							if (seq == 11) {
								server.send(held);
							}
						}
					}
				} catch (Exception e) {
					// closed
				}
			}
		}.start();
	}

	@After
	public void stopServer() {
		server.close();
		// Reset because the background-probing test sets this static flag, which ends probing.
		TestState.startedPingTest = false;
	}

	@Test
	public void countsLossBurstsReorderingAndDuplicates() {
		// With these arguments 20 probes go out; rttArray[4] stays -1 for unanswered probe 4,
		// while probe 10's late reply still gives it a time.
		NetProbeStats stats = new NetProbeStats("127.0.0.1", server.getLocalPort(), 50, 20);
		stats.run();
		assertEquals(4, stats.status);
		assertEquals(20, stats.sendCount);
		// 18 received = 20 sent − 3 lost + 1 duplicate.
		assertEquals(18, stats.recvCount);
		assertEquals(20, stats.serverRecvCount);
		assertEquals(1, stats.dupCount);
		assertEquals(1, stats.reorderCount);
		assertEquals(1, stats.lossBurstCount);
		assertEquals(3, stats.lossBurstLength);
		assertEquals(-1, stats.rttArray[4]);
		assertTrue(stats.rttArray[10] >= 0);
	}

	@Test
	public void backgroundProbingEndsWhenPingTestStarts() throws Exception {
		TestState.startedPingTest = false;
		// Without a probe count this form keeps probing until startedPingTest turns true.
		final NetProbeStats stats = new NetProbeStats("127.0.0.1", server.getLocalPort(), 20);
		Thread t = new Thread() {
			public void run() {
				stats.run();
			}
		};
		t.start();
		// About 400 ms of probing before the flag is set; the bounds below, over 5 and under 40
		// probes, leave room for timing.
		Thread.sleep(400);
		TestState.startedPingTest = true;
		// Waits at most 8 s; the thread must have ended by then.
		t.join(8000);
		assertFalse(t.isAlive());
		assertEquals(4, stats.status);
		assertTrue(stats.sendCount > 5 && stats.sendCount < 40);
	}

	@Test
	public void unpacedProbesRunOnTimeWithRequestedSizes() {
		// rate 0 (as fast as possible) gives more probes than any per-probe array holds
		NetProbeStats stats = new NetProbeStats("127.0.0.1", server.getLocalPort(), 0, 1, 100, 300);
		stats.run();
		assertEquals(4, stats.status);
		assertTrue(stats.sendCount > 100);
		// Only a lower bound on the sent size, while each reply is padded by the server to exactly
		// the 300 the probe asks for.
		assertTrue(stats.sendPacketSize > 100);
		assertEquals(300, stats.recvPacketSize);
		assertTrue(stats.sustainedPPS > 0);
	}
}
