/*
 * Runs one UDP NetProbeStats measurement in either the uplink or the downlink direction, with
 * snapshots of UPnP gateway traffic counters taken before and after it. runImpl skips the
 * measurement when overload is set and returns TEST_PROHIBITED when raw UDP is unavailable.
 * Otherwise stats.status becomes the test result, and a non-success sets ignoreResult so
 * getPostResults returns nothing. getPostResults formats the probe counters under send- or
 * recv-prefixed keys that match the direction.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.NetProbeStats;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.upnp.UpnpIGD;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Perform NetProbe tests
 */
public class BandwidthTest extends Test {
    /**
     * When true, runImpl returns success without probing, and getPostResults reports only
     * bufferOverload=True.
     */
    boolean overload = false;
    boolean uplink;
    private NetProbeStats stats;

    public BandwidthTest(String name, boolean uplink) {
  		super(name);
        this.uplink = uplink;
    }

    public void init() {
  	    idleMsg = Localization.getLocalString(this.testName);
  	    timeout = 30000;
    }

    public int runImpl() throws IOException {
        int sendSize = 0;
        int recvSize = 0;

        if (overload) {
            return TEST_SUCCESS;
        }

        if (TestState.canDoRawUDP) {
            // Only the chosen direction carries 1024-byte payloads and the other size stays 0; the
            // tx or rx context tag marks which direction each counter snapshot belongs to.
            if (this.uplink == true) {
                getUpnpStats("stats-pre-tx");
                sendSize = 1024;
            } else {
                getUpnpStats("stats-pre-rx");
                recvSize = 1024;
            }

            Debug.debug("Conducting measurement...");

            stats = new NetProbeStats(TestState.serverName,
         			      		Utils.parseInt(TestState.shell.getParameter("UDP_BUFFER_PORT")),
                                0, 10, sendSize, recvSize);
            stats.run();
            
            Debug.debug("");

            if (this.uplink == true) {
                getUpnpStats("stats-post-tx");
            } else {
                getUpnpStats("stats-post-rx");
            }

            // A failed probe still returns its status, but ignoreResult keeps its partial counters
            // out of getPostResults.
            if (stats.status != TEST_SUCCESS) {
                ignoreResult = true;
            }
            return stats.status;
            
        } else {
        	ignoreResult = true;
        	return TEST_PROHIBITED;
        }
    }
    
    /**
     * Queries byte and packet totals from each discovered gateway and labels each reading with
     * context for its phase and direction; gateways whose descr is null are skipped, and an empty
     * map returns before anything is logged.
     */
    void getUpnpStats(String context) {
    	if(TestState.upnpIGDs.size() == 0)
    		return;
    	Iterator it =  TestState.upnpIGDs.entrySet().iterator();
    	Debug.debug("Beginning UPnP calls for packet/byte counters...");
        while (it.hasNext()) {
        	Map.Entry pair = (Map.Entry)it.next();
        	UpnpIGD igd = (UpnpIGD) pair.getValue();
        	if (igd.descr != null) {
                igd.descr.call(context, "*", "WANCommonInterfaceConfig", "GetTotalBytesSent");
                igd.descr.call(context, "*", "WANCommonInterfaceConfig", "GetTotalPacketsSent");
                igd.descr.call(context, "*", "WANCommonInterfaceConfig", "GetTotalBytesReceived");
                igd.descr.call(context, "*", "WANCommonInterfaceConfig", "GetTotalPacketsReceived");
        	}
        }
    	Debug.debug("");
    }
    
    public String getPostResults() {
        // Both early exits from runImpl skip creating stats, and each is caught here before stats
        // is dereferenced: prohibited runs through ignoreResult and overloaded runs through
        // overload.
        if(ignoreResult) return "";
        
        if(overload) return  "\nbufferOverload=True\n";
        
        if(stats.status != TEST_SUCCESS) return "";
            
        // Both branches emit the same counters under send or recv key prefixes; only the packet
        // size differs, with sendPacketSize for uplink and recvPacketSize for downlink.
        if(uplink) 
            return "\nsendSustainedRTT="+stats.sustainedRTT+
            "\nsendSustainedPPS="+stats.sustainedPPS+
            "\nsendPacketSize="+stats.sendPacketSize+
            "\nsendPacketsSent="+stats.sendCount+            
            "\nsendPacketsRecv="+stats.recvCount+
            "\nsendServerPacketsRecv="+stats.serverRecvCount+
            "\nsendReorder="+stats.reorderCount+
            "\nsendDup="+stats.dupCount+"\n";
        else
            return "\nrecvSustainedRTT="+stats.sustainedRTT+
            "\nrecvSustainedPPS="+stats.sustainedPPS+
            "\nrecvPacketSize="+stats.recvPacketSize+
            "\nrecvPacketsSent="+stats.sendCount+
            "\nrecvPacketsRecv="+stats.recvCount+
            "\nrecvServerPacketsRecv="+stats.serverRecvCount+
            "\nrecvReorder="+stats.reorderCount+
            "\nrecvDup="+stats.dupCount+"\n";
    }
}
