/*
 * Reports TCP setup latencies that other tests recorded in TestState and measures nothing itself.
 * runImpl fails when both recorded counts are zero, and getPostResults writes both latency lists
 * plus the accumulated TCP and HTTP connection strings as key=value lines.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;

public class TCPLatencyTest extends Test {

    public TCPLatencyTest(String testName) {
        super(testName);
    }

    
    @Override
    public void init() {
        //Localized message
        idleMsg = Localization.getLocalString(testName);
    }
    
    @Override
    public int runImpl() throws IOException {
        // The counts are read from shared state, so this test is meaningful only after the tests
        // that fill them have run.
        int total = TestState.tcpSetupCount + TestState.tcpFirstSetupCount;
        Debug.debug("Obtained " + total + " latency datapoints.");
        if (total == 0) {
            return TEST_ERROR;
        }
        return TEST_SUCCESS;
    }
    
    @Override
    public String getPostResults() {
        try {
            if ((TestState.tcpSetupCount == 0) && (TestState.tcpFirstSetupCount == 0)) {
                return "";
            }
            String post = "\ntcpSetupLatency=";
            int i;
            // Only the first tcpSetupCount slots are posted, comma-separated; a count of 3 with
            // values 10, 20 and 30 gives tcpSetupLatency=10,20,30.
            for (i = 0; i < TestState.tcpSetupCount; i++) {
                post += TestState.tcpSetupLatency[i];
                if (i < TestState.tcpSetupCount-1) {
                    post += ",";
                }   
            }
            post += "\ntcpFirstSetupLatency=";
            for (i = 0; i < TestState.tcpFirstSetupCount; i++) {
                post += TestState.tcpFirstSetupLatency[i];
                if (i < TestState.tcpFirstSetupCount-1) {
                    post += ",";
                }   
            }
            if (TestState.tcpSetups.length() > 0) {
                // The last character of tcpSetups is dropped before posting, so a value such as
                // a,b, posts as a,b.
                post += "\nallTCPConnections=" + TestState.tcpSetups.substring(0,TestState.tcpSetups.length() - 1);
            }
            if (TestState.httpTimings.length() > 0) {
                post += "\nallHTTPConnections=" + TestState.httpTimings.substring(0, TestState.httpTimings.length() -1);
            }
            post += "\n";
            
            return post;
        } catch (Exception e) {
            return "";
        }
    }

}
