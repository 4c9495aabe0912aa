/*
 * Detects an HTTP proxy on the client's path. A proxy-mode URL is fetched through
 * HttpURLConnection, response headers not matched by TestState.expectedResponseHeaders are kept,
 * and the client address reported by the server is stored. A proxy host and port are guessed from
 * the Via header or, failing that, X-Cache-Lookup. The guess is verified by sending an
 * absolute-URI GET straight to that host and port. Only a verified guess is written to
 * TestState.proxyHost and proxyPort. getPostResults then reports the proxy, the header it was
 * guessed from, and the extra headers. init must run first because it creates addlHdrs and clears
 * the hint.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HttpResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProxyURLTest extends Test {
    /**
     * Bit ORed into TEST_ERROR; returned only when the proxy URL cannot be built.
     */
    public static final int TEST_ERROR_MALFORMED_URL = 0x40;

    /**
     * "via" or "xcl", naming the header the guess came from; it stays null if no guess was made.
     */
    String proxyHint;
    /**
     * Entries look like "X-Foo: [bar]", because the value list is appended through its toString.
     */
    ArrayList              addlHdrs;

	public ProxyURLTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		proxyHint = null;
		addlHdrs = new ArrayList();
	}

	@Override
	@SuppressWarnings("unchecked")
	public int runImpl() throws IOException {
    	String maybeProxyHost = null;
        // -1 marks "no port guessed"; both checks below treat a negative port as missing.
        int    maybeProxyPort = -1;
        // error status with the malformed URL flag set
        int    status = TEST_ERROR | TEST_ERROR_MALFORMED_URL;

    	// The status keeps its error-plus-malformed value unless this block runs to the end; other
    	// IOExceptions propagate out of runImpl.
    	try {
    		HttpURLConnection conn = (HttpURLConnection)(new URL("http://" + HTTPUtils.getHTTPServerName() + "/proxy/id=" + TestState.agentID + "/mode=proxy")).openConnection();
    		conn.setInstanceFollowRedirects(true);

    		// getResponseCode sends the request, so the header reads below see the real response.
    		Debug.debug("Response code " + conn.getResponseCode());

    		Map<String, List<String>> hdrs = conn.getHeaderFields();

    		if (hdrs != null) {
    		    for (Iterator<Map.Entry<String, List<String>>> it = hdrs.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, List<String>> pair = it.next();

                    String hdr = pair.getKey();
                    // HttpURLConnection keys the status line under null, so it is skipped here.
                    if (hdr == null)
                        continue;

                    boolean do_add = true;

                    // Case-insensitive prefix match: an expected entry "Content" would drop both
                    // Content-Type and Content-Length.
                    for (int headerIndex = 0; headerIndex < TestState.expectedResponseHeaders.length; headerIndex++) {
                        if (hdr.toLowerCase().startsWith(TestState.expectedResponseHeaders[headerIndex].toLowerCase())){
                            do_add = false;
                            break;
                        }
                    }

                    if (do_add)
                        addlHdrs.add(pair.getKey() + ": " + pair.getValue());
                }
    		}

    		// Null when the server's header is absent.
    		TestState.globalHTTPAddr = conn.getHeaderField("ICSI-Client-Addr");
    		Debug.debug("Global client addr via HTTP is " + TestState.globalHTTPAddr);

    		// Check the Via header so we can test the proxy.
            String via = conn.getHeaderField("Via");

            if (via != null) {
                // "1.1 cache:3128" splits into ["1.1", "cache:3128"], giving host cache and port
                // 3128; "1.1 cache" gives port 80.
                String [] via_parts = via.split(" +");

                if (via_parts.length >= 2) {
                    String [] host_parts = via_parts[1].split(":");

                    if (host_parts.length == 1) {
                        maybeProxyHost = via_parts[1];
                        maybeProxyPort = 80;
                    } else {
                        maybeProxyHost = host_parts[0];
                        maybeProxyPort = Utils.parseInt(host_parts[1]);
                    }

                    proxyHint = "via";
                } 
            }

            // Fallback only when Via gave no usable pair; it uses the last token, so "MISS from
            // cache:3128" yields cache and 3128.
            if ((maybeProxyHost == null || maybeProxyPort < 0)) {
                String  xcl = conn.getHeaderField("X-Cache-Lookup");

                if (xcl != null) {
                    String [] xcl_parts = xcl.split(" +");
                    String [] host_parts = xcl_parts[xcl_parts.length - 1].split(":");

                    if (host_parts.length == 1) {
                        maybeProxyHost = xcl_parts[xcl_parts.length - 1];
                        maybeProxyPort = 80;
                    } else {
                        maybeProxyHost = host_parts[0];
                        maybeProxyPort = Utils.parseInt(host_parts[1]);
                    }

                    proxyHint = "xcl";
                }
            }

            // The request below goes directly to the guessed host; seeing ICSI-Client-Addr, or the
            // agent ID in the body, counts as confirmation.
            if (maybeProxyHost != null && maybeProxyPort >= 0) {
                Debug.debug("Suspecting proxy at " + maybeProxyHost + ":" +
                        maybeProxyPort + ", verifying.");

                /* Send a request over the PROPOSED proxy itself and check to
                 * see if an ICSI-Client-Addr header shows up; or that the
                 * entity we get back contains our agent ID
                 */
                String request = "GET http://" + HTTPUtils.getHTTPServerName() + "/conn/id=" + TestState.agentID + " HTTP/1.1\r\n" +
                    "Host: " + TestState.serverName + ":" + TestState.serverPort + "\r\n" +
                    "User-AgEnt: " + TestState.userAgent + "\r\n" +
                    "Accept: " + TestState.accept + "\r\n" +
                    "Accept-Language: " + TestState.acceptLanguage + "\r\n" +
                    "Accept-Encoding: " + TestState.acceptEncoding + "\r\n" +
                    "Accept-Charset: " + TestState.acceptCharset + "\r\n" +
                    "ConnEction: close\r\n\r\n";

                HttpResponse response = new HttpResponse();

                try {
                    if (HTTPUtils.checkRawHTTP(maybeProxyHost, maybeProxyPort, request, response) == TEST_SUCCESS) {
                        if (response.getHeader("ICSI-Client-Addr") != null) {
                            Debug.debug("Proxy confirmed via ICSI-Client-Addr header.");

                            TestState.proxyHost = maybeProxyHost;
                            TestState.proxyPort = maybeProxyPort;
                        }

                        // The body check runs only when the header check did not already set the
                        // proxy.
                        if (TestState.proxyHost == null) {
                            byte data[] = response.getEntity();

                            if (data != null) {
                                String entity = new String(data);

                                if (entity.indexOf(TestState.agentID) >= 0) {
                                    Debug.debug("Proxy confirmed via ID string in payload.");

                                    TestState.proxyHost = maybeProxyHost;
                                    TestState.proxyPort = maybeProxyPort;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // Not treated as an error

                    Debug.debug("Proxy host connection failed");
                }
            }

            // Reached even when no proxy was guessed or verification failed; success means the
            // probe completed.
            status = TEST_SUCCESS;
    	} catch (MalformedURLException e) {
            /* ignore */
    	}

    	return status;
	}

	@Override
	public String getPostResults() {
        String result = "";

	    // A proxy with port 0 or a null host is not reported.
	    if (TestState.proxyHost != null && TestState.proxyPort > 0)
	        result += "brProxyHost=" + TestState.proxyHost + "\nbrProxyPort=" +
	                    TestState.proxyPort + "\nbrProxyHint=" + proxyHint + "\n";

	    if (addlHdrs.size() > 0) {
	        result += "hlAddlHdrs=";

	        try {
                for (int i = 0; i < addlHdrs.size(); i++) {
                    // Each header is URL-encoded as US-ASCII and joined by commas, e.g.
                    // "hlAddlHdrs=A,B".
                    result += Utils.safeUrlEncode((String)addlHdrs.get(i), "US-ASCII");
                    if (i < addlHdrs.size() - 1)
                        result += ",";
                }
    	    } catch (UnsupportedEncodingException e) { /* ignore */ }
            // Added even if encoding stopped partway, so the line is always terminated.
            result += "\n";
	    }

	    return result;
	}
}
