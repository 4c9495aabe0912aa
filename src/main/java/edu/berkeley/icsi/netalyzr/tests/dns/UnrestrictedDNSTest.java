/*
 * Tries to resolve a name under TestState.custDnsAltName through the system resolver and reports
 * whether the lookup succeeded, setting a shared flag on success.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UnrestrictedDNSTest extends Test {

	public UnrestrictedDNSTest(String testName) {
		super(testName);	
	}
	
	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}
	
	/**
	 * Checks whether an arbitrary name under the custom DNS domain can be resolved.
	 */
	@Override
	public int runImpl() throws IOException {
		// Result codes: 4 after a successful lookup and 0 when the name does not resolve; 1
		// remains only when a SecurityException blocks the lookup.
		int result = 1;
		String domain = "return-false.abcd" + TestState.custDnsAltName;
		try {
		    InetAddress.getByName (domain);
		    Debug.debug(domain + " looked up successfully.");
		    TestState.canDoUnrestrictedLookup = true;
		    result = 4;
		} catch (UnknownHostException e) {
			Debug.debug(domain + " lookup failed.");
			result = 0;
		}
		catch (SecurityException e) {
			Debug.debug(domain + " Security check failed.");
		}
		return result;
	}
		
	
}
