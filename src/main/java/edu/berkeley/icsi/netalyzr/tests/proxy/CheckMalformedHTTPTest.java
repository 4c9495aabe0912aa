package edu.berkeley.icsi.netalyzr.tests.proxy;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HttpResponse;

import java.io.IOException;

/**
 * Sends a request with a nonstandard method straight over a raw socket and passes only if the
 * server's own header comes back.
 */
public class CheckMalformedHTTPTest extends Test {
	public CheckMalformedHTTPTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(this.testName);
	}
	
	@Override
	public int runImpl() throws IOException {
		// Without raw HTTP the request cannot be sent as is, so the test returns 0 and its result
		// is ignored.
		if (!TestState.canDoRawHTTP) {
			/* Raw HTTP isn't possible here, so the result is ignored
			 */
			ignoreResult = true;
			return TEST_NOT_EXECUTED;
		}
		
		  /* We send a malformed request intended to unmask a proxy.
		   * If we fail to get the server's response to it, we assume
		   * there is an interfering proxy.
		   */
		
		// we request the issue of a malformed HTTP client request
		String malformedRequest = "ICSI /icsi/id=" + TestState.agentID + " HTTP/1.1\r\n\r\n";
		
		HttpResponse response = new HttpResponse();
		int checkResult;
		
		// A null host or a negative port means no proxy is configured, and either one alone sends
		// the request straight to the server.
		if (TestState.proxyHost == null || TestState.proxyPort < 0) {
			Debug.debug("Routing directly.");
			checkResult = HTTPUtils.checkRawHTTP(TestState.serverName, TestState.serverPort,
					malformedRequest, response);	
		} else {
			Debug.debug("Routing via " + TestState.proxyHost + ":" + TestState.proxyPort);
			checkResult = HTTPUtils.checkRawHTTP(TestState.proxyHost, TestState.proxyPort,
					malformedRequest, response);
		}
		// Any result from checkRawHTTP other than 4 is passed up unchanged.
		if (checkResult != TEST_SUCCESS) {
			/* There was some issue making an HTTP connection.
			 */
			Debug.debug("HTTP connection failed");
			return checkResult;
		} else {
			/* Check for the presence of the ICSI-Client-Addr header
			 * inserted by the server.
			 */
			if (response.getHeader("ICSI-Client-Addr") != null) {
				return TEST_SUCCESS;
			} else {
				Debug.debug("ICSI-Client-Addr header not found");
				// A reply without the server's header is reported as 66, not as a connection
				// failure.
				return 66;
			}
		} 
	}
}
