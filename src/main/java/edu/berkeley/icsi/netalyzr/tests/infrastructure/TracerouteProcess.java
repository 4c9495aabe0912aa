/*
 * Runs the traceroute binary once against one host, gathers its text output and uploads it to the
 * measurement server under a per-target key. As a Runnable it picks a domainsToTest entry by index
 * and builds an ICMP or a UDP command. suOutputExecute, which is also called directly for blocking
 * runs, resolves names, runs the process to completion and may publish the output in
 * TestState.traceroute_output.
 */
package edu.berkeley.icsi.netalyzr.tests.infrastructure;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;
import edu.berkeley.icsi.netalyzr.tests.connectivity.ConnectivityUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class TracerouteProcess implements Runnable{

    /**
     * Index into TracerouteTestConfig.domainsToTest; also fixes the UDP base port in run.
     */
    private final int domainId;
    /**
     * True selects a UDP traceroute with -p, false an ICMP one with -I.
     */
    private final boolean udp;
    private static final Boolean debug = Boolean.TRUE;
    private static final String TAG = "TRACRT_PROC";
    private static final String TRACEROUTE_PATH = "/data/data/edu.berkeley.icsi.netalyzr.android/traceroute";

    

    TracerouteProcess(int domainId, boolean udp) {
        this.domainId = domainId;
        this.udp = udp;

    }

    /**
     *
     * @param command traceroute command with its options
     * @param domainToTest domain name or IP to test
     */
    public static void suOutputExecute(String command, final String domainToTest) {
        // Every failure inside, from name lookup to upload, ends in this catch, so callers never
        // see an exception and a failed step just produces no upload.
        try {
            if (debug)
                Log.i(TAG, "==================");

            if (debug)
                Log.i(TAG, "Domain: " + domainToTest);

            String ip = domainToTest;
            // Host names are resolved here so the binary gets a literal address; the original
            // domainToTest still drives the upload key and log lines.
            if (!ConnectivityUtils.validateIp(domainToTest)) {
                if (debug)
                    Log.i(TAG, "Not an IP address: " + domainToTest);
                InetAddress address = InetAddress.getByName(domainToTest);
                ip = address.getHostAddress();
                if (debug)
                    Log.i(TAG, "Name lookup: " + domainToTest);
            }

            String output = "";

            long start = System.currentTimeMillis();

            command += " " + ip;

            if (debug)
                Log.i(TAG, "COMMAND: " + command);
            
            Process p = Runtime.getRuntime().exec(command);
            
            BufferedReader is =  new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            
            
            // Waiting first means output is read only after the process exits; an interrupted wait
            // is logged and reading proceeds anyway.
            try{
            	p.waitFor();	
            }
            catch(Exception e){
            	if (debug) Log.i(TAG, "Exception "+e.getMessage());
            }

            
            
            String line;


            // Read the output from the command
            while ((line = is.readLine()) != null){
            	output += (line + "\n");
            }
            while ((line = error.readLine()) != null){
            	output += (line + "\n");
            }


		    //Cleanup

            is.close();
            error.close();
            os.close();	
		    
		    
		    //Now notify NAT Test that traceroute has finished
	        
	        if(CellularUtils.supportsIPv6() && domainToTest==TracerouteTestConfig.V4_ICSI_ADDRESS){
	        	// Reached for V4_ICSI_ADDRESS on IPv6-capable devices; the else branch covers the
	        	// measure-server host otherwise, so only one target sets
	        	// TestState.traceroute_output.
	        	if(debug) Log.i(TAG,"Traceroute has finished. NAT test can start");
	        	TestState.traceroute_output = output;
	        }
	        else if (!CellularUtils.supportsIPv6() && domainToTest=="measure-server.example"){
	        	if(debug) Log.i(TAG,"Traceroute has finished. NAT test can start");
	        	TestState.traceroute_output = output;
	        }

            long end = System.currentTimeMillis();
            // Covers name lookup, the traceroute run and stream reading, but not the upload that
            // follows.
            long timeSpent = end - start;
            Debug.debug("Exec time to " + domainToTest + " = " + timeSpent + " ms.");
            
            String uploadKey = domainToTest;
            // The default resolver uploads as DEFAULT_DNS_RESOLVER and V4_ICSI_ADDRESS as
            // domainsToTest[4] plus _ForcedIPv4; other targets keep their own name, e.g.
            // key=traceroute_8.8.8.8.
            if(uploadKey == TestState.default_dns_resolver) uploadKey = "DEFAULT_DNS_RESOLVER";
            else if(uploadKey == TracerouteTestConfig.V4_ICSI_ADDRESS) uploadKey=TracerouteTestConfig.domainsToTest[4] + "_ForcedIPv4";
            
            String url = "http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID + "/key=traceroute_" +uploadKey;
            HTTPUtils.doHTTPPost(url,output+"\n");
            if(debug) Log.i(TAG+"RESULT", "http://" + HTTPUtils.getHTTPServerName() + "/uploaded/id=" + TestState.agentID + "/key=traceroute_" +uploadKey);
			if (debug)
				Log.i(TAG, "Exec time: " + (System.currentTimeMillis() - start) + " ms. Path: ");
			if (debug)
				Log.i(TAG, output);

        } catch (Exception e) {
            if (debug)
                Log.e(TAG, "ROOT Error: ", e);
        }
    }

    public void run() {
        try {
        	if(udp){
        		// Each UDP target gets its own block of MAX_TTL_UDP ports: domainId 4 gives 33400
        		// + 4*25 = 33500 and domainId 5 gives 33525, so parallel UDP runs use disjoint
        		// ranges.
        		int udpPort = TracerouteTestConfig.BASE_UDP_PORT + domainId*TracerouteTestConfig.MAX_TTL_UDP;
        		if (debug) Log.i(TAG, "UDP Test launched to " + TracerouteTestConfig.domainsToTest[domainId] + ". Port: " + (TracerouteTestConfig.BASE_UDP_PORT+domainId*TracerouteTestConfig.MAX_TTL_UDP));
        		suOutputExecute(TRACEROUTE_PATH + " -w "
						+ TracerouteTestConfig.MAX_WAITING_TIME_SECONDS + " -q " + TracerouteTestConfig.MAX_PROBES + " -m "
						+ TracerouteTestConfig.MAX_TTL_UDP + " -p " + udpPort + " ", TracerouteTestConfig.domainsToTest[domainId]);
        	}
        	else{
        		if (debug) Log.i(TAG, "ICMP Test launched to " + TracerouteTestConfig.domainsToTest[domainId]);
				suOutputExecute(TRACEROUTE_PATH + " -w "
						+ TracerouteTestConfig.MAX_WAITING_TIME_SECONDS + " -q " + TracerouteTestConfig.MAX_PROBES + " -m "
						+ TracerouteTestConfig.MAX_TTL_ICMP + " -I ", TracerouteTestConfig.domainsToTest[domainId]);
        	}
        } catch (Exception e) {
            Log.i(TAG, "Error ", e);
        }
    }

}
