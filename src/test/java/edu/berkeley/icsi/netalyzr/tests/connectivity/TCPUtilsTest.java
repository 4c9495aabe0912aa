/*
 * Port tests and TCPUtils against the backend's reachability ports. The @Before method starts a
 * session and resets the TCP setup counters and arrays that checkTCP fills. The tests then check
 * result codes for each client address, thread cleanup after the parallel tests, which slot a
 * setup latency goes to, and connect timing.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TCPUtils and the port tests against the stand-in backend's reachability ports (run in stubs/netns.sh). */
@RunWith(RobolectricTestRunner.class)
public class TCPUtilsTest {

	@Before
	public void session() {
		StubSession.start();
		// 64 slots per array, matching maxTcpSetupCount.
		TestState.tcpSetupLatency = new long[64];
		TestState.tcpFirstSetupLatency = new long[64];
		TestState.tcpSetupCount = 0;
		TestState.tcpFirstSetupCount = 0;
		TestState.maxTcpSetupCount = 64;
		TestState.tcpSetups = "";
		TestState.contactedTcpPorts = new HashSet();
	}

	@Test
	public void portTestIs4WhenServerEchoesOurAddressElse66WithBanner() {
		// The client address the server is expected to echo back.
		TestState.globalClientAddr = "127.0.0.1";
		TcpConnTest ok = new TcpConnTest("checkFTP", "ftpData", 21);
		ok.run();
		assertEquals(4, ok.getTestResultCode());
		// Port 21 reached and our address echoed: code 4, reported under connTestTCPPort21.
		assertEquals("\nconnTestTCPPort21=4\n", ok.getPostResults());

		// a NAT or proxy in between: the server sees another address than ours
		TestState.globalClientAddr = "192.0.2.7";
		TcpConnTest other = new TcpConnTest("checkFTP", "ftpData", 21);
		other.run();
		assertEquals(66, other.getTestResultCode());
		// The server's reply appears URL-encoded under the test's key, here the echoed address
		// followed by a newline.
		assertTrue(other.getPostResults().contains("\nftpData=127.0.0.1%0A\n"));
	}

	@Test
	public void parallelPortTestsEndTheirPoolThreads() throws Exception {
		TestState.globalClientAddr = "127.0.0.1";
		TestState.canDoRawUDP = true;
		// Counts the executor threads that already exist, so only threads left by these two runs
		// make a difference.
		int before = poolThreads();
		TCPConnTestParallel tcp = new TCPConnTestParallel("checkTCPParallel");
		tcp.run();
		assertTrue(tcp.getPostResults().contains("\nconnTestTCPPort9001=4\n"));
		UDPConnTestParallel udp = new UDPConnTestParallel("checkUDPParallel");
		udp.run();
		assertTrue(udp.getPostResults().contains("\nconnTestUDPPort27015=4\n"));
		// Waits up to 50 × 100 ms = 5 s for the pools' threads to end before comparing.
		for (int i = 0; i < 50 && poolThreads() > before; i++)
			Thread.sleep(100);
		assertEquals(before, poolThreads());
	}

	/**
	 * Counts threads whose name starts with "pool-", the prefix Executors' default thread factory
	 * gives.
	 */
	private static int poolThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("pool-"))
				n++;
		return n;
	}

	@Test
	public void setupLatencyGoesToFirstThenRepeatSlots() throws Exception {
		// The first connection to a port records its latency in the first-setup slots, so
		// tcpSetupCount stays 0.
		assertEquals(4, TCPUtils.checkTCP("127.0.0.2", 22, new TCPTestArgs(12, "127.0.0.1")));
		assertEquals(1, TestState.tcpFirstSetupCount);
		assertEquals(0, TestState.tcpSetupCount);
		assertTrue(TestState.contactedTcpPorts.contains(22));

		// A second connection to port 22 goes to a repeat slot, while a first connection to 25
		// goes to first-setup: totals 2 and 1. Each setup appends "/addr:port|ms," to tcpSetups,
		// three times here.
		TCPUtils.checkTCP("127.0.0.2", 22, new TCPTestArgs(12, "127.0.0.1"));
		TCPUtils.checkTCP(InetAddress.getByName("127.0.0.2"), 25, new TCPTestArgs(120), true);
		assertEquals(2, TestState.tcpFirstSetupCount);
		assertEquals(1, TestState.tcpSetupCount);
		assertTrue(TestState.tcpSetups.matches("(/127\\.0\\.0\\.2:2[25]\\|\\d+,){3}"));

		// unrecorded checks (IPv6Test's timing rounds) and failed connects leave the figures alone
		TCPUtils.checkTCP("127.0.0.2", 22, new TCPTestArgs(1200), false);
		TCPTestArgs refused = new TCPTestArgs(12, "127.0.0.1");
		// A refused connect returns 2, leaves recvData null and is not counted.
		assertEquals(2, TCPUtils.checkTCP("127.0.0.5", 21, refused));
		assertNull(refused.recvData);
		assertEquals(2, TestState.tcpFirstSetupCount);
		assertEquals(1, TestState.tcpSetupCount);
	}

	@Test
	public void cellularConnectTimesOpenPortsOnly() throws Exception {
		// An open port gives a connect time of at least 0; a refused connect or a null address
		// gives -1.
		assertTrue(TCPUtils.connectTCP_Cellular(InetAddress.getByName("127.0.0.2"), 21, 1000, "IDLE") >= 0);
		assertEquals(-1, TCPUtils.connectTCP_Cellular(InetAddress.getByName("127.0.0.5"), 21, 1000, "IDLE"));
		assertEquals(-1, TCPUtils.connectTCP_Cellular(null, 21, 1000, "IDLE"));
	}
}
