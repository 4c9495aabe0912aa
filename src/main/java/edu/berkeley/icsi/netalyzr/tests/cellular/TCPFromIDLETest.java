/*
 * Times TCP connection setup to the shared debug server from a quiet radio, then again right
 * after, while the radio is already woken by the first connection. runImpl resolves the server
 * once via TestState and waits in waitForIdleInterface for a traffic-free period. It then makes
 * two back-to-back connects and records each time with the network type seen afterwards.
 * getPostResults reports these four fields, which stay -1 and "na" when the test does not get that
 * far.
 */
package edu.berkeley.icsi.netalyzr.tests.cellular;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.connectivity.TCPUtils;

import java.net.InetAddress;
import java.util.Date;

public class TCPFromIDLETest extends Test {
    /**
     * Static, so each constructor call overwrites the port used by every instance.
     */
    private static int port = 80;
    private static final String TAG = "NETALYZR_TCPFROMIDLE";
    //Results
    long idleTime = -1;
    String netTypeIdle = "na";
    long fachTime = -1;
    String netTypeFach = "na";

    public TCPFromIDLETest(String name, int port) {
        super(name);
        TCPFromIDLETest.port = port;
        this.timeout = 80000; //In ms
    }

    @Override
    public void init() {
        idleMsg = Localization.getLocalString(this.testName);
    }

    @Override
    public int runImpl() {
        // Returned as-is when resolving the server name throws.
        int status = TEST_ERROR_UNKNOWN_HOST;
        InetAddress server = TestState.debugServer;
        if (server == null) {
            try {
                TestState.debugServer = InetAddress.getByName(TestState.serverName);
                server = TestState.debugServer;
            } catch (Exception e) {
                TestState.debugServer = null;
                return status;
            }
        }

        if (server == null)
            Debug.debug("Error. Couldn't retrieve server name for ControlPlane tests");
        else {
            if (!waitForIdleInterface()) {
                Debug.debug("Error. Radio couldn't be set IDLE during the execution time so results may be biased.");
                return TEST_ERROR;
            } else {
                Debug.debug("Radio should be idle! Running " + testName);
                // Only logged; the test runs either way.
                if (TestState.globalClientAddr.equals("0.0.0.0"))
                    Debug.debug("No global client address: will use null string");

                //Running the test
                idleTime = TCPUtils.connectTCP_Cellular(server, port, 10000, "IDLE");
                netTypeIdle = CellularUtils.getNetworkType();
                // Issued immediately after the first connect, so it measures setup with the radio
                // already active rather than from idle.
                fachTime = TCPUtils.connectTCP_Cellular(server, port, 10000, "IDLE");
                netTypeFach = CellularUtils.getNetworkType();
                // Either attempt failing fails the whole test, though both times are still kept
                // for getPostResults.
                if (idleTime < 0 | fachTime < 0) {
                    Debug.debug("Error executing test");
                    status = TEST_ERROR;
                } else {
                    Debug.debug("TCP connection time from IDLE: " + idleTime + "," + netTypeIdle);
                    Debug.debug("TCP connection time from FACH/DCH: " + fachTime + "," + netTypeFach);
                    status = TEST_SUCCESS;
                }
            }
        }
        return status;
    }

    /**
     * Generate the post results string to be sent to the server
     * 
     * @return the post results string
     */
    @Override
    public String getPostResults() {
        return "idle2Connect=" + idleTime + "\n" + "idleTestConnectivity=" + netTypeIdle + "\n" + "fach2Connect=" + fachTime + "\n" + "fachTestConnectivity=" + netTypeFach + "\n";
    }
    
    /**
     * Wait until the interface gets idle
     * 
     * @return boolean: true if the interface got idle. False if timed out 
     */
    public boolean waitForIdleInterface() {
        // Uses the same polling as ControlPlaneTest: it sleeps first and reports idle once 12000
        // ms have passed since the last traffic event with no traffic flagged. It gives up past
        // MAX_WAITING_TIME or on interruption.
        long waitStart = (new Date()).getTime();
        boolean idle = true;

        do {
            try {
                Thread.sleep(CellularTestConfig.POLLING_INTERVAL); //Waiting time

            } catch (Exception e) {
                return false;
            }
            long deltaFullTest = (new Date()).getTime() - waitStart;
            long deltaRNC = (new Date()).getTime() - TestState.lastTrafficEvent;

            // Idle once no traffic has been seen for 12s
            if (deltaRNC >= 12000 & !TestState.hasTraffic) { 
                return idle;
            }

            // MAX 80s!!
            if (deltaFullTest > CellularTestConfig.MAX_WAITING_TIME) {
                idle = false;
                return idle;
            }
        } while (true);
    }
}
