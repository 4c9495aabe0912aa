/*
 * Probes how the resolver treats CNAME records by looking up purpose-built names under
 * TestState.custDnsName and noting which ones DnsUtils.isTrueName accepts. cnameAccepting keeps
 * the last accepted case, and cnameList collects every accepted case in order; getPostResults
 * reports both.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

public class CNAMETest extends Test{

	String cnameAccepting = "", cnameList = "";

	public CNAMETest(String testName) {
		super(testName);
	}
	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		if( !TestState.canDoRestrictedLookup ) return TEST_PROHIBITED;

		cnameAccepting = "none";
		// Later probes overwrite cnameAccepting, so the checks run in the order ns, exact,
		// internal, external. If only exact and internal pass, the description is internal and the
		// list reads "exact,internal".
		try {
			if (DnsUtils.isTrueName("cname-ns.cname4" + TestState.custDnsName)) {
				Debug.debug("Will chase a CNAME involving an NS entry");
				cnameAccepting = "ns";
				cnameList = "ns";
			}
			if (DnsUtils.isTrueName("cname.cname1" + TestState.custDnsName)) {
				Debug.debug("Will accept a direct cname entry");
				cnameAccepting = "exact";
				if (cnameList.length() != 0) cnameList += ",";
				cnameList += "exact";		
			}
	
			if (DnsUtils.isTrueName("cname-internal.cname2" + TestState.custDnsName)) {
				Debug.debug("Will chase an internal CNAME entry");
				cnameAccepting = "internal";
				if (cnameList.length() != 0) cnameList += ",";
				cnameList += "internal";		
			}
	
	
			if (DnsUtils.isTrueName("cname-external.cname3" + TestState.custDnsName)) {
				cnameAccepting = "external";
				Debug.debug("Will chase an external CNAME on the first try");
				if (cnameList.length() != 0) cnameList += ",";
				cnameList += "external";		
			} else if (DnsUtils.isTrueName("cname-external.cname3-b" + TestState.custDnsName)) {
				cnameAccepting = "external2"; 
				Debug.debug("Will chase an external CNAME on the second try");
				if (cnameList.length() != 0) cnameList += ",";
				cnameList += "external2";		
			}
		} catch (ThreadDeath te){

		}
		// A ThreadDeath during the probes is swallowed, so the test reports whatever was recorded
		// before it and still returns TEST_SUCCESS.
		Debug.debug("Cname policy is: " + cnameAccepting);
		return TEST_SUCCESS;
	}
	@Override
	public String getPostResults() {
		return "\ncnameAcceptingPolicyDesc=" + cnameAccepting + "\ncnameAcceptingPolicyList=" + cnameList + "\n";
	}
}
