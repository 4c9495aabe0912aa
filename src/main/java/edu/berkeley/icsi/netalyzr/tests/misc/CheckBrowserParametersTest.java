/*
 * Reports the HTTP request headers recorded in TestState, URL-encoded as US-ASCII, as this test's
 * post results; runImpl does no work of its own.
 */
package edu.berkeley.icsi.netalyzr.tests.misc;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.UnsupportedEncodingException;

/**
 * Collects request parameters that the client would send to the server, if we
 * were loading a web page.
 */
public class CheckBrowserParametersTest extends Test {
	public CheckBrowserParametersTest(String name) {
		super(name);
	}

	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	public int runImpl() {
		return TEST_SUCCESS;
	}

	public String getPostResults() {
		// Output starts with a blank line, then one key=value line per header.
		String res = "\n";
		try {
			// If an encoding error is thrown partway, the lines appended before it are still
			// returned.
			res += "\nuserAgent=" + Utils.safeUrlEncode(TestState.userAgent, "US-ASCII");
			res += "\naccept=" + Utils.safeUrlEncode(TestState.accept, "US-ASCII");
			res += "\nacceptLanguage=" + Utils.safeUrlEncode(TestState.acceptLanguage, "US-ASCII");
			res += "\nacceptEncoding=" + Utils.safeUrlEncode(TestState.acceptEncoding, "US-ASCII");
			res += "\nacceptCharset=" + Utils.safeUrlEncode(TestState.acceptCharset, "US-ASCII");
			res += "\n";
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		return res;
	}

}
