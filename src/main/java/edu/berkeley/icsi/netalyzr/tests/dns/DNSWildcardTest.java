/*
 * The random name should not exist, so a failed lookup is the expected result and ends the test at
 * once. When the name does resolve, the address is recorded both here and in shared state. A raw
 * HTTP GET is then sent to that address, and any page body it returns is posted to the backend.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HttpResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * NXDOMAIN wildcarding by the system resolver: a name that cannot exist must not resolve. If it
 * does, its address goes to TestState.dnsNxAddr and the page served there is uploaded.
 */
public class DNSWildcardTest extends Test {

	String nxAddr = "";

	public DNSWildcardTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() throws IOException {
		String name = "www.atestofnx" + TestState.rng.nextInt() + "aoeuaoe" + TestState.rng.nextInt() + "aoe.com";
		InetAddress addr;
		try {
			addr = InetAddress.getByName(name);
		} catch (UnknownHostException e) {
			Debug.debug("No NXDOMAIN wildcarding for " + name);
			// Both outcomes return success; whether dnsNxWildcard is empty or holds an address is
			// what reports the result.
			return TEST_SUCCESS;
		}
		nxAddr = TestState.dnsNxAddr = addr.getHostAddress();
		Debug.debug(name + " resolves to " + nxAddr + ", fetching the page");
		HttpResponse response = new HttpResponse();
		try {
			// The request goes straight to port 80 of the resolved address, with the random name
			// as its Host header.
			HTTPUtils.checkRawHTTP(addr, 80, "GET / HTTP/1.1\r\nHost: " + name + "\r\nUser-Agent: " + TestState.userAgent
					+ "\r\nConnection: close\r\n\r\n", response);
		} catch (IOException e) {
			// A failed fetch is only logged; if no content was read, the upload below is skipped.
			Debug.debug("Fetch failed: " + e);
		}
		// The body bytes are decoded with the platform default charset before posting.
		if (response.getRawContent() != null)
			HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID + "/key=nxpage",
					new String(response.getRawContent()));
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		return "\ndnsNxWildcard=" + nxAddr + "\n";
	}
}
