package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.connectivity.UDPTestArgs;
import edu.berkeley.icsi.netalyzr.tests.connectivity.UDPUtils;

import java.io.IOException;

/**
 * The largest DNS reply the path from the default resolver delivers intact: a binary search over
 * ednspadding-N names (padded by the server to exactly N bytes), asked over UDP with a 4096-byte
 * EDNS size.
 */
public class DNSMTUTest extends Test {

	static final int MIN = 512, MAX = 4000;
	int largest = 0;

	public DNSMTUTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() throws IOException {
		String resolver = TestState.default_dns_resolver;
		if (resolver.length() == 0) {
			ignoreResult = true;
			return TEST_NOT_EXECUTED;
		}
		// Binary search over 512..4000 takes about 12 queries. largest stays 0 only if even 512
		// does not fit.
		int lo = MIN, hi = MAX, step = 0;
		while (lo <= hi) {
			int mid = (lo + hi) / 2;
			// The step counter makes every query name unique, so no answer can come from a
			// resolver's cache of an earlier query.
			if (fits(resolver, "ednspadding-" + mid + ".mtu" + step++ + "." + TestState.custDnsName, mid)) {
				largest = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		Debug.debug("Largest DNS reply received: " + largest);
		return largest > 0 ? TEST_SUCCESS : TEST_ERROR;
	}

	/**
	 * Whether the reply for name arrives over UDP untruncated and exactly size bytes long. Sent
	 * like RawDNSTest's raw probes, since DnsUtils would fetch a truncated reply again over TCP.
	 */
	static boolean fits(String resolver, String name, int size) {
		try {
			DNSMessage q = new DNSMessage(name, 1);
			q.rd = true;
			// Advertising 4096 lets the resolver send up to 4000 bytes over UDP without
			// truncating.
			q.ednsSize = 4096;
			// 1 s per try, 2 tries.
			byte[] reply = UDPUtils.getUDPData(resolver, DnsUtils.DNS_PORT, new UDPTestArgs(1, 2, q.pack()));
			DNSMessage m = reply == null ? null : new DNSMessage(reply);
			// The id check rejects stray replies. A reply of any other length, even a larger one,
			// counts as not fitting.
			return m != null && m.id == q.id && !m.tc && m.datagramSize == size;
		} catch (DNSMessage.DNSError e) {
			Debug.debug("Bad DNS message: " + e);
			return false;
		}
	}

	@Override
	public String getPostResults() {
		return "\ndnsMTU=" + largest + "\n";
	}
}
