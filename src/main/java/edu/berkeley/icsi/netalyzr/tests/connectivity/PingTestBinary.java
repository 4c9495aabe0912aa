/*
 * Pings a set of targets with PingBinaryProcess, one after another, and gathers their result lines
 * in a static buffer that getPostResults returns. runImpl skips the whole run on GPRS or EDGE
 * cellular links, then reads the first traceroute hop and the default DNS resolver from TestState,
 * which earlier tests must have filled. It pings the CDN host, then Google and OpenDNS (IPv6
 * addresses when the device supports IPv6, IPv4 otherwise), then the default resolver, then the
 * first hop if one was found. Each target's failure is caught on its own, so the later targets
 * still run.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PingTestBinary extends Test {
    private static final String TAG = "NETA_PINGPROC";
    private static final Boolean DEBUG = false;
    /**
     * The buffer is static, so every instance shares it, and each run replaces it first.
     */
    private static StringBuffer outputBuffer = null;
    
    
    public PingTestBinary(String testName) {
        super(testName);
    }
    
    @Override
    public void init() {
        idleMsg = Localization.getLocalString(testName);
        timeout = 33000;
    }
    
    @Override
    public int runImpl() throws IOException {
        outputBuffer = new StringBuffer();
        
        //If it is a cellular connection and it is GPRS or EDGE, do not run this test.
        if(CellularUtils.isCellular()
            && (CellularUtils.getNetworkType() == "GPRS" || CellularUtils.getNetworkType() == "EDGE")) {
            // Returns 0 with the buffer empty, so getPostResults posts nothing for this run.
            return TEST_NOT_EXECUTED;
        }

        long startTime = System.currentTimeMillis();
        
        if(DEBUG) Log.i(TAG, "Get Default DNS Resolver: " + TestState.default_dns_resolver);
        if(DEBUG) Log.i(TAG, "Traceroute seen: " + TestState.traceroute_output);
        String defaultDnsResolver = TestState.default_dns_resolver;
        // traceroute_output must already be set; it is split into lines so that the hop-1 line can
        // be found.
        String[] traceroute = TestState.traceroute_output.split("\n");
        String firstHopIP="";
        for(int i=0; i < traceroute.length; i++) {
            // startsWith("1") also matches hops 10 to 19, but the loop stops at the first match,
            // so in ordered traceroute output the hop-1 line is taken.
            if(traceroute[i].startsWith(" 1") || traceroute[i].startsWith("1")) {
                if(DEBUG) Log.i(TAG, "THAT'S THE HOP! " + traceroute[i]);

                // Takes the first space-separated token that validateIp accepts as the hop
                // address.
                for(int j=0; j < traceroute[i].split(" ").length; j++) {
                    if(ConnectivityUtils.validateIp(traceroute[i].split(" ")[j])) {
                        firstHopIP = traceroute[i].split(" ")[j];
                        break;
                    } 
                }
                break;
            }
        }

        try {
            if(DEBUG) Log.i(TAG, "ExecTime fb: " + (System.currentTimeMillis()-startTime));
            runTest(PingBinaryProcess.FB_CDN_DOMAIN,"fbCDN");
        } catch (Exception e) {
            Log.i(TAG, "Error running binary ping " + e.getMessage()); 
        }

        // The tags stay googleDns and openDns for both address families, so the posted keys do not
        // depend on IP version.
        if(CellularUtils.supportsIPv6()) {
            try {
                if(DEBUG) Log.i(TAG, "ExecTime Google DNS: " + (System.currentTimeMillis()-startTime));
                runTest(PingBinaryProcess.GOOGLE_DNSV6, "googleDns");
            } catch (Exception e) {
                Log.i(TAG, "Error running binary ping " + e.getMessage()); 
            }
            
            try {
                if(DEBUG) Log.i(TAG, "ExecTime OpenDNS: " + (System.currentTimeMillis()-startTime));
                runTest(PingBinaryProcess.OPEN_DNSV6, "openDns");
            } catch (Exception e) {
                Log.i(TAG, "Error running binary ping " + e.getMessage()); 
            }
        } else {                      
            try {
               if(DEBUG) Log.i(TAG, "ExecTime Google Dns: " + (System.currentTimeMillis()-startTime));
                runTest(PingBinaryProcess.GOOGLE_DNS, "googleDns");
            } catch (Exception e) {
                Log.i(TAG, "Error running binary ping " + e.getMessage()); 
            }

           try {
               if(DEBUG) Log.i(TAG, "ExecTime Opendns: " + (System.currentTimeMillis()-startTime));
                runTest(PingBinaryProcess.OPEN_DNS, "openDns");
            } catch (Exception e) {
                Log.i(TAG, "Error running binary ping " + e.getMessage()); 
            }                
        }

        try {
           if(DEBUG) Log.i(TAG, "ExecTime defaultDns: " + (System.currentTimeMillis()-startTime));
            // The resolver is pinged as given; PingBinaryProcess resolves it and returns empty if
            // it cannot.
            runTest(defaultDnsResolver, "defaultDns");                    
        } catch (Exception e) {
            Log.i(TAG, "Error running binary ping " + e.getMessage()); 
        }

        try {
            
            // An empty value means no hop-1 address was found, so the gateway is not pinged.
            if(firstHopIP != "") {
                runTest(firstHopIP, "gw");
                } 
            } catch (Exception e) {
                Log.i(TAG, "Error running binary ping " + e.getMessage()); 
            }

        
        if(DEBUG) Log.i(TAG, "END: " + (System.currentTimeMillis()-startTime));
                                            
        // Reports success whatever the individual pings returned; targets that failed just add no
        // lines.
        return TEST_SUCCESS;
    }
    
    /**
     * Runs one PingBinaryProcess on a new single-thread executor and blocks on its result, so
     * targets run one after another. The executor is shut down once the ping is submitted, so its
     * thread ends with it.
     */
    public void runTest(String remoteIP, String tag) {
        try {
            ExecutorService pool = Executors.newSingleThreadExecutor();
            Callable<String> callable = new PingBinaryProcess(remoteIP, tag);
            Future<String> future = pool.submit(callable);
            pool.shutdown();

            // future.get blocks until the ping has finished, and an empty result appends nothing.
            outputBuffer.append(future.get());
            if(DEBUG) Log.i(TAG, "Obtained output for " + remoteIP + " " + tag);
            if(DEBUG) Log.i(TAG, "" + future.get());
            
        } catch (Exception e) {
            Log.i(TAG, "Error running binary ping to " + remoteIP + " " + e.getMessage()); 
        }
    } 
    
    @Override
    public String getPostResults() {
        if(DEBUG) Log.i(TAG, "Results: " + outputBuffer);
        Debug.debug(outputBuffer + "");          
        // Returns every line appended since runImpl last reset the buffer.
        return outputBuffer + "";
    }
}
