/*
 * Stands up a fake UPnP gateway on loopback and checks that the UPnP check and the gateway page
 * fetch work against it. An HttpServer on a free port serves a device description, an SCPD
 * document and one SOAP reply, and a thread answers SSDP M-SEARCH datagrams on lo with a LOCATION
 * that points at that server. The first test runs discovery, drives two SOAP calls through the
 * found gateway and checks its zipped record. It then fetches the gateway's page, which relies on
 * the state that discovery left in TestState. The second test sets TestState.traceroute_output
 * directly to check the traceroute fallback.
 */
package edu.berkeley.icsi.netalyzr.tests.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CheckUpnpTest, UpnpIGD and AccessGWoverHTTPTest in the stubs/netns.sh namespace, where no IGD
 * exists: the test answers SSDP on lo (this needs a route 224.0.0.0/4 dev lo) and serves the
 * description and one SOAP action itself. The gateway's web page is the backend's on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayDiscoveryTest {

	@Before
	public void session() {
		StubSession.start();
	}

	@Test
	public void igdIsFoundDescribedCalledAndItsPageFetched() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the LOCATION
		// header.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				// Any path other than the two documents is treated as a control call.
				// String.valueOf turns a missing SOAPAction header into "null", so endsWith is
				// false instead of throwing.
				String path = x.getRequestURI().getPath(), body;
				if (path.equals("/desc.xml"))
					body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
							+ "<deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><serviceList><service>"
							+ "<serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
							+ "<SCPDURL>/wcic.xml</SCPDURL><controlURL>/ctl</controlURL></service></serviceList>"
							+ "</device></root>";
				else if (path.equals("/wcic.xml"))
					body = "<scpd/>";
				else if (String.valueOf(x.getRequestHeaders().getFirst("SOAPAction")).endsWith("#GetTotalBytesSent\""))
					body = "<s:Envelope><s:Body><u:GetTotalBytesSentResponse><NewTotalBytesSent>12345"
							+ "</NewTotalBytesSent></u:GetTotalBytesSentResponse></s:Body></s:Envelope>";
				else
					body = null;
				// A length of 0 makes HttpServer send the body chunked. Unmatched calls get 500
				// with the body "fault".
				x.sendResponseHeaders(body == null ? 500 : 200, 0);
				x.getResponseBody().write(body == null ? "fault".getBytes() : body.getBytes());
				x.close();
			}
		});
		http.start();
		// The ST value comes from CheckUpnpTest.IGD_TYPE. The SERVER value reappears URL-encoded
		// in the posted results as "Stub%2F1+UPnP%2F1.0".
		final String answer = "HTTP/1.1 200 OK\r\nST: " + CheckUpnpTest.IGD_TYPE + "\r\nSERVER: Stub/1 UPnP/1.0\r\n"
				+ "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/desc.xml\r\n\r\n";
		final MulticastSocket ssdp = new MulticastSocket(CheckUpnpTest.SSDP_PORT);
		ssdp.joinGroup(new InetSocketAddress(CheckUpnpTest.SSDP_ADDR, 0), NetworkInterface.getByName("lo"));
		new Thread() {
			public void run() {
				byte[] buf = new byte[2048];
				try {
					DatagramSocket out = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						// receive blocks, so the loop only ends when ssdp.close() in the finally
						// block makes it throw.
						ssdp.receive(p);
						if (new String(buf, 0, p.getLength()).startsWith("M-SEARCH"))
							out.send(new DatagramPacket(answer.getBytes(), answer.length(), p.getSocketAddress()));
					}
				} catch (Exception e) {
					// closed
				}
			}
		}.start();
		try {
			CheckUpnpTest t = new CheckUpnpTest("checkUPnP");
			t.run();
			assertEquals(4, t.getTestResultCode());
			// both M-SEARCHes were answered: one gateway
			assertEquals(1, TestState.upnpIGDs.size());
			assertEquals(Arrays.asList("127.0.0.1"), TestState.foundNatAddrs);
			assertEquals("\nupnpIGDs=1\nupnpIGD0Addr=127.0.0.1\nupnpIGD0Descr=True\nupnpIGD0Server=Stub%2F1+UPnP%2F1.0\n",
					t.getPostResults());

			UpnpIGD igd = (UpnpIGD) TestState.upnpIGDs.values().iterator().next();
			assertTrue(igd.descr.call("pre", "*", "WANCommonInterfaceConfig", "GetTotalBytesSent").contains(">12345<"));
			// This call matches no handler branch and gets the 500 fault. Its return is not
			// checked; it only has to appear in the zip.
			igd.descr.call("pre", "*", "WANCommonInterfaceConfig", "GetTotalPacketsSent");
			List<String> names = new ArrayList<String>();
			// The expected entries are the two fetched documents, then the calls numbered 2 and 3
			// in the order they were made.
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(igd.descr.produceZip()));
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				names.add(e.getName());
			assertEquals(Arrays.asList("description.xml", "scpd0.xml", "call2_pre_WANCommonInterfaceConfig_GetTotalBytesSent.xml",
					"call3_pre_WANCommonInterfaceConfig_GetTotalPacketsSent.xml"), names);

			// the gateway's web page (here the backend's on 127.0.0.1:80) is uploaded
			AccessGWoverHTTPTest gw = new AccessGWoverHTTPTest("gwFetch");
			gw.run();
			assertEquals(4, gw.getTestResultCode());
			assertTrue(gw.getPostResults().startsWith("\ngwAddr=127.0.0.1\ngwHTTPCode=200\n"));
			assertTrue(StubSession.uploads().getInt("gw_http") > 0);
		} finally {
			// These run even when an assertion fails, so the SSDP port, the group membership and
			// the HTTP port are freed. Closing ssdp also ends the responder thread.
			ssdp.close();
			http.stop(0);
		}
	}

	@Test
	public void gatewayComesFromTracerouteWithoutUpnp() {
		TestState.traceroute_output = "traceroute to x (127.0.0.2), 20 hops max\n 1  127.0.0.9 (127.0.0.9)  0.1 ms\n";
		assertEquals("127.0.0.9", AccessGWoverHTTPTest.findGateway());
		TestState.traceroute_output = "";
		AccessGWoverHTTPTest gw = new AccessGWoverHTTPTest("gwFetch");
		gw.run();
		assertEquals(1, gw.getTestResultCode());
		assertTrue(gw.ignoreResult);
	}
}
