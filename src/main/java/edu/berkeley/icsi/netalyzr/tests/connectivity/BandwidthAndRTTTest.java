/*
 * Measures round-trip time before, during and after a multi-stream TCP bandwidth transfer in one
 * direction. runImpl starts three rttTest threads in turn, and each fills one slot of the shared
 * stats array: slot 0 runs for PREDUR, slot 1 runs alongside BandwidthTestTCP for MAXDUR, and slot
 * 2 runs for POSTDUR. Latches make runImpl wait for each phase before starting the next, and
 * getPostResults returns the three sustainedRTT values appended to retVal.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.NetProbeStats;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BandwidthAndRTTTest extends Test {

	private int PORT = 9999;
	private int N_STREAMS = 3;
    private int PACKET_SIZE = 1000;
	
	private int PREDUR = 5000;
	private int POSTDUR = 5000;
	private int MAXDUR = 10000;
	private int reportGran = 1000;
	
	/**
	 * Sized from N_STREAMS and MAXDUR/reportGran (10000/1000 = 10 slots); instance fields
	 * initialise in textual order, so these must stay below the fields they read.
	 */
	double[] aggrResults = new double[N_STREAMS];
	double[] aggrBySecResults = new double[MAXDUR/reportGran];
	double [][] bySecResults = new double [N_STREAMS][MAXDUR/reportGran];
		
	private String TAG = "NETALYZR_BWTCP";
	private final boolean debug = true;
	private String retVal = "";

	private String direction;
	
	/**
	 * Indexed by rttTest statsId: 0 before, 1 during and 2 after the transfer; each thread writes
	 * only its own slot.
	 */
	NetProbeStats stats[] = new NetProbeStats[3];
	  	
	public BandwidthAndRTTTest(String name, boolean uplink) {
		super(name);
		if(uplink)
			direction = "UPLINK"; // either UPLINK or DOWNLINK
		else
			direction = "DOWNLINK";
	}
	
	public void init() {
		idleMsg = Localization.getLocalString(this.testName);
	    timeout = 30000;
	}
	
	@Override
	public int runImpl() throws IOException {			
		Log.i(TAG, "\n\nstarting bandwidth and rtt "+ direction  +" test\n\n");			
		String server = "bandwidth.example";
		// Handed to both the during-phase rttTest and BandwidthTestTCP, so it takes two countdowns
		// to release.
		CountDownLatch latch = new CountDownLatch(2); // to synch with the threads
		Arrays.fill(aggrResults, -1); // if there was an error, it will remain at -1

		CountDownLatch latchpre = new CountDownLatch(1);
		CountDownLatch latchpost = new CountDownLatch(1);
		(new rttTest(0, PREDUR, latchpre, TestState.serverName)).start();
		try {
			// Waits up to PREDUR + 5000 = 10000 ms for the before-phase probes, so their traffic
			// ends before the bandwidth streams start.
			latchpre.await(PREDUR + 5000, TimeUnit.MILLISECONDS); // 5 sec of slack
		} catch (InterruptedException e) {
			Log.i(TAG, "exception "+e.getMessage(), e);
			return TEST_ERROR;
		}

		// Start the RTT test (it only records NetProbeStats)
		(new rttTest(1, MAXDUR, latch, TestState.serverName)).start();
		
		String threadsOutput = null;
		try {
			// Runs concurrently with the during-phase rttTest started just above; an exception
			// here ends the test with TEST_ERROR before the after-phase probes run.
			threadsOutput = new BandwidthTestTCP(server, direction, N_STREAMS, PORT, PACKET_SIZE, MAXDUR, reportGran, latch).startThreads();
			Log.i(TAG, ""+threadsOutput);
		} catch (Exception e) {	
			Log.i(TAG, "exception "+e.getMessage(), e);
			return TEST_ERROR;
		}		
		(new rttTest(2, POSTDUR, latchpost, TestState.serverName)).start();
		try {
			latchpost.await(POSTDUR + 5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.i(TAG, "exception "+e.getMessage(), e);
			return TEST_ERROR;
		}
		
		retVal += "\nan_bwtcp_"+direction.toLowerCase()+"_rttbefore="+stats[0].sustainedRTT;
		retVal += "\nan_bwtcp_"+direction.toLowerCase()+"_rttduring="+stats[1].sustainedRTT;
		retVal += "\nan_bwtcp_"+direction.toLowerCase()+"_rttafter="+stats[2].sustainedRTT;
		
		return TEST_SUCCESS;
	}
	
	public String getPostResults() {
		String res = "" + retVal;
    	Log.i(TAG, "Results: " + res);
		res += "\n";
    	return res;
	}

    private class rttTest extends Thread {
		private int duration = 0;
		private int statsId = 0;
		private CountDownLatch latch = null;
		private String server = null;
		public rttTest(int id, int dur, CountDownLatch latch, String server) {			
			this.duration = dur;
			this.statsId = id;
			this.latch = latch;
			this.server = server;
		}
		public void run() {
			Log.i(TAG, "Starting rttTest "+statsId+" to "+server);
			int rateMs = 200;
			// Probe count is duration/rateMs at one probe per 200 ms: 5000/200 = 25 probes before
			// and after, and 10000/200 = 50 during.
			stats[statsId] = new NetProbeStats(server, Utils.parseInt(TestState.shell.getParameter("UDP_BUFFER_PORT")),rateMs, duration/rateMs);
			stats[statsId].run();
			latch.countDown();
		}
    }
}
