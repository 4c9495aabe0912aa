/*
 * Traces the UDP path to TestState.serverName, then searches from the last hop downward for the
 * farthest hop that still answers 1500-size probes. Without raw UDP it marks its result ignored
 * and returns TEST_PROHIBITED; otherwise getPostResults reports path, hopcount and badhop.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;

public class TracerouteTest extends Test{

	int badhop, hopcount;

	String path, timepath;
	
	public TracerouteTest(String testName) {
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
		if( !TestState.canDoRawUDP ) {
			ignoreResult = true;
			return TEST_PROHIBITED;
		}

		int port = Utils.parseInt(TestState.shell.getParameter("FRAGMENT_ECHO_PORT"));
		String res = "";

		String udpServer = TestState.serverName;
		path="";
		res="";

		// path grows one step behind the probes: the first pass adds the empty string, the second
		// adds hop 1's reply without a comma, and later passes add a comma and then the prior
		// reply.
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

		while (badhop > 0 && res.equals("*")) {
			res = ConnectivityUtils.getTraceroute(badhop,1500,port,udpServer);
			badhop--;
		}

		// The loop decrements after every probe, so a reply at hop k leaves k-1 and needs this
		// increment. If every hop gave "*", badhop stays 0.
		if (!res.equals("*"))
			badhop++;

		Debug.debug("Last hop which gets 1500B is " + badhop);

		return TEST_SUCCESS;
	}
	@Override
	public String getPostResults() {
		return "\ntraceroutePath=" + path + "\ntracerouteHopcount=" + hopcount + "\ntraceroute1500BHop=" + badhop + "\n";
	}

}
