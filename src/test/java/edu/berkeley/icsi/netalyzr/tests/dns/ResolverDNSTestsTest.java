/*
 * Runs the dns package's resolver checks against the stubs.backend DNS server, which the system
 * resolver reaches at 127.0.0.1. session() resets the static TestState before each test. run()
 * initialises and runs a check, asserts its result code and returns the check so its post results
 * and the TestState fields it set can be asserted. Some checks read fields that earlier checks
 * set, such as canDoRestrictedLookup, ipv6DNSOK or default_dns_resolver. Because of this, the
 * order of runs inside a test matters.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;
import java.util.Random;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.backend.BackendConfig;
import stubs.backend.DnsServer;

/**
 * The resolver tests of tests.dns against the stand-in DNS server, whose resolv.conf nameserver is
 * 127.0.0.1 (run inside stubs/netns.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class ResolverDNSTestsTest {

	/**
	 * TestState is static, so each field the checks read or set is reset here, not carried over
	 * from a previous test.
	 */
	@Before
	public void session() {
		StubSession.start();
		// The custom names and addresses come from BackendConfig so that they match what the
		// backend's DNS serves.
		TestState.custDnsAltName = "u1." + BackendConfig.CUST_DNS_ALT_DOMAIN;
		TestState.custDnsAddr = BackendConfig.TRUE_ADDR;
		TestState.ipv6Server = BackendConfig.V6_ADDR;
		TestState.rng = new Random();
		TestState.trueIP = null;
		TestState.canDoRestrictedLookup = false;
		TestState.default_dns_resolver = "";
		TestState.ipv6DNSOK = false;
		TestState.acceptNSGlue = false;
		TestState.dnsNxAddr = "";
		TestState.nameLookups.clear();
	}

	/**
	 * The failure message carries the test name and post results, so a wrong code shows what the
	 * check saw.
	 */
	static <T extends Test> T run(T t, int expected) {
		t.init();
		t.run();
		assertEquals(t.testName + ": " + t.getPostResults(), expected, t.testResult);
		return t;
	}

	@org.junit.Test
	public void resolverComesFromNetDnsElseResolvConf() {
		// Without net.dns properties, the resolver comes from resolv.conf, giving 127.0.0.1.
		DNSResolversAndroidTest t = run(new DNSResolversAndroidTest("checkDNSResolvers"), 4);
		assertEquals("127.0.0.1", TestState.default_dns_resolver);
		assertEquals("\nan_dnsResolvers=127.0.0.1\n", t.getPostResults());

		// Overriding net.dns1 and net.dns2 makes both show in the list, and the first becomes
		// default_dns_resolver.
		ShadowSystemProperties.override("net.dns1", "192.0.2.53");
		ShadowSystemProperties.override("net.dns2", "192.0.2.54");
		t = run(new DNSResolversAndroidTest("checkDNSResolvers"), 4);
		assertEquals("192.0.2.53", TestState.default_dns_resolver);
		assertEquals("\nan_dnsResolvers=192.0.2.53,192.0.2.54\n", t.getPostResults());
	}

	@org.junit.Test
	public void restrictedLookupGivesTrueIPOrFails() throws Exception {
		// The restricted lookup of custDnsAltName or custDnsName yields BackendConfig.TRUE_ADDR as
		// trueIP.
		run(new RestrictedDNSTest("checkRestrictedDNS"), 4);
		assertTrue(TestState.canDoRestrictedLookup);
		assertEquals(InetAddress.getByName(BackendConfig.TRUE_ADDR), TestState.trueIP);

		TestState.canDoRestrictedLookup = false;
		// A name under .invalid cannot resolve, so the check gives 0 and leaves the flag false.
		TestState.custDnsName = "u1.node1.nowhere.invalid";
		run(new RestrictedDNSTest("checkRestrictedDNS"), 0);
		assertFalse(TestState.canDoRestrictedLookup);
	}

	/** The checks that go through the system resolver, in the program's order. */
	@org.junit.Test
	public void systemResolverChecks() {
		// This sets canDoRestrictedLookup; guardsSkipWithoutLookupsOrResolver shows that the glue,
		// EDNS and TCP checks give 1 without it.
		run(new RestrictedDNSTest("checkRestrictedDNS"), 4);
		run(new DNSIPv6SupportTest("checkIPv6DNS"), 4);
		// checkIPv6DNS sets ipv6DNSOK, which session() cleared.
		assertTrue(TestState.ipv6DNSOK);

		// The stand-in is no caching resolver, so no glue is kept.
		Test t = run(new GlueRecordDNSTest("checkGlue"), 4);
		assertEquals("\nglueAcceptingPolicyDesc=none\nglueAcceptingPolicyList=\n", t.getPostResults());
		t = run(new GlueNSTest("checkGlueNs"), 4);
		assertFalse(TestState.acceptNSGlue);
		assertEquals("\nglueNSAccepted=False\n", t.getPostResults());

		// Replies above 512 bytes come truncated over UDP; the resolver gets them over TCP.
		t = run(new EDNSTest("checkEDNS"), 4);
		assertEquals("\ndnsResolverSmallPackets=True\ndnsResolverMediumPackets=True\ndnsResolverLargePackets=True\n",
				t.getPostResults());
		// The TCP check's only post field is dnsResolverTCP, which must be True here.
		assertEquals("\ndnsResolverTCP=True\n", run(new DNSTCPSupportTest("checkDNSTCP"), 4).getPostResults());

		String post = run(new DNSServerTest("checkDNSServer"), 4).getPostResults();
		assertTrue(post, post.startsWith("\ndnsServerAddr=127.0.0.1\ndnsServerLive=True"));
		assertTrue(post, post.contains("\ndnsServerHostname=stub-dns"));
		// resolv.conf's nameserver is reached over IPv4, so no IPv6 address shows.
		assertEquals("\ndnsV6ServerAddr=\n", run(new DNSv6ServerTest("checkDNSV6Server"), 2).getPostResults());

		post = run(new DNSIntegrityTest("checkDNSIntegrity"), 4).getPostResults();
		// Each lookup is posted as name/address, and the backend answers these names with
		// 127.0.0.2.
		assertTrue(post, post.startsWith("\ndnsIntegrityLookups=www.google.com/127.0.0.2,fbstatic-a.akamaihd.net/127.0.0.2,"));
		// The integrity check adds every name in Names.names to nameLookups, which session()
		// emptied.
		assertEquals(Names.names.length, TestState.nameLookups.size());
	}

	@org.junit.Test
	public void wildcardedNxdomainIsRecorded() throws Exception {
		// Without a wildcard, the field stays empty and dnsNxAddr keeps the "" from session().
		assertEquals("\ndnsNxWildcard=\n", run(new DNSWildcardTest("checkDNSWildcard"), 4).getPostResults());
		assertEquals("", TestState.dnsNxAddr);

		// nxWildcard is static on DnsServer, so the finally block resets it to null for the other
		// tests.
		DnsServer.nxWildcard = BackendConfig.FALSE_ADDR;
		try {
			DNSWildcardTest t = run(new DNSWildcardTest("checkDNSWildcard"), 4);
			assertEquals(BackendConfig.FALSE_ADDR, TestState.dnsNxAddr);
			assertEquals("\ndnsNxWildcard=127.0.0.4\n", t.getPostResults());
			// The page served there (the backend's web server) went up as nxpage.
			assertTrue(StubSession.uploads().has("nxpage"));
		} finally {
			DnsServer.nxWildcard = null;
		}
	}

	/** The checks that ask the default resolver directly. */
	@org.junit.Test
	public void defaultResolverChecks() {
		// The direct checks query default_dns_resolver, and the last test shows they are skipped
		// while it is empty.
		TestState.default_dns_resolver = "127.0.0.1";
		// With no UDP limit on the server, the MTU check reaches 4000.
		assertEquals("\ndnsMTU=4000\n", run(new DNSMTUTest("checkDNSMTU"), 4).getPostResults());
		assertEquals("\ndnsANYRcode=0\ndnsANYTypes=1,16\n", run(new DNSAnyTest("checkDNSANY"), 4).getPostResults());
		assertEquals("\ndnsAAAA=True\ndnsAAAAv4Only=True\n", run(new DNSAAAATest("checkDNSAAAA"), 4).getPostResults());
		assertEquals("\ndnsTTLZero=0\ndnsTTLWeek=604800\n", run(new DNSTTLTest("checkDNSTTL"), 4).getPostResults());

		DNSRandTest rand = run(new DNSRandTest("checkDNSRand"), 4);
		// One id per query, COUNT in all; the port pattern demands exactly ten comma-separated
		// numbers.
		assertEquals(DNSRandTest.COUNT, rand.ids.split(",").length);
		assertTrue(rand.ports, rand.ports.matches("\\d+(,\\d+){9}"));

		String post = run(new DNSPerformanceTest("checkDNSPerformance"), 4).getPostResults();
		// The timing values may hold only digits, dots and slashes.
		assertTrue(post, post.matches("\ndnsCachedLookupUs=[0-9./]+\ndnsUncachedLookupUs=[0-9./]+\n"));

		// 8.8.8.8 and the system resolver reach the server from different addresses.
		assertEquals("\ndnsExternalProxy=False\ndnsExternalGoogle=8.8.8.8\ndnsExternalOpenDNS=208.67.222.222\n",
				run(new DNSProxyTest("checkExternalDNSProxy"), 4).getPostResults());

		post = run(new DNSRootsTest("checkDNSRoots"), 4).getPostResults();
		assertTrue(post, post.startsWith("\ndnsRootALive=True\ndnsRootANSEC="));
		assertTrue(post, post.contains("\ndnsRootMIP=202.12.27.33\ndnsRootMHostname=stub-dns\ndnsRootMNxdomain=\n"));
	}

	@org.junit.Test
	public void dnsMtuStopsWhereUdpRepliesGetTruncated() {
		TestState.default_dns_resolver = "127.0.0.1";
		// With udpLimit at 1232, the server sets TC on larger UDP replies, so the check stops at
		// 1232.
		DnsServer.udpLimit = 1232;
		try {
			// Larger replies come with TC set and do not count, though DnsUtils would get them over TCP.
			assertEquals("\ndnsMTU=1232\n", run(new DNSMTUTest("checkDNSMTU"), 4).getPostResults());
		} finally {
			// 0 restores the server's default, so the later tests see no limit.
			DnsServer.udpLimit = 0;
		}
	}

	@org.junit.Test
	public void unansweredQueriesFail() {
		// Nothing answers at this documentation address, so each check gives 2 with empty or -1
		// fields.
		TestState.default_dns_resolver = "192.0.2.1";
		assertEquals("\ndnsANYRcode=\ndnsANYTypes=\n", run(new DNSAnyTest("checkDNSANY"), 2).getPostResults());
		assertEquals("\ndnsTTLZero=-1\ndnsTTLWeek=-1\n", run(new DNSTTLTest("checkDNSTTL"), 2).getPostResults());
		assertEquals("\ndnsRandIDs=\ndnsRandPorts=\n", run(new DNSRandTest("checkDNSRand"), 2).getPostResults());
	}

	@org.junit.Test
	public void guardsSkipWithoutLookupsOrResolver() {
		// Since session() leaves canDoRestrictedLookup false, each of these gives 1.
		Test[] restricted = { new GlueRecordDNSTest("checkGlue"), new GlueNSTest("checkGlueNs"), new EDNSTest("checkEDNS"),
			new DNSTCPSupportTest("checkDNSTCP") };
		for (Test t : restricted) run(t, 1);
		// Since default_dns_resolver is empty, each of these gives 0 and sets ignoreResult.
		Test[] direct = { new DNSMTUTest("checkDNSMTU"), new DNSAnyTest("checkDNSANY"), new DNSAAAATest("checkDNSAAAA"),
			new DNSTTLTest("checkDNSTTL"), new DNSPerformanceTest("checkDNSPerformance"), new DNSRandTest("checkDNSRand") };
		for (Test t : direct) assertTrue(t.testName, run(t, 0).ignoreResult);
	}
}
