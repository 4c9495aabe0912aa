/*
 * Runs CheckProxyCompression through a one-shot HTTP proxy built with HTTPUtilsTest.serve. Whether
 * compression is reported depends on whether the reply's Content-Length matches the bytes actually
 * received.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtilsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CheckProxyCompression's version fetch through a loopback HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class CheckProxyCompressionTest {

	private static String fetchThroughProxy(String reply) throws Exception {
		// The JVM proxy properties route the fetch to a new canned server for each call, which
		// serves one connection.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + HTTPUtilsTest.serve(false, reply));
		CheckProxyCompression t = new CheckProxyCompression("checkProxyCompression");
		t.run();
		assertEquals(4, t.getTestResultCode());
		return t.getPostResults();
	}

	@Test
	public void plainReplyIsNoCompressionButAShortenedBodyIs() throws Exception {
		// The Content-Length of 2 matches the 2-byte body, so compression is false.
		String r = fetchThroughProxy("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n12");
		assertTrue(r, r.startsWith("compression_proxy=false\ncompression_responseSize=2\n"));
		// A Content-Length of 9 over a 2-byte body is reported as compression, and responseSize
		// stays at the 2 bytes received.
		r = fetchThroughProxy("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n12");
		assertTrue(r, r.startsWith("compression_proxy=true\ncompression_responseSize=2\n"));
	}
}
