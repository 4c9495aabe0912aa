package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class RestrictedDNSTest extends Test {

	public RestrictedDNSTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	/**
	 * Checks whether a name under our own custom DNS name resolves; its answer is the backend's TRUE
	 * address, kept in TestState.trueIP for DnsUtils.isTrueName. 4 resolved, 0 not, 1 prohibited.
	 */
	@Override
	public int runImpl() throws IOException {
		// 1 survives only when the lookup throws SecurityException. It is also the only path that
		// sets neither flag nor trueIP.
		int result = 1;
		String domain = "return-true.restricted." + TestState.custDnsName;
		try {
			// trueIP is assigned only when the lookup succeeds.
			TestState.trueIP = InetAddress.getByName(domain);
			Debug.debug(domain + " looked up successfully: " + TestState.trueIP);
			// Set true only here. Other DNS tests return TEST_PROHIBITED unless it is set.
			TestState.canDoRestrictedLookup = true;
			result = 4;
		} catch (UnknownHostException e) {
			Debug.debug(domain + " lookup failed.");
			result = 0;
		} catch (SecurityException e) {
			Debug.debug(domain + " Security check failed.");
		}
		return result;
	}
}
