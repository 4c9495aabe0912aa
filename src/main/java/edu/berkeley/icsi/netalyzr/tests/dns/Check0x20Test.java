/*
 * Checks whether the resolver uses DNS 0x20 case randomization and, if it does not, whether it
 * passes mixed-case queries through, by looking up prepared names under TestState.custDnsName.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

public class Check0x20Test extends Test{
	boolean support0x20, pass0x20;
	public Check0x20Test(String testName) {
		super(testName);
	}
	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		support0x20 = false;
		pass0x20 = false;
	}

	@Override
	public int runImpl() {
		if( !TestState.canDoRestrictedLookup ) return TEST_PROHIBITED;

		// Each property gets a second name only when the first lookup fails. The pass-through
		// names are tried only when neither support name succeeds.
		if (DnsUtils.isTrueName("0x20.0x20test" + TestState.custDnsName)) {
			Debug.debug("Resolver uses 0x20");
			support0x20 = true;
		} else if (DnsUtils.isTrueName("0x20.0x20test-2" + TestState.custDnsName)) {
			Debug.debug("Resolver uses 0x20");
			support0x20 = true;
		} else {
			Debug.debug("Resolver does not use 0x20");

			if (DnsUtils.isTrueName("0x20.0x20PaSSthRough" + TestState.custDnsName)) {
				Debug.debug("Resolver passes 0x20 packets through");
				pass0x20 = true;
			} else if (DnsUtils.isTrueName("0x20.0x20PaSSthRough_2" + TestState.custDnsName)) {
				Debug.debug("Resolver passes 0x20 packets through");
				pass0x20 = true;
			} else {
				Debug.debug("Resolver does not pass through 0x20");		}
		}
		return TEST_SUCCESS;
	}
	@Override
	public String getPostResults() {
		// Support wins over pass-through; when neither flag is set, the policy is reported as
		// strip.
		return support0x20 ? "\nsupport0x20=True\npolicy0x20=support\n" :
			( pass0x20? "\npass0x20=True\npolicy0x20=pass\n" : "\npolicy0x20=strip\n");
	}
}
