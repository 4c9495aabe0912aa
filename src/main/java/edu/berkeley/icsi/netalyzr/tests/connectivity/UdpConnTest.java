/*
 * Runs one UDP reachability check against TestState.serverName on a single port and reports the
 * outcome as a connTestUDPPort line.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;

public class UdpConnTest extends ConnTest{

	public UdpConnTest(String testName, int port){
		super(testName, null, port, "UDP");
		timeout = 500;
	}

	@Override
	public int runImpl() throws IOException {
		if( !TestState.canDoRawUDP ) {
			ignoreResult = true;
			return TEST_NOT_EXECUTED;
		}
		// The checkUDP return value is used directly as this test's status code.
		return UDPUtils.checkUDP(TestState.serverName, port, new UDPTestArgs(1,5));
	}
	
	@Override
	public String getPostResults(){
		Log.i("NETALYZR_SEQUDP", "\nconnTest" + protoName + "Port" + port + "=" + testResult + "\n");
		return "\nconnTest" + protoName + "Port" + port + "=" + testResult + "\n";
	}
	
}
