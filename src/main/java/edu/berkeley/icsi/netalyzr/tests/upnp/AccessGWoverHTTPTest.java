/*
 * Picks a gateway with findGateway and requests its root page over plain HTTP without following
 * redirects. It then posts the raw response: header lines with the status line, a blank line, and
 * up to about 256 KiB of body. With no gateway known, the test stops early and its result is
 * ignored. gateway, responseCode and server become gwAddr, gwHTTPCode and gwHTTPServer, keeping
 * null, -1 and "" when the run did not get that far.
 */
package edu.berkeley.icsi.netalyzr.tests.upnp;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Fetches the web page of the gateway (the UPnP-found NAT, else the first hop
 * of the local traceroute) and uploads it, headers first, under key gw_http.
 */
public class AccessGWoverHTTPTest extends Test {

	static final int TIMEOUT = 3000;
	/**
	 * Cap on bytes kept, headers included. The read loop checks it before each read, so the upload
	 * can exceed it by less than one 4096-byte read.
	 */
	static final int MAX_PAGE = 256 * 1024;

	String gateway;
	/**
	 * Stays -1 if no reply arrived.
	 */
	int responseCode = -1;
	String server = "";

	public AccessGWoverHTTPTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 10000;
	}

	@Override
	public int runImpl() throws IOException {
		gateway = findGateway();
		if (gateway == null) {
			Debug.debug("No gateway known, not fetching its page");
			ignoreResult = true;
			// Returns 1, which RestrictedDNSTest's comment calls prohibited, with the result
			// flagged to be ignored.
			return 1;
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + gateway + "/").openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			// Redirects are not followed, so a redirect reply's own headers and body are what gets
			// uploaded.
			conn.setInstanceFollowRedirects(false);
			responseCode = conn.getResponseCode();
			if (conn.getHeaderField("Server") != null)
				server = conn.getHeaderField("Server");
			StringBuffer head = new StringBuffer();
			// Index 0 is the status line, which has a null key, so it is written bare. The loop
			// ends at the first index with no field.
			for (int i = 0; conn.getHeaderField(i) != null; i++) {
				String key = conn.getHeaderFieldKey(i);
				head.append(key == null ? "" : key + ": ").append(conn.getHeaderField(i)).append("\r\n");
			}
			page.write((head + "\r\n").getBytes());
			// getInputStream throws for codes 400 and above, so error pages come from the error
			// stream, which may be null.
			InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				int n;
				// Example: with 260,000 bytes buffered the check passes, and one more full read
				// brings the total to 264,096. The next check then stops the loop.
				while (page.size() < MAX_PAGE && (n = in.read(b)) >= 0)
					page.write(b, 0, n);
				in.close();
			}
			conn.disconnect();
		} catch (IOException e) {
			Debug.debug("Could not fetch gateway page from " + gateway + ": " + e);
			return TEST_ERROR_UNAVAIL | TEST_ERROR;
		}
		// Posted as octet-stream so the page bytes go up exactly as received.
		if (!HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName()
				+ "/upload/id=" + TestState.agentID + "/key=gw_http",
				page.toByteArray(), "application/octet-stream"))
			return TEST_ERROR_IO | TEST_ERROR;
		return TEST_SUCCESS;
	}

	/**
	 * The first NAT found by UPnP, else the first IPv4 address on the hop-1
	 * line of the local traceroute, else null.
	 */
	static String findGateway() {
		List<String> nats = TestState.foundNatAddrs;
		if (nats.size() > 0)
			return nats.get(0);
		// Only the first line whose trimmed text starts with "1 " counts, so lines for hops 10 or
		// 11 never match. Splitting on whitespace and parentheses frees an address written as
		// "(addr)": a line like "1 name (addr) 0.5 ms" yields the tokens 1, name, addr, 0.5 and
		// ms, and returns addr.
		for (String line : TestState.traceroute_output.split("\n")) {
			if (!line.trim().startsWith("1 "))
				continue;
			for (String token : line.trim().split("[\\s()]+"))
				if (InetAddressUtils.isIPv4Address(token))
					return token;
			// If the hop-1 line has no IPv4 address (e.g. only "*"), later lines are not searched.
			break;
		}
		return null;
	}

	@Override
	public String getPostResults() {
		String res = "\ngwAddr=" + gateway + "\ngwHTTPCode=" + responseCode + "\n";
		try {
			// URL-encoding keeps a Server header with odd characters from breaking the key=value
			// lines. If encoding throws, the line is left out.
			res += "gwHTTPServer=" + Utils.safeUrlEncode(server, "UTF-8") + "\n";
		} catch (IOException e) {
		}
		return res;
	}
}
