/*
 * Fetches a UDP reply from the test server on the UDP_ECHO_PORT parameter and keeps its first
 * token as the server timestamp, reporting it with the send and receive times held in udpArgs.
 * Without raw UDP, or with no reply, the result is marked ignored.
 */
package edu.berkeley.icsi.netalyzr.tests.misc;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.connectivity.UDPTestArgs;
import edu.berkeley.icsi.netalyzr.tests.connectivity.UDPUtils;

import java.io.IOException;

/**
 * Runs a test against the server, to determine whether our clock is running
 * fast or slow.
 */
public class ClockTest extends Test {
	
	UDPTestArgs udpArgs;
	String serverTS;
	
	public ClockTest(String name) {
		super(name);
	}

	public void init() {
		idleMsg = Localization.getLocalString(testName);
		udpArgs = new UDPTestArgs();
		// Reset in init so getPostResults reports an empty serverTS if runImpl never gets a reply.
		serverTS = "";
	}

    /**
     * check clock drift
     */
	public int runImpl() throws IOException {
		String udpServer = TestState.serverName;
		// Parsed before the raw UDP check, so this parameter is read even when the test is then
		// skipped.
		int port = Utils.parseInt(TestState.shell.getParameter("UDP_ECHO_PORT"));

		if ( !TestState.canDoRawUDP ) {
			ignoreResult = true;
			return TEST_PROHIBITED;
		}
		
		byte[] data = UDPUtils.getUDPData(udpServer, port, udpArgs);

		if ( data != null ) {
		    Debug.debug("Able to get clock drift data");
            String str = new String(data);
            
            // The server timestamp is the text before the first space; e.g. "12345 67" gives
            // "12345", and a reply with no space is kept whole.
            String[] parts = str.split(" ");
            serverTS = parts[0];
            return TEST_SUCCESS;
		}
		else {
		    Debug.debug("Can Not Perform Raw UDP Access");
		    // failed to perform raw udp access
		    // ignore this test
		    ignoreResult = true;
		}
		return TEST_PROHIBITED;
	}

	public String getPostResults() {
		String res = "";
		res += "\nsendPacketTS=" + udpArgs.sendPacketTS;
		res += "\nrecvPacketTS=" + udpArgs.recvPacketTS;
		res += "\nserverTS=" + serverTS;
		res += "\n";
		return res;
	}
}
