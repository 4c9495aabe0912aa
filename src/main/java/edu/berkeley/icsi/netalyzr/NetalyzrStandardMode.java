/*
 * Names a test mode, builds its results address from the HTTP server name and agent ID, and adds
 * the shell's own tests to the shared static test list.
 */
package edu.berkeley.icsi.netalyzr;

import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

/**
 * The default mode: every test of Netalyzr.makeTests() plus the shell's own tests.
 */
class NetalyzrStandardMode implements NetalyzrMode {
	protected Netalyzr netalyzr;
	private String name;

	NetalyzrStandardMode(Netalyzr netalyzr, String name) {
		this.netalyzr = netalyzr;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getResultsURL() {
		return "http://" + HTTPUtils.getHTTPServerName() + "/summary/id=" + TestState.agentID;
	}

	public void customizeTests() {
		// Adds to the tests already in the list; subclasses call this first, then remove or
		// replace entries.
		Netalyzr.tests.addAll(TestState.shell.getShellSpecificTests());
	}
}
