/*
 * Brings up the test backend through Backend.startAll and gets a new session's properties from
 * BackendConfig.newSession. It then resets every shared static in TestState that the tests read,
 * so each test starts from the same known state whatever ran before it in the JVM. The shell is a
 * dynamic proxy over those properties. uploads() later reads back what the backend recorded under
 * the session's AGENT_ID, so start() must run first.
 */
package edu.berkeley.icsi.netalyzr.tests;

import edu.berkeley.icsi.netalyzr.NetalyzrShell;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Scanner;

import org.json.JSONObject;

import stubs.backend.Backend;
import stubs.backend.BackendConfig;

/**
 * Starts the stand-in backend (stubs.backend, inside the stubs/netns.sh namespace) and puts
 * TestState where Netalyzr.init leaves it for a fresh session of that backend.
 */
public final class StubSession {

	/**
	 * Host name built from the backend node and customer domain, shaped as
	 * "u1.<NODE>.<CUST_DNS_DOMAIN>"; start() copies it into TestState.custDnsName.
	 */
	public static final String CUST_DNS_NAME = "u1." + BackendConfig.NODE + "." + BackendConfig.CUST_DNS_DOMAIN;

	private StubSession() {
	}

	public static void start() {
		Backend.startAll();
		final Properties p = BackendConfig.newSession();
		TestState.config = p;
		// getParameter looks up its single argument in the session properties, giving null for an
		// absent key. Every other method returns 0 when it returns int and null otherwise, because
		// returning null for an int return type from a proxy handler throws NullPointerException.
		TestState.shell = (NetalyzrShell) Proxy.newProxyInstance(NetalyzrShell.class.getClassLoader(),
				new Class<?>[] { NetalyzrShell.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getParameter"))
							return p.getProperty((String) args[0]);
						return m.getReturnType() == int.class ? Integer.valueOf(0) : null;
					}
				});
		TestState.agentID = p.getProperty("AGENT_ID");
		TestState.serverName = BackendConfig.NODE_HOST;
		TestState.serverPort = BackendConfig.HTTP_PORT;
		TestState.custDnsName = CUST_DNS_NAME;
		TestState.globalClientAddr = "0.0.0.0";
		TestState.localClientAddr = "0.0.0.0";
		TestState.canDoRawUDP = false;
		TestState.canSendFragmentedUDP = false;
		TestState.canDoV6 = false;
		TestState.canDoUnrestrictedLookup = false;
		TestState.v6SendMTU = -1;
		TestState.hiddenProxy = new ArrayList<Integer>();
		TestState.tracebackProxyPorts = new ArrayList<Integer>();
		// Port 80 is the only traceback proxy port a fresh session holds.
		TestState.tracebackProxyPorts.add(80);
		// These two collections are cleared in place rather than replaced, so values found by an
		// earlier test do not carry over.
		TestState.foundNatAddrs.clear();
		TestState.upnpIGDs.clear();
		TestState.traceroute_output = "";
	}

	/** What the backend stored for this session: upload key -> length. */
	public static JSONObject uploads() throws Exception {
		// Fetches the backend's JSON record for the current agentID, so it only finds this
		// session's data after start().
		InputStream in = new URL("http://" + BackendConfig.NODE_HOST + "/json/id=" + TestState.agentID).openStream();
		try {
			// The "\A" delimiter makes the Scanner return the whole stream as one token;
			// getJSONObject throws if the record has no "uploads" object.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("uploads");
		} finally {
			// The stream is closed even when parsing throws.
			in.close();
		}
	}
}
