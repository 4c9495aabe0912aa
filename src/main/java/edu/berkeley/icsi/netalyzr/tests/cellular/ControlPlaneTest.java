/*
 * Measures cellular control-plane delay by first waiting until the radio has seen no traffic for a
 * while, then running a UDP probe stream and deriving latency figures from its per-probe RTTs.
 * init resolves the shared debug server and sizes the probe arrays. runImpl polls
 * waitForIdleInterface, runs NetProbeStats and copies its counters and arrays into this object's
 * fields, then scans the RTT series and uploads it. getPostResults reads those fields afterwards,
 * so it relies on runImpl having replaced rttArray.
 */
package edu.berkeley.icsi.netalyzr.tests.cellular;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.NetProbeStats;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.net.InetAddress;
import java.util.Date;

public class ControlPlaneTest extends Test {
	public int sendCount;
	public long recvCount;
	public long serverRecvCount;
	public float avgRTT;
	public float maxRTT;
	public float minRTT;
	public float sustainedRTT;
	/**
	 * Send timestamp of the first probe whose RTT came close to the sustained RTT; stays 0 if none
	 * did.
	 */
	long steadyStateTime = 0;
	private InetAddress serverIP; // UDP server's port and address
	private int port;
	private int sendRate, sendTime;
	private int sendSize, recvSize;
	public int sendPacketSize, recvPacketSize;
	private int maxSend;
	/**
	 * Per-probe series indexed by probe number, where -1 marks a probe with no value; runImpl
	 * replaces these with the arrays from NetProbeStats.
	 */
	private long[] rttArray;
	private long[] sendTimestampArray;
	private long[] recvTimestampArray;
	private String[] connectivityType;
	private static final String TAG = "NETALYZR_CONTROLPLANEUDP";
	public long dupCount;
	public long reorderCount;
	public long lossBurstCount;
	public long lossBurstLength;
	public float sustainedPPS;
	public int status;

	public ControlPlaneTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(this.testName);
		maxRTT = -1;
		dupCount = 0;
		reorderCount = 0;
		lossBurstCount = 0;
		lossBurstLength = 0;

		// The address is cached in TestState, so only the first test to run resolves it; on
		// failure init returns early, leaving port, arrays and timeout unset.
		serverIP = TestState.debugServer;
		if (serverIP == null) {
			try {
				TestState.debugServer = InetAddress.getByName(TestState.serverName);
				serverIP = TestState.debugServer;
			} catch (Exception e) {
				TestState.debugServer = null;
				return;
			}
		}

		port = Utils.parseInt(TestState.shell.getParameter("UDP_BUFFER_PORT"));
		// NB: This is between send packets and not the time it takes to receive
		// a response.
		sendRate = 50;
		sendTime = 12; // In seconds.
		// 12 s at one probe per 50 ms gives 12000 / 50 = 240 probe slots.
		maxSend = (sendTime * 1000) / sendRate;

		rttArray = new long[maxSend];
		sendTimestampArray = new long[maxSend];
		recvTimestampArray = new long[maxSend];
		connectivityType = new String[maxSend];
		sendSize = 128;
		recvSize = 128;
		serverRecvCount = 0;

		for (int i = 0; i < maxSend; i++) {
			rttArray[i] = -1;
			sendTimestampArray[i] = -1;
			recvTimestampArray[i] = -1;
			connectivityType[i] = "na";
		}

