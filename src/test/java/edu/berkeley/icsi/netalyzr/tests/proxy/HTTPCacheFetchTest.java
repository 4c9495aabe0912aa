/*
 * Runs HTTPCacheTest through a proxy from HTTPUtilsTest.serve that gives two canned replies in
 * turn. The second reply has an empty body, so the test must report a failed download and a failed
 * match.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtilsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTPCacheTest through a loopback proxy with canned replies. */
@RunWith(RobolectricTestRunner.class)
public class HTTPCacheFetchTest {

	@Test
	public void secondReplyWithoutImageIsAFailedDownload() throws Exception {
		StubSession.start();
		// canDoRawHTTP and the proxy fields make the test send its raw requests to the canned
		// server.
		TestState.canDoRawHTTP = true;
		TestState.proxyHost = "127.0.0.1";
		// Each reply serves one connection, in order: the first has a 3-byte body, the second a
		// 0-byte body.
		TestState.proxyPort = HTTPUtilsTest.serve(false, "HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\nabc",
				"HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n");
		HTTPCacheTest t = new HTTPCacheTest("checkHTTPCache");
		t.init();
		t.run();
		// The expected code is the entity error flag ORed with 2.
		assertEquals(HTTPCacheTest.TEST_ERROR_ENTITY | 2, t.getTestResultCode());
		String r = t.getPostResults();
		// The second uncached strong fetch got 200 with length 0, so its match is failed.
		assertTrue(r, r.contains("\nresultCodeUncachedStrong2=200\nresultLengthUncachedStrong2=0"
				+ "\nresultMatchUncachedStrong=failed\n"));
	}
}
