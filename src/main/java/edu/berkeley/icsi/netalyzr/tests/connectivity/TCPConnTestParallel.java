/*
 * Probes a fixed list of TCP ports on the test server at the same time, one thread per port, and
 * posts each port's result code plus any banner it returned. runImpl submits a ConnTestTCP for
 * each port, then waits on the futures in submission order and appends their text to a static
 * buffer. Because of that order, the output follows the ports array no matter which probe finishes
 * first. getPostResults returns the buffer, which runImpl resets when it starts.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TCPConnTestParallel extends Test {
    
    private static final boolean debug = false;    
    private static final String TAG = "NETALYZR_PARA" ;
    
        
    /**
     * ports and protocols are parallel arrays, where index i pairs a port with the key its banner
     * is posted under, so both must keep the same length and order.
     */
    private static int ports[] = new int[] {21, 22, 25, 110, 135, 139, 143, 161, 443, 445, 465, 585, 587, 993, 995, 1194, 1723, 5060, 6881, 9001};
    private static String protocols[] = new String[] {"ftpData", "sshData", "smtpData", "popData", "rpcData","netbiosData", "imapData", "snmpData", "httpsData","smbData","secureSMTPData","secureImapData","authSMTPData","imapSSLData","popSSLData","openVPNTCPData","pptpControlData","sipData","bitTorrentData", "torData"};

    private static StringBuffer output = new StringBuffer();
    

    
    public TCPConnTestParallel(String testName) {
        super(testName);
        
        //Localized message
        idleMsg = Localization.getLocalString(testName);
        
        this.testName = testName;
        timeout = 1500;        
    }
    
    @Override
    public int runImpl() throws IOException {
        
        output = new StringBuffer();
        
        long startTime = System.currentTimeMillis();
        
        // The pool has one thread per port, so every probe starts without waiting for a free
        // thread.
        ExecutorService executor = Executors.newFixedThreadPool(ports.length);
        
        List<Future<String>>list = new ArrayList<Future<String>>();
        
        for(int i=0; i < ports.length; i++) {
            Callable<String> worker = new ConnTestTCP(protocols[i], ports[i]);

            Future<String> fut = executor.submit(worker);
            list.add(fut);
            
            
        }
    
        //Make sure all threads finish
        for(Future<String> fut : list) {
            try {
                
            // get blocks until that probe ends; a probe that threw is logged and adds no line, and
            // the remaining futures are still read.
            output.append(fut.get());
        } catch(Exception e) {
            Log.i(TAG, "Exception " + e.getMessage());
            Log.i(TAG, "", e);
        }
     }        
        // Reached only after every future has been read, so every probe has finished by this
        // point.
        executor.shutdown();
        
        return TEST_SUCCESS;
    }
    
    
    /**
     * Probes one port like TcpConnTest does, but returns its post lines instead of storing them on
     * a test object.
     */
    private class ConnTestTCP implements Callable<String> {
        
        private String protoName = "TCP";
        private String postName;
        private int port;
        
        public ConnTestTCP(String postName, int port) {
            this.postName = postName;
            this.port = port;
        }
        public String call() throws Exception {
            
            long startTime = System.currentTimeMillis();
            
            String tcpServer = TestState.serverName;
            String recvData = null;
            // Match against the global client address
            String match = TestState.globalClientAddr;
            if (match.equals("0.0.0.0")) {
                Debug.debug("No global client address: will use null string");
                match = "";
            }
            TCPTestArgs tcpArgs = new TCPTestArgs(12, match);
            int res = TCPUtils.checkTCP(tcpServer, port, tcpArgs);
            
            // Only result code 66 with received data produces a banner, URL-encoded as UTF-8 so
            // that it fits in one key=value line.
            if (res == 66 && tcpArgs.recvData != null) {
                recvData = Utils.safeUrlEncode(tcpArgs.recvData, "UTF-8");
            }


            long l = System.currentTimeMillis() - startTime;

            //Extra results to send to the server
            String retValue = "";

            //Return port results to the script
            retValue += "\nconnTest" + protoName + "Port" + port + "=" + res + "\n";

            //For Banners
            if(recvData != null) {
                retValue += "\nconnTest" + protoName + "Port" + port + "data="+ recvData + "\n";            
                retValue += postName + "=" + recvData + "\n";
            }
            // Example: port 22 with code 66 and banner X gives connTestTCPPort22=66,
            // connTestTCPPort22data=X and sshData=X, each on its own line.
            return retValue;
        } 
    }

    
    @Override
    public String getPostResults() {
        // The leading newline separates these lines from whatever comes before them in the post.
        String retValue = "\n" + output;
        return retValue;
    }
}