		// Hard timeout: 80s for the idle wait plus twice the send time
		// Note: Send time is in seconds. No dividing by 1000 necessary
		timeout = CellularTestConfig.MAX_WAITING_TIME + sendTime * 2000;
	}

	@Override
	public int runImpl() {
		if (!waitForIdleInterface()) {
			Debug.debug("Error. Radio couldn't be set IDLE during the execution time so results may be biased.");
			return TEST_ERROR;
		} else {
			Debug.debug("Radio should be idle! Running " + testName);
		}
		// Stats fields are copied before status is checked, so a failed run still leaves its
		// counters on this object.
		NetProbeStats stats = new NetProbeStats(serverIP.getHostAddress(), port, sendRate, sendTime, sendSize, recvSize);
		stats.run();
		status = stats.status;
		sendCount = stats.sendCount;
		recvCount = stats.recvCount;
		serverRecvCount = stats.serverRecvCount;
		avgRTT = stats.avgRTT;
		maxRTT = stats.maxRTT;
		sustainedRTT = stats.sustainedRTT;
		sustainedPPS = stats.sustainedPPS;
		sendPacketSize = stats.sendPacketSize;
		recvPacketSize = stats.recvPacketSize;
		dupCount = stats.dupCount;
		reorderCount = stats.reorderCount;
		lossBurstCount = stats.lossBurstCount;
		lossBurstLength = stats.lossBurstLength;
		rttArray = stats.rttArray;
		sendTimestampArray = stats.sendTimestampArray;
		recvTimestampArray = stats.recvTimestampArray;
		connectivityType = stats.connectivityType;
		if (status != TEST_SUCCESS) {
			return TEST_ERROR;
		}

		// minRTT starts from maxRTT and is lowered by each positive RTT; zero and -1 entries are
		// ignored.
		minRTT = maxRTT;
		// Using latency number to find CP steady state time
		for (int i = 0; i < rttArray.length; i++) {
			// Takes the send time of the first answered probe whose RTT is below 110% of the
			// sustained RTT; unanswered probes hold -1 and are skipped.
			if (((float) rttArray[i]) < (1.1 * sustainedRTT) & rttArray[i] >= 0 & steadyStateTime == 0) {
				// For example, a sustained RTT of 100 ms gives a 110 ms threshold, so the first
				// probe answered in 105 ms supplies the value; the == 0 test keeps later matches
				// from overwriting it.
				steadyStateTime = sendTimestampArray[i];
			}
			if (minRTT > rttArray[i] & rttArray[i] > 0) {
				minRTT = rttArray[i];
			}
		}

		Debug.debug("Sent " + sendCount + " packets");
		Debug.debug("Received " + recvCount + " packets");
		Debug.debug("Average RTT " + avgRTT);
		Debug.debug("Sustained RTT " + sustainedRTT);
		Debug.debug("Server received " + serverRecvCount);
		Debug.debug("Packets reordered " + reorderCount);
		Debug.debug("Packets duplicated " + dupCount);
		Debug.debug("Loss bursts observed " + lossBurstCount);
		Debug.debug("Sustained PPS " + sustainedPPS);
		// Packet size times 8 times packets per second, e.g. 128 * 8 * 20 = 20480.
		Debug.debug("Send packet bandwidth " + (sendPacketSize * 8) * sustainedPPS);
		Debug.debug("Received packet bandwidth " + (recvPacketSize * 8) * sustainedPPS);
		Debug.debug("Send packet size " + sendPacketSize);
		Debug.debug("Received packet size " + recvPacketSize);
		Debug.debug("CP+1RTT " + rttArray[0]);
		Debug.debug("Maximum RTT " + maxRTT);
		Debug.debug("Minimum RTT " + minRTT);
		Debug.debug("SteadyState " + steadyStateTime);
		// The first probe pays the radio's wake-up delay plus one RTT, so subtracting the fastest
		// RTT leaves an estimate of that delay, e.g. 2100 - 90 = 2010.
		Debug.debug("CP Latency (Aprox) " + (rttArray[0] - minRTT));

		for (int i = 0; i < rttArray.length; i++) {
			Debug.debug("Send,Recv,Latency,Tech [" + i + "]: " + sendTimestampArray[i] + "," + recvTimestampArray[i] + "," + rttArray[i] + ","
					+ connectivityType[i]);
		}

		// Upload Data
		try {
			String latencySeries = "";

			// Each line carries index/send time/RTT/network type, so unanswered probes are sent
			// with an RTT of -1.
			for (int i = 0; i < rttArray.length; i++) {
				latencySeries += "dgCP=" + i + "/" + sendTimestampArray[i] + "/" + rttArray[i] + "/" + connectivityType[i] + "\n";
			}
			// Any upload failure is swallowed, so the test still returns success.
			HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID + "/key=control_plane_events",
					latencySeries + "\n");
		} catch (Exception e) {
		}
		Debug.debug("Test finnished");
		return TEST_SUCCESS;

	}

	/**
	 * Generate the post results string to be sent to the server
	 * 
	 * @return the post results string
	 */
	@Override
	public String getPostResults() {
		StringBuffer sb = new StringBuffer();
		sb.append("sentPacketsCP=" + sendCount + "\n");
		sb.append("receivedPacketsCP=" + recvCount + "\n");
		sb.append("avgRTTCP=" + avgRTT + "\n");
		sb.append("sustainedRTTCP=" + sustainedRTT + "\n");
		sb.append("lossBurstCP=" + lossBurstCount + "\n");
		sb.append("sustainedPPSCP=" + sustainedPPS + "\n");
		sb.append("uplinkBWCP=" + (sendPacketSize * 8) * sustainedPPS + "\n");
		sb.append("downlinkBWCP=" + (recvPacketSize * 8) * sustainedPPS + "\n");
		// Reads rttArray[0], so runImpl must have filled the array first.
		sb.append("cpLatencyWith1RTTCP=" + rttArray[0] + "\n");
		sb.append("approxCPLatencyCP=" + (rttArray[0] - minRTT) + "\n");
		sb.append("maxRTTCP=" + maxRTT + "\n");
		sb.append("minRTTCP=" + minRTT + "\n");
		sb.append("steadyStateCP=" + steadyStateTime + "\n");
		return sb.toString();
	}

	/**
	 * Sleeps one polling interval before each check, so it never returns at once. It returns true
	 * once 12000 ms have passed since TestState.lastTrafficEvent and hasTraffic is false. It
	 * returns false if the sleep is interrupted or the total wait exceeds MAX_WAITING_TIME. The
	 * idle test runs first, so a poll that meets both conditions returns true.
	 */
	public boolean waitForIdleInterface() {
		long waitStart = (new Date()).getTime();
		boolean idle = true;

		do {
			try {
				Thread.sleep(CellularTestConfig.POLLING_INTERVAL);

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
