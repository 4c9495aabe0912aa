/*
 * Drives DnsUtils against a local DnsResponder, which scripts the UDP and TCP answers and records
 * each query it receives. Each test can then check both what DnsUtils returned and what it sent on
 * the wire. The tests cover id matching on UDP, the retry over TCP after a truncated reply, and
 * comparison with expected records. They also cover the true-address check, which reads the static
 * TestState, and the POST of the collected lookups to a local HTTP server.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import static edu.berkeley.icsi.netalyzr.tests.dns.DnsResponder.a;
import static edu.berkeley.icsi.netalyzr.tests.dns.DnsResponder.reply;
import static edu.berkeley.icsi.netalyzr.tests.dns.DnsResponder.txt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queries need port 53: run in a namespace of its own (see DnsResponder). */
@RunWith(RobolectricTestRunner.class)
public class DnsUtilsTest {

	@Test
	public void udpFetchSkipsRepliesWithAnotherId() throws Exception {
		// A one-element array lets the lambda store the length of the good reply for the
		// datagramSize assert.
		final int[] sent = new int[1];
		try (DnsResponder r = new DnsResponder(q -> {
			byte[] good = reply(q, a(q, "127.0.0.3"));
			sent[0] = good.length;
			// The good reply is built before the id changes, so it keeps the query's id. Flipping
			// the low bit makes the first reply answer some other query, and that reply is sent
			// first, so the fetch must skip it and keep reading.
			q.id ^= 1;
			return new byte[][] { reply(q, a(q, "127.0.0.9")), good };
		}, null)) {
			// Type 1 is an A query; true asks for recursion and 1000 is the EDNS size, both
			// checked on the recorded query below.
			DNSMessage m = DnsUtils.checkDNSFetch("127.0.0.1", "www.example.com", 1, true, 1000);
			assertEquals("127.0.0.3", ((DNSMessage.DNSRdataIP) m.answer[0].rdata).rdata.getHostAddress());
			// The size matches the good reply, so datagramSize comes from the accepted datagram,
			// not the skipped one.
			assertEquals(sent[0], m.datagramSize);
			DNSMessage q = r.udpQueries.get(0);
			assertTrue(q.rd);
			assertEquals(1000, q.ednsSize);
			assertEquals("www.example.com", q.question[0].qname);
		}
	}

	@Test
	public void truncatedReplyIsAskedAgainOverTcp() throws Exception {
		try (DnsResponder r = new DnsResponder(q -> {
			// The UDP handler turns the query into a reply with TC set, rcode 2 and no answers;
			// the TCP handler answers normally.
			q.tc = true;
			q.rcode = 2;
			return new byte[][] { reply(q) };
		}, q -> reply(q, a(q, "127.0.0.3")))) {
			DNSMessage m = DnsUtils.checkDNSFetch("127.0.0.1", "truncate.example", 1, false, 0);
			// rcode 0 and one answer show that the result is the TCP reply, not the truncated UDP
			// one.
			assertEquals(0, m.rcode);
			assertEquals(1, m.answer.length);
			// The TCP query reuses the UDP query's id, and with recursion off in the call, rd
			// stays clear over TCP as well.
			assertEquals(r.udpQueries.get(0).id, r.tcpQueries.get(0).id);
			assertFalse(r.tcpQueries.get(0).rd);
		}
	}

	@Test
	public void truncatedReplyWithoutTcpGivesNull() throws Exception {
		// With no TCP handler, the truncated reply cannot be completed.
		try (DnsResponder r = new DnsResponder(q -> {
			q.tc = true;
			return new byte[][] { reply(q) };
		}, null)) {
			assertNull(DnsUtils.checkDNSFetch("127.0.0.1", "truncate.example", 1, false, 0));
			// Exactly one UDP query: the truncation is not retried over UDP.
			assertEquals(1, r.udpQueries.size());
		}
	}

	@Test
	public void recordChecksCompareWithTheExpectedValues() throws Exception {
		try (DnsResponder r = new DnsResponder(q -> {
			String n = q.question[0].qname;
			// The prefix of the name picks the reply: two TXT records in the opposite order from
			// expected, a single TXT record, or an AAAA record for ::1.
			return new byte[][] { n.startsWith("two") ? reply(q, txt(q, "of two TXT records"), txt(q, "this is a test"))
				: n.startsWith("one") ? reply(q, txt(q, "this is a test")) : reply(q, a(q, "::1")) };
		}, null)) {
			String[] expected = { "this is a test", "of two TXT records" };
			// This passes with the records in reverse order, so the match does not depend on their
			// order.
			assertTrue(DnsUtils.checkDNSFetch("127.0.0.1", "two.example", 1169, true, expected));
			// Only one of the two expected strings comes back, which is not a match.
			assertFalse(DnsUtils.checkDNSFetch("127.0.0.1", "one.example", 16, true, expected));
			assertTrue(DnsUtils.checkDNSFetch("127.0.0.1", "v6.example", 28, true, InetAddress.getByName("::1")));
			assertFalse(DnsUtils.checkDNSFetch("127.0.0.1", "v6.example", 28, true, InetAddress.getByName("::2")));
			// no server set: no query at all, rather than one to the loopback address
			assertNull(DnsUtils.checkDNSFetch("", "v6.example", 28, true, 0));
			// Four queries for five calls: the empty-server call sent none.
			assertEquals(4, r.udpQueries.size());
		}
	}

	@Test
	public void isTrueNameComparesWithTheTrueAddress() throws Exception {
		// With trueIP null, the first two asserts show isTrueName comparing against custDnsAddr;
		// once trueIP is set, that address matches.
		TestState.trueIP = null;
		TestState.custDnsAddr = "127.0.0.3";
		assertTrue(DnsUtils.isTrueName("127.0.0.3"));
		assertFalse(DnsUtils.isTrueName("127.0.0.4"));
		TestState.trueIP = InetAddress.getByName("127.0.0.4");
		assertTrue(DnsUtils.isTrueName("127.0.0.4"));
		TestState.trueIP = null;
		TestState.custDnsAddr = null;
		// With both fields null, no address matches.
		assertFalse(DnsUtils.isTrueName("127.0.0.1"));
	}

	@Test
	public void requestLookupsPostsTheCollectedNamesAndAddresses() throws Exception {
		// Port 0 takes a free port, which is read back into serverPort below.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String[] got = new String[2];
		// The handler records the method, the URI and the body, then answers 200 with no body
		// (length -1).
		http.createContext("/", ex -> {
			got[0] = ex.getRequestMethod() + " " + ex.getRequestURI();
			got[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		http.start();
		try {
			TestState.serverName = "127.0.0.1";
			TestState.serverPort = http.getAddress().getPort();
			TestState.agentID = "a1";
			// These lists are static and shared, so the finally block clears them for later tests.
			TestState.nameLookups.add("www.example.com");
			TestState.addrLookups.add("192.0.2.7");
			DnsUtils.requestLookups();
		} finally {
			http.stop(0);
			TestState.nameLookups.clear();
			TestState.addrLookups.clear();
		}
		// One name= line and one addr= line, each ending in a newline, and the agent id in the
		// path.
		assertEquals("POST /lookups/id=a1", got[0]);
		assertEquals("name=www.example.com\naddr=192.0.2.7\n", got[1]);
	}
}
