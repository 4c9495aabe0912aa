package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;

/**
 * Resolves popular names through the system resolver and queues them in TestState.nameLookups, so
 * the backend (DnsUtils.requestLookups) resolves them as well and can compare the answers.
 */
public class DNSIntegrityTest extends Test {

	String lookups = "";

	public DNSIntegrityTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		int found = 0;
		StringBuilder s = new StringBuilder();
		for (String name : Names.names) {
			String addr = "";
			try {
				addr = InetAddress.getByName(name).getHostAddress();
				found++;
			} catch (Exception e) {
				// an unresolved name is posted with no address
			}
			// One "name/address" entry per name; an unresolved name appears as "name/".
			s.append(s.length() > 0 ? "," : "").append(name).append('/').append(addr);
			// Locked because other code shares this list. Names are added even when they did not
			// resolve here.
			synchronized (TestState.nameLookups) {
				if (!TestState.nameLookups.contains(name)) TestState.nameLookups.add(name);
			}
		}
		lookups = s.toString();
		// All resolved is success, none is an error, and a mix is TEST_COMPLEX.
		return found == Names.names.length ? TEST_SUCCESS : found == 0 ? TEST_ERROR : TEST_COMPLEX;
	}

	@Override
	public String getPostResults() {
		return "\ndnsIntegrityLookups=" + lookups + "\n";
	}
}
