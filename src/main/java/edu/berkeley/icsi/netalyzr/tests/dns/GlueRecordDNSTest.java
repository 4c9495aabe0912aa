package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

/**
 * Glue policy of the resolver: the reply for glue.<tag> carries additional A records for a name
 * in the same zone and one in the other domain. Asked directly, the server answers those names with
 * the FALSE address, so a later TRUE answer means the resolver kept the additional record.
 */
public class GlueRecordDNSTest extends Test {

	String glueAccepting = "", glueList = "";

	public GlueRecordDNSTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		if (!TestState.canDoRestrictedLookup) return TEST_PROHIBITED;
		String rest = ".glue1." + TestState.custDnsName;
		if (!DnsUtils.isTrueName("glue" + rest)) return TEST_ERROR;
		// "none" is set only once glue itself resolved. On error or prohibition both values stay
		// "".
		glueAccepting = "none";
		if (DnsUtils.isTrueName("probe-internal" + rest)) {
			Debug.debug("Resolver accepts glue for the same zone");
			// The first accepted policy starts both the description and the list.
			glueAccepting = glueList = "internal";
		}
		// This probe is under custDnsAltName, so its record is from a different domain than the
		// glue reply.
		if (DnsUtils.isTrueName("probe-external.glue1." + TestState.custDnsAltName)) {
			Debug.debug("Resolver accepts glue for another domain");
			// "external" overwrites "internal" in the description, while the list keeps both, e.g.
			// "internal,external".
			glueAccepting = "external";
			glueList += (glueList.length() != 0 ? "," : "") + "external";
		}
		Debug.debug("Glue policy is: " + glueAccepting);
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		return "\nglueAcceptingPolicyDesc=" + glueAccepting + "\nglueAcceptingPolicyList=" + glueList + "\n";
	}
}
