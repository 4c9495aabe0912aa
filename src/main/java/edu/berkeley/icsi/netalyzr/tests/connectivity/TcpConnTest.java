/*
 * Probes one TCP port on the test server in the calling thread and returns the code from
 * TCPUtils.checkTCP as the test status, keeping any banner for posting. The port, post name and
 * protocol label come from the ConnTest superclass. getPostResults turns the stored testResult and
 * banner into key=value lines.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;

public class TcpConnTest extends ConnTest {
    
    private static final String TAG = "NETALYZR_SEQ" ;
    private static final boolean debug = false;
    
    public TcpConnTest(String testName, String postName, int port) {
        super(testName, postName, port, "TCP"); 
        timeout = 500;
    }
    
    @Override
    public int runImpl() throws IOException {
        
        long startTime = System.currentTimeMillis();
        
        String tcpServer = TestState.serverName;
        
        // Match against the global client address
        String match = TestState.globalClientAddr;
        if (match.equals("0.0.0.0")) {
            Debug.debug("No global client address: will use null string");
            match = "";
        }
        TCPTestArgs tcpArgs = new TCPTestArgs(12, match);
        int res = TCPUtils.checkTCP(tcpServer, port, tcpArgs);
        
        // Only code 66 with received data sets recvData, URL-encoded as UTF-8 so that it fits in
        // one post value.
        if (res == 66 && tcpArgs.recvData != null) {
            recvData = Utils.safeUrlEncode(tcpArgs.recvData, "UTF-8");
        }

        // Adds this probe's elapsed time to a total shared across the connectivity tests.
        TestState.connectivityTestTimer += System.currentTimeMillis() - startTime;
            
        return res;
    }
    
    @Override
    public String getPostResults() {
        // For example, port 25 with result 0 gives connTestTCPPort25=0; a banner adds a data line
        // and a line under postName.
        String res = "\nconnTest" + protoName + "Port" + port + "=" + testResult + "\n";
        if (recvData != null) {
            res += "\nconnTest" + protoName + "Port" + port + "data="+ recvData + "\n";            
            res += postName + "=" + recvData + "\n";
        }
        return res;
    }
}
