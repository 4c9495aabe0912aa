package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

/**
 * Whether the resolver accepts an NS delegation (with its A glue) from the authority section of
 * an unrelated reply: glue-ns.<tag> delegates sub.<tag>, whose names the server itself answers
 * with the FALSE address, so TRUE for a name under sub.<tag> means the delegation was kept.
 */
public class GlueNSTest extends Test {

	public GlueNSTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		if (!TestState.canDoRestrictedLookup) return TEST_PROHIBITED;
		String rest = ".gluens1." + TestState.custDnsName;
		// glue-ns must resolve to TRUE first. Otherwise a FALSE probe could not be told apart from
		// lookups that fail anyway.
		if (!DnsUtils.isTrueName("glue-ns" + rest)) return TEST_ERROR;
		// Kept in TestState rather than in a field. getPostResults reads it back from there.
		TestState.acceptNSGlue = DnsUtils.isTrueName("probe.sub" + rest);
		Debug.debug("Resolver accepts NS glue: " + TestState.acceptNSGlue);
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		return "\nglueNSAccepted=" + (TestState.acceptNSGlue ? "True" : "False") + "\n";
	}
}
