/*
 * Measures UDP round trips to the test server with NetProbeStats, but only when raw UDP is
 * allowed, and posts the probe's counters as quiet* lines. runImpl sets a shared started flag,
 * runs the probe in the calling thread and returns its status; getPostResults reports only after a
 * successful run.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.NetProbeStats;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;

public class PingTest extends Test {

    private NetProbeStats stats;

    public PingTest(String testName) {
        super(testName);
    }
    
    @Override
    public void init() {
        idleMsg = Localization.getLocalString(testName);
        timeout = 30000;
    }
    
    @Override
    public int runImpl() throws IOException {
        // Stays TEST_PROHIBITED when raw UDP is unavailable, in which case stats stays null.
        int retValue = TEST_PROHIBITED;
        
        if (TestState.canDoRawUDP) {
            TestState.startedPingTest = true;
            stats = new NetProbeStats(TestState.serverName, Utils.parseInt(TestState.shell.getParameter("UDP_BUFFER_PORT")), 50, 200);
            stats.run();

            if (stats.status != TEST_SUCCESS) {
                // A failed probe still returns its own status, but the result is marked to be
                // ignored.
                ignoreResult = true;
            }
            
            retValue =  stats.status;
        }
        
        return retValue;
    }
    
    @Override
    public String getPostResults() {
        // Posts nothing when the probe never ran or did not succeed.
        return stats != null && stats.status == TEST_SUCCESS ? 
                "quietRTT=" + stats.avgRTT + "\nquietSendCount=" + 
                stats.sendCount + "\nquietRecvCount=" + stats.recvCount + "\nquietServerRecvCount=" + 
                stats.serverRecvCount + "\nquietReorder=" + stats.reorderCount + "\nquietDup=" + stats.dupCount + "\n" : "";
    }
}
