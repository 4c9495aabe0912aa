/*
 * Runs a UDP traceroute toward the ipv4-node host under TestState.custDnsName, then probes
 * backward from the last hop with 1500-size packets to find the farthest hop that still answers.
 * init must clear state before runImpl fills path, hopcount and badhop, and getPostResults then
 * reports them as tracerouteV4 key=value lines.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;

public class TracerouteIPv4Test extends Test{

	int badhop, hopcount;

	String path, timepath;

	public TracerouteIPv4Test(String testName) {
		super(testName);
	}
	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		badhop = 0;
		hopcount = 0;
		path = "";
		timepath = "";
	}

	@Override
	public int runImpl() throws IOException {
		if (!TestState.canDoRawUDP || !TestState.canDoV6) {
			ignoreResult = true;
			return TEST_PROHIBITED;
		}

		int port = Utils.parseInt(TestState.shell.getParameter("FRAGMENT_ECHO_PORT"));
		String res = "";

		String udpServer = "ipv4-node." + TestState.custDnsName;
		path="";
		res="";

		// Each pass appends the previous hop's reply before probing, so the reply that stops the
		// loop is dropped. For example, replies a, b, then one starting with localClientAddr give
		// path "a,b", and hopcount 3 after the decrement below.
		for (hopcount=1;hopcount<64&&!res.startsWith(TestState.localClientAddr);hopcount++) {
			if (hopcount > 2) {
				path += ",";
			}

			path += res;

			res = ConnectivityUtils.getTraceroute(hopcount,128,port,udpServer);

			if (res.indexOf("/") > 0) {
				TestState.addrLookups.add(res.split("/")[0]);
			}
		}

		hopcount--;

		Debug.debug("Traceroute complete.  Hopcount: " + hopcount);

		Debug.debug("Now attempting to find bad-point for 1500B MTU");
		res = "*";
		badhop = hopcount;

		// With hopcount 3, a "*" at hop 3 and a reply at hop 2 leave badhop at 1, which is raised
		// back to 2 below.
		while (badhop > 0 && res.equals("*")) {
			res = ConnectivityUtils.getTraceroute(badhop,1500,port,udpServer);
			badhop--;
		}

		if (!res.equals("*"))
			badhop++;

		Debug.debug("Last hop which gets 1500B is " + badhop);

		return TEST_SUCCESS;
	}
	@Override
	public String getPostResults() {
		return "\ntracerouteV4Path=" + path + "\ntracerouteV4Hopcount=" + hopcount + "\ntracerouteV41500BHop=" + badhop + "\n";
	}
}
