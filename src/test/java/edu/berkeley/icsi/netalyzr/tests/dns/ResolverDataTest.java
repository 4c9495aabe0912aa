/*
 * Probes one resolver with ResolverData against a local DnsResponder and checks that the label
 * given to the constructor, Nat0, appears in the post-result keys in place of Root.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import static edu.berkeley.icsi.netalyzr.tests.dns.DnsResponder.a;
import static edu.berkeley.icsi.netalyzr.tests.dns.DnsResponder.reply;
import static edu.berkeley.icsi.netalyzr.tests.dns.DnsResponder.txt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queries need port 53: run in a namespace of its own (see DnsResponder). */
@RunWith(RobolectricTestRunner.class)
public class ResolverDataTest {

	@Test
	public void probesTheResolverAndPostsUnderItsLabel() throws Exception {
		// TestState is shared, so rng gets a fresh Random before the probe.
		TestState.rng = new Random();
		// Queries of class 3 (CHAOS) get the TXT record "gw 1"; every other query gets an A record
		// for 127.0.0.3.
		try (DnsResponder r = new DnsResponder(q -> new byte[][] {
				q.question[0].qclass == 3 ? reply(q, txt(q, "gw 1")) : reply(q, a(q, "127.0.0.3")) }, null)) {
			ResolverData d = new ResolverData("127.0.0.1", "Nat0");
			d.collectData();
			assertTrue(d.live);
			String s = d.getPostResults();
			assertTrue(s, s.startsWith("\ndnsNat0Live=True\ndnsNat0NSEC="));
			assertTrue(s, s.contains("\ndnsNat0IP=127.0.0.1\ndnsNat0Hostname=gw+1\ndnsNat0Nxdomain=127.0.0.3\n"));
			assertFalse(s, s.contains("Root"));
		}
	}
}
