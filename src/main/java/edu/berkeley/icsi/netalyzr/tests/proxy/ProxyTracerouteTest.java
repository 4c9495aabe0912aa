/*
 * Probes proxy servers under the customer DNS name for each port in TestState.tracebackProxyPorts,
 * over IPv4 and, when TestState.canDoV6 is set, over IPv6. Each probe first makes a timed raw TCP
 * connect to the port, then sends a hand-built HTTP GET that names the port to the same host on
 * port 80. Whatever response arrives is uploaded to the test server under a key built from the
 * protocol and the port. Failures are only logged, so one bad probe does not stop the others or
 * change the test result.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HttpResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

public class ProxyTracerouteTest extends Test {

    /**
     * Used both for the direct connect probe and for the HTTP fetch through
     * HTTPUtils.checkRawHTTP.
     */
    int connectTimeoutMillis = 30000; // set high timeouts here

	public ProxyTracerouteTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 20000L;
	}

	@Override
	public int runImpl() throws IOException {
	    // Without unrestricted lookups no network activity happens; otherwise the result is
	    // TEST_SUCCESS whatever each probe does, since proxyTraceroute catches its own exceptions.
	    if (TestState.canDoUnrestrictedLookup) {
	        for (int i = 0; i < TestState.tracebackProxyPorts.size(); i++) {
	            int port = TestState.tracebackProxyPorts.get(i);
	            // Ports [8080] with IPv6 enabled give two probes, against ipv4-proxy-server and
	            // ipv6-proxy-server.
	            proxyTraceroute(port, "ipv4-proxy-server." + TestState.custDnsName, "IPv4");
	            if (TestState.canDoV6)
	                proxyTraceroute(port, "ipv6-proxy-server." + TestState.custDnsName, "IPv6");
	        }
	        return TEST_SUCCESS;
	    } else {
	        return TEST_NOT_EXECUTED;
	    }
	}

	private void proxyTraceroute(int port, String hostname, String ipProto) {
        Debug.debug("Executing proxy traceroute from host " + hostname +
                " port " + port);

        // Port 80 skips the connect probe because the HTTP fetch below connects to port 80 anyway.
        if (port != 80) {
            try {
                InetSocketAddress addr = new InetSocketAddress(hostname, port);

                Socket testConn = new Socket();

                // Wall-clock difference in milliseconds; the value is only logged.
                long connectionTime = (new Date()).getTime();
                testConn.connect(addr, connectTimeoutMillis);
                connectionTime = (new Date()).getTime() - connectionTime;

                Debug.debug("connected to '" + addr + "' in " +
                        connectionTime + " ms");

                testConn.close();
            } catch (Exception e) {
                // Exceptions are only logged
                Debug.debug("Caught exception " + e);
                Debug.debugStackTrace(e);
            }
        }

        // The port travels in the request path, for example "GET /port=8080", while the connection
        // itself goes to port 80.
        Debug.debug("Now fetching HTTP data");

        // Now try to get the data over HTTP
        String request = "GET /port=" + port + " HTTP/1.1\r\n" +
        "Host: " + hostname + "\r\n" +
        "User-AgEnt: " + TestState.userAgent + "\r\n" +
        "Accept: " + TestState.accept + "\r\n" +
        "Accept-Language: " + TestState.acceptLanguage + "\r\n" +
        "Accept-Encoding: " + TestState.acceptEncoding + "\r\n" +
        "Accept-Charset: " + TestState.acceptCharset + "\r\n" +
        "ConnEction: close\r\n\r\n";

        HttpResponse response = new HttpResponse();
        try {
            InetSocketAddress saddr = new InetSocketAddress(hostname, 80);

            // On success two uploads are made: the entity as text/html under a key such as
            // proxyTracerouteIPv4Port8080, and the raw bytes with headers under the same key plus
            // "withHeaders".
            if (HTTPUtils.checkRawHTTP(saddr, request, response, connectTimeoutMillis) == TEST_SUCCESS) {
                Debug.debug("Got HTTP response, uploading results");

                HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID +
                        "/key=proxyTraceroute" + ipProto + "Port" + port, response.getEntity(), "text/html");

                HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID +
                        "/key=proxyTraceroute" + ipProto + "Port" + port + "withHeaders", new String(response.getRawContent()));
            } else {
                Debug.debug("Didn't get a full response but trying upload anyway");

                // Stays empty when nothing was captured, so an upload still marks that the probe
                // ran.
                String rawResponseString = "";

                if (response.getRawContent() != null)
                    rawResponseString = new String(response.getRawContent());

                HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID +
                        "/key=proxyTraceroute" + ipProto + "Port" + port, rawResponseString);
            }
        } catch (Exception e) {
            // Covers resolution, fetch and upload failures alike.
            Debug.debug("Caught exception " + e);
            Debug.debugStackTrace(e);
            // Exceptions are only logged
        }
	}
}
