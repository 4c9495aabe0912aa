/*
 * Fetches three not-found pages from the test server over raw HTTP, each with its own mode in the
 * path, and uploads each raw response under key <mode>_404. It runs only when
 * TestState.canDoRawHTTP was set by CaseSensitiveTest.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HttpResponse;

public class Check404RewritingTest extends Test {

	public Check404RewritingTest(String testName) {
		super(testName);
	}

	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	/**
	 * Example path for mode "apache": /notfound/mode-apache/<agentID>.html. Accept-Encoding is
	 * sent empty and the connection is closed after the reply. The raw bytes are uploaded whenever
	 * any were received, even when the fetch reported an error. All exceptions are caught and
	 * logged, so one failed mode does not stop the others.
	 */
	public void fetchPage(String mode) {
		try {
			String path = "";
			path = "/notfound/mode-" + mode + "/" + TestState.agentID + ".html";

			Debug.debug("Fetching " + mode + " 404 message via " + path);
			HttpResponse response = new HttpResponse();
			String request = "GET " + path + " HTTP/1.1\r\n" +
					"Host: " + HTTPUtils.getHTTPServerName() + "\r\n" +
					"User-Agent: " + TestState.userAgent + "\r\n" +
					"Accept: " + TestState.accept + "\r\n" +
					"Accept-Language: " + TestState.acceptLanguage + "\r\n" +
					"Accept-Encoding: " + "\r\n" +
					"Accept-Charset: " + TestState.acceptCharset + "\r\n" +
					"Connection: close" + "\r\n\r\n";

			int result = HTTPUtils.checkRawHTTP(TestState.serverName,
			                                    TestState.serverPort,
			                                    request, response);

			byte[] raw = response.getRawContent();
			int raw_len = (raw != null) ? raw.length : 0;
			if (result == TEST_SUCCESS) {
				Debug.debug("Fetch succeeded: " + raw_len + " bytes retrieved.");
			} else if (result == 66) {
				Debug.debug("Fetch failed with HTTP format violation: " + raw_len + " bytes retrieved.");
			} else {
				Debug.debug("Fetch failed with unknown error: " + raw_len + " bytes retrieved.");
			}

			if (raw != null) {
				HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() +
				                 "/upload/id="  + TestState.agentID +
				                 "/key=" + mode + "_404",
				                 new String(raw));
				Debug.debug("Successfully posted 404 content");
			}
			Debug.debug("");
		} catch (Exception e) {
			Debug.debug("Failed to fetch URL: exception " + e);
		}
	}

	/**
	 * Returns TEST_SUCCESS once it runs, because fetchPage handles every failure itself.
	 */
	public int runImpl() {

		// Without raw HTTP the test is skipped and its result ignored.
		if (!TestState.canDoRawHTTP) {
			ignoreResult = true;
			return TEST_NOT_EXECUTED;
		}

		// The fetches run one after another, each on its own closed connection.
		fetchPage("plain");
		fetchPage("apache");
		fetchPage("custom");

		return TEST_SUCCESS;
	}


}
