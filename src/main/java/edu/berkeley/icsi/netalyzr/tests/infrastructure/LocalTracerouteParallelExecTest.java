/*
 * Starts traceroutes to every entry of TracerouteTestConfig.domainsToTest and to a few extra
 * targets, mixing background threads with blocking calls on the test thread. The first four
 * indices use ICMP: index 2 runs inline and indices 0, 1 and 3 each get a TracerouteProcess
 * thread. The default DNS resolver and, on IPv6-capable devices, V4_ICSI_ADDRESS are then traced
 * inline, and indices from 4 on get UDP threads. Each traceroute uploads its own output, so
 * runImpl reports success once everything is started, without waiting for the threads.
 */
package edu.berkeley.icsi.netalyzr.tests.infrastructure;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;

/**
 * Traceroute to various endpoints (defined in TracerouteTestConfig)
 * Specify TTL and timeouts (TracerouteTestConfig)
 */
public class LocalTracerouteParallelExecTest extends Test {
    public static final String TAG = "TRACRT";
	private static final String TRACEROUTE_PATH = "/data/data/edu.berkeley.icsi.netalyzr.android/traceroute";
	private static final boolean debug = false;
	
	public LocalTracerouteParallelExecTest(String name) {
		super(name);
	}

	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 275000;
	}


	public int runImpl() {
		try {
				int NUMICMPTESTS = 4;
			    for(int i=0; i< NUMICMPTESTS;++i) { // ICMP test to the first NUMICMPTESTS destinations, then perform UDP
			    	// Only i == 2 satisfies this, so that ICMP trace blocks here while indices 0,
			    	// 1 and 3 run in parallel.
			    	if(i > 1 && i < 3){
			            TracerouteProcess.suOutputExecute(TRACEROUTE_PATH + " -w "
			                        + TracerouteTestConfig.MAX_WAITING_TIME_SECONDS + " -q " + TracerouteTestConfig.MAX_PROBES + " -m "
			                        + TracerouteTestConfig.MAX_TTL_ICMP + " -I ", TracerouteTestConfig.domainsToTest[i]);
			    	}
			    	else{
			    		
			    		TracerouteProcess p = new TracerouteProcess(i,false);
			    		Thread t = new Thread(p);
			    		t.start();
			    		
			    	}
			    }
			     
			     // Skipped when no resolver address was recorded; an empty string counts as
			     // absent.
			     if(TestState.default_dns_resolver != null && TestState.default_dns_resolver.length() > 0){
			    	 
			    	 TracerouteProcess.suOutputExecute(TRACEROUTE_PATH + " -w "
		                        + TracerouteTestConfig.MAX_WAITING_TIME_SECONDS + " -q " + TracerouteTestConfig.MAX_PROBES + " -m "
		                        + TracerouteTestConfig.MAX_TTL_ICMP + " -I ", TestState.default_dns_resolver);
			     }
			     
			if(CellularUtils.supportsIPv6()){
			    TracerouteProcess.suOutputExecute(TRACEROUTE_PATH + " -w "
	                        + TracerouteTestConfig.MAX_WAITING_TIME_SECONDS + " -q " + TracerouteTestConfig.MAX_PROBES + " -m "
	                        + TracerouteTestConfig.MAX_TTL_ICMP + " -I ", TracerouteTestConfig.V4_ICSI_ADDRESS);
			}
			     
				     
			     
			     // Starts one UDP thread per remaining domain; with the shown table that is
			     // indices 4 through 20, so 17 threads.
			     for(int i=NUMICMPTESTS; i<TracerouteTestConfig.domainsToTest.length;++i){
			    	 
					TracerouteProcess p = new TracerouteProcess(i,true);
				    Thread t = new Thread(p);
				    t.start();
			     }
		
		} catch (Exception e) {
			Log.i(TAG,"Exception ",e);
			return TEST_ERROR;
		}
		
		return TEST_SUCCESS;
	}
    
	@Override
	public String getPostResults() {		
		return "";
	}
}
