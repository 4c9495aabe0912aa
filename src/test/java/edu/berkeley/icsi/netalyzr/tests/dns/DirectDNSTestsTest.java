package edu.berkeley.icsi.netalyzr.tests.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.Random;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendConfig;

/**
 * The DNS tests the first commit already held, run through DnsUtils and DNSMessage against the
 * stand-in DNS server (inside stubs/netns.sh): each reports what the server did.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectDNSTestsTest {

	/**
	 * Every test here must end with result 4; the test name is the failure message.
	 */
	private static String run(Test t) {
		t.init();
		t.run();
		assertEquals(t.testName, 4, t.getTestResultCode());
		return t.getPostResults();
	}

	@org.junit.Test
	public void resolverPathAndDirectQueriesReportTheServersBehaviour() {
		StubSession.start();
		// StubSession.start() sets neither rng nor ipv6Server.
		TestState.rng = new Random();
		TestState.canDoRawUDP = true;
		TestState.ipv6Server = BackendConfig.V6_ADDR;
		run(new RestrictedDNSTest("checkRestrictedDNS"));
		// The later tests run after this one has set canDoRestrictedLookup.
		assertTrue(TestState.canDoRestrictedLookup);

		// Every chain ends at the TRUE address; glibc sends names in the case it was given.
		assertEquals("\ncnameAcceptingPolicyDesc=external\ncnameAcceptingPolicyList=ns,exact,internal,external\n",
				run(new CNAMETest("checkCname")));
		assertEquals("\npass0x20=True\npolicy0x20=pass\n", run(new Check0x20Test("check0x20")));

		// EDNS sizes, truncation then TCP, TXT-format types, AAAA, and no NXDOMAIN wildcarding.
		String raw = run(new RawDNSTest("checkRawDNS"));
		for (String line : new String[] { "dnsLargePackets=True", "dnsMediumPackets=True", "dnsSmallPackets=True",
				"dnsDirectTruncation=True", "dnsDirectText=True", "dnsDirectIcsi=True", "dnsDirectIcsi2=True",
				"dnsDirectIpv6=True", "dnsDirectNxdomain=\n" }) {
			assertTrue(line + " in " + raw, raw.contains(line));
		}
		String tcp = run(new RawTCPDNSTest("checkRawDNSTCP"));
		// Over TCP the server must answer with a reply.
		assertTrue(tcp, tcp.contains("dnsRawTCPStatus=reply"));
	}
}
