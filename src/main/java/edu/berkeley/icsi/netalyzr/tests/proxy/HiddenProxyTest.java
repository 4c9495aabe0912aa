/*
 * Probes all ports at once, one connect task per port on a pool with one thread per task, so the
 * sweep takes about one connect timeout however many ports there are. The results come back in the
 * same order as the tasks, so each outcome is matched to its port by index. Each port that
 * connected goes to TestState, for the tests that run later, and into the comma-separated list
 * that getPostResults reports.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Connects to each of TestState.proxyPortsToTest on a host where nothing
 * listens. A connection that succeeds anyway was answered by something in the
 * path: the port goes into TestState.hiddenProxy (and tracebackProxyPorts).
 */
public class HiddenProxyTest extends Test {

	/**
	 * Connect limit in ms for each port. Because every probe runs in parallel, the whole sweep
	 * takes about this long, well inside the 10 s test timeout.
	 */
	static final int CONN_TIMEOUT = 3000;

	/**
	 * Ports where a connection completed, comma-separated in proxyPortsToTest order (e.g.
	 * "80,8080"). Reported as hiddenProxyPorts.
	 */
	StringBuffer proxied = new StringBuffer();

	public HiddenProxyTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 10000;
	}

	@Override
	public int runImpl() throws IOException {
		// The nonresponsive name only resolves when lookups of our own domain work.
		if (!TestState.canDoUnrestrictedLookup) {
			ignoreResult = true;
			return TEST_PROHIBITED;
		}
		final InetAddress addr;
		try {
			addr = InetAddress.getByName("nonresponsive." + TestState.custDnsName);
		} catch (UnknownHostException e) {
			return TEST_ERROR_UNKNOWN_HOST | TEST_ERROR;
		}

		ArrayList<Callable<Boolean>> probes = new ArrayList<Callable<Boolean>>();
		for (final int port : TestState.proxyPortsToTest) {
			probes.add(new Callable<Boolean>() {
				public Boolean call() {
					Socket s = new Socket();
					try {
						s.connect(new InetSocketAddress(addr, port), CONN_TIMEOUT);
						return true;
					} catch (IOException e) {
						return false;
					} finally {
						try {
							s.close();
						} catch (IOException e) {
						}
					}
				}
			});
		}
		ExecutorService executor = Executors.newFixedThreadPool(probes.size());
		try {
			// invokeAll blocks until every probe has finished and returns the futures in the order
			// of probes, so index i belongs to port proxyPortsToTest[i].
			List<Future<Boolean>> results = executor.invokeAll(probes);
			for (int i = 0; i < results.size(); i++) {
				// get() does not wait here, since every task has already completed. A probe never
				// throws: it turns any failed connect into false.
				if (!results.get(i).get())
					continue;
				Integer port = TestState.proxyPortsToTest[i];
				Debug.debug("Connection to nonresponsive host on port " + port + ": hidden proxy");
				TestState.hiddenProxy.add(port);
				// tracebackProxyPorts may already hold the port, so the port is added only if
				// absent. hiddenProxy gets it either way.
				if (!TestState.tracebackProxyPorts.contains(port))
					TestState.tracebackProxyPorts.add(port);
				if (proxied.length() > 0)
					proxied.append(",");
				proxied.append(port);
			}
		} catch (Exception e) {
			// Ports recorded before the failure stay in TestState and in proxied.
			Debug.debug("Hidden proxy probes failed: " + e);
			return TEST_ERROR;
		} finally {
			// The pool's threads are idle once invokeAll returns. shutdown lets them end.
			executor.shutdown();
		}
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		return "\nhiddenProxyPorts=" + proxied + "\n";
	}
}
