package edu.berkeley.icsi.netalyzr.tests.cellular;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

/**
 * Sends a stream of small UDP probes after waiting for the radio to go idle, and derives RTT, loss
 * burst, reordering, duplicate and sustained rate figures from the echoed replies.
 */
public class ControlPlaneTest extends Test {
	public int sendCount;
	public long recvCount;
	public long serverRecvCount;
	public float avgRTT;
	public float maxRTT;
	public float minRTT;
	public float sustainedRTT;
	long steadyStateTime = 0;
	private InetAddress serverIP; // UDP server's port and address
	private int port;
	private int sendRate, sendTime;
	private int sendSize, recvSize;
	public int sendPacketSize, recvPacketSize;
	private String sendSlug;
	private int maxSend;
	private long[] rttArray;
	private long[] sendTimestampArray;
	private long[] recvTimestampArray;
	private String[] connectivityType;
	private static final String TAG = "NETALYZR_CONTROLPLANEUDP";
	private int correction;
	private boolean[] dupData;
	private int dupRange;
	public long dupCount;
	public long reorderCount;
	private int reorderIndex;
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
		// Packet IDs at or above dupRange are not tracked for duplicates or loss bursts.
		dupRange = 30000;
		dupData = new boolean[dupRange];
		dupCount = 0;
		reorderCount = 0;
		reorderIndex = -1;
		lossBurstCount = 0;
		lossBurstLength = 0;

		serverIP = TestState.debugServer;
		if (serverIP == null) {
			try {
				TestState.debugServer = InetAddress.getByName(TestState.serverName);
				serverIP = TestState.debugServer;
			} catch (Exception e) {
				TestState.debugServer = null;
				// Leaves serverIP null and skips the rest of setup, so the arrays stay unallocated
				// for runImpl.
				return;
			}
		}

		port = Utils.parseInt(TestState.shell.getParameter("UDP_BUFFER_PORT"));
		// NB: This is between send packets and not the time it takes to receive
		// a response.
		sendRate = 50;
		sendTime = 12; // In seconds.
		// With 50 ms spacing over 12 s this gives 240 probes, which sizes every per-packet array.
		maxSend = (sendTime * 1000) / sendRate;

		rttArray = new long[maxSend];
		sendTimestampArray = new long[maxSend];
		recvTimestampArray = new long[maxSend];
		connectivityType = new String[maxSend];
		sendSize = 128;
		recvSize = 128;
		sendSlug = "";
		serverRecvCount = 0;

		for (int i = 0; i < sendSize; i++) {
			// The slug is 128 dots, so each probe is the header text plus 128 bytes of padding.
			sendSlug += ".";
		}

		for (int i = 0; i < maxSend; i++) {
			rttArray[i] = -1;
			sendTimestampArray[i] = -1;
			recvTimestampArray[i] = -1;
			connectivityType[i] = "na";
		}

		// Hard timeout: 80s for the idle wait plus twice the send time
		// Note: Send time is in seconds. No dividing by 1000 necessary
		timeout = 80000 + sendTime * 2000;
	}

	@Override
	public int runImpl() {
		if (!waitForIdleInterface()) {
			Debug.debug("Error. Radio couldn't be set IDLE during the execution time so results may be biased.");
			return 2;
		} else {
			Debug.debug("Radio should be idle! Running " + testName);
		}
		sendCount = 0;
		recvCount = 0;
		status = 2;
		long rttCount = 0;
		long sustainedRttCount = 0;
		long ppsCount = 0;
		long startTime = new Date().getTime();
		long currentTime = new Date().getTime();

		Debug.debug("Start time is " + startTime);
		Debug.debug("Remote server is " + TestState.serverName);
		Debug.debug("Remote port is " + port);

		DatagramSocket socket;
		byte[] bufIn = new byte[2048];
		try {
			socket = new DatagramSocket();
			// A 1 ms receive timeout lets one loop interleave paced sends with polling for
			// replies.
			socket.setSoTimeout(1);
		} catch (SocketException e) {
			Debug.debug("Test aborted due to socket exception");
			return 2;
		}

		long lastSend = 0;
		recvPacketSize = 0;

		try {

			// The sendCount < maxSend term keeps sendTimestampArray[sendCount] in bounds only if
			// elapsed time ends the loop first; the time clause can keep the loop going after 240
			// sends.
			while (!TestState.startedPingTest && sendCount < maxSend || sendCount < maxSend || (currentTime - startTime) < (sendTime * 1000)) {
				currentTime = new Date().getTime();

				// correction is never assigned, so it stays 0 and probes go out once more than 50
				// ms has passed.
				if (sendRate == 0 || (currentTime - lastSend) > (sendRate - correction)) {
					// Layout is "elapsedMs sendIndex recvSize slug"; the reply is parsed as fields
					// 0, 2 and 4, so the server's echo format must keep those positions.
					String message = ((currentTime - startTime) + " " + (sendCount) + " " + recvSize + " " + sendSlug); // Assemble a UDP packet
					sendTimestampArray[sendCount] = currentTime - startTime;
					connectivityType[sendCount] = CellularUtils.getNetworkType();
					try {
						// message.length() counts chars, which matches the byte count only while
						// the message is single-byte text.
						socket.send(new DatagramPacket(message.getBytes(), message.length(), serverIP, port));
					} catch (IOException e) {
						Debug.debug("Send. IOException");
					} catch (Exception e) {
						Debug.debug("Send. Exception");
					}

					sendCount++;
					sendPacketSize = message.length();
					lastSend = currentTime;
				}

				try {
					DatagramPacket d = new DatagramPacket(bufIn, 2048);
					socket.receive(d);

					long deltaTime = new Date().getTime() - startTime;

					// The whole 2048-byte buffer is decoded, so bytes past d.getLength() from
					// earlier replies can end up in trailing fields.
					String s = new String(bufIn);
					String t[] = s.split(" ");

					int sentTime = Utils.parseInt(t[0]);
					int serverCount = Utils.parseInt(t[4]);
					int packetID = Utils.parseInt(t[2]);

					// Any ID lower than the last one seen counts as a reordering, so one late
					// packet counts once, not per overtaken packet.
					if (packetID < reorderIndex) {
						reorderCount++;
						Debug.debug("Packet reordering observed");
					}

					reorderIndex = packetID;

					if (packetID < dupRange) {
						if (dupData[packetID]) {
							Debug.debug("Duplicate packet received");
							dupCount++;
						}
					}

					if (packetID < dupRange) {
						dupData[packetID] = true;
					}
					if (serverCount > serverRecvCount) {
						serverRecvCount = serverCount;
					}

					// A negative echoed time aborts the whole test with status 2 without closing
					// the socket.
					if (sentTime < 0) // Some issue decoding the request
					{
						return 2;
					}
					if (deltaTime - sentTime > maxRTT) {
						maxRTT = deltaTime - sentTime;
					}
					rttCount += (deltaTime - sentTime);
					if (packetID < rttArray.length) {
						rttArray[packetID] = deltaTime - sentTime;
						recvTimestampArray[packetID] = deltaTime;
					}
					if (d.getLength() != 0) {
						recvPacketSize = d.getLength();
					}

					// Begin SustainedPPS stuff here
					if (deltaTime >= (sendTime * 500)) {
						ppsCount++; // Should equal to number of packets
									// received since sendTime*500
						sustainedRttCount += (deltaTime - sentTime);
					}

					recvCount++;
				} catch (SocketTimeoutException e) {

				} catch (Exception e) {
					Debug.debug("Recv. Exception " + e.getMessage());
				}

				currentTime = new Date().getTime();
			}
			long loopTime = new Date().getTime();
			Debug.debug("All packets sent, waiting for the last responses");
			// Keeps receiving until 24 s after start; the loopTime clause holds only while
			// loopTime is within 3 s after currentTime.
			while (((currentTime - startTime) < (sendTime * 2000) || loopTime > (currentTime - 3000))) {
				try {
					DatagramPacket d = new DatagramPacket(bufIn, 2048);
					socket.receive(d);

					if (d.getLength() != 0) {
						recvPacketSize = d.getLength();
					}
					long deltaTime = new Date().getTime() - startTime;

					String s = new String(bufIn);
					String t[] = s.split(" ");
					int sentTime = Utils.parseInt(t[0]);
					int serverCount = Utils.parseInt(t[4]);
					int packetID = Utils.parseInt(t[2]);

					if (packetID < reorderIndex) {
						reorderCount++;
						Debug.debug("Packet reordering observed");
					}
					if (packetID < rttArray.length) {
						rttArray[packetID] = deltaTime - sentTime;
						recvTimestampArray[packetID] = deltaTime;
					}
					reorderIndex = packetID;

					if (packetID < dupRange) {
						if (dupData[packetID]) {
							Debug.debug("Duplicate packet received");
							dupCount++;
						}
					}

					if (packetID < dupRange) {
						dupData[packetID] = true;
					}
					if (serverCount > serverRecvCount) {
						serverRecvCount = serverCount;
					}

					if (sentTime < 0) {
						return 2;
					}

					rttCount += (deltaTime - sentTime);
					recvCount++;
				} catch (SocketTimeoutException e) {

				} catch (Exception e) {

				}
				currentTime = new Date().getTime();
			}
			int i;
			Debug.debug("Now counting up bursts on loss");
			boolean inBurst = false;
			long currentBurst = 0;
			// Starts at 2 because a loss burst needs three consecutive missing IDs, so i-1 and i-2
			// must exist.
			for (i = 2; i < sendCount && i < dupRange; i++) {
				if (dupData[i] == true) {
					inBurst = false;
				} else {
					if (dupData[i] == false && dupData[i - 1] == false && dupData[i - 2] == false) {
						if (inBurst) {
							currentBurst++;
							if (currentBurst > lossBurstLength) {
								lossBurstLength = currentBurst;
							}
						} else {
							inBurst = true;
							// A burst is first counted when its third consecutive loss is seen, so
							// its length starts at 3.
							currentBurst = 3;
							lossBurstCount++;
							if (lossBurstLength < 3) {
								lossBurstLength = 3;
							}
						}
					}
				}
			}
			Debug.debug("Probing done");
		} catch (Exception e) {
			Debug.debug("Probing process caught IOException!");
			status = 2;
			return 2;
		}
		socket.close();

		// If no replies arrived, recvCount is 0 and the float division gives NaN rather than
		// throwing.
		avgRTT = (float) rttCount / (float) recvCount;
		// The sustained window is half of sendTime, so with 12 s this divides by 6.
		sustainedPPS = ((float) ppsCount) / ((float) (sendTime * 0.5)); // Note
																		// sendTime
																		// is
																		// already
																		// in
																		// seconds
		sustainedRTT = ((float) sustainedRttCount) / ((float) ppsCount);

		minRTT = maxRTT;
		// Using latency number to find CP steady state time
		for (int i = 0; i < rttArray.length; i++) {
			// Takes the send time of the first probe whose RTT is below 110% of the sustained RTT;
			// unanswered probes hold -1 and also pass this test.
			if (((float) rttArray[i]) < (1.1 * sustainedRTT) & steadyStateTime == 0) {
				steadyStateTime = sendTimestampArray[i];
			}
			// Ignores -1 entries for probes with no reply; if none arrived minRTT stays at maxRTT,
			// which is -1.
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
		Debug.debug("Send packet bandwidth " + (sendPacketSize * 8) * sustainedPPS);
		Debug.debug("Received packet bandwidth " + (recvPacketSize * 8) * sustainedPPS);
		Debug.debug("Send packet size " + sendPacketSize);
		Debug.debug("Received packet size " + recvPacketSize);
		Debug.debug("CP+1RTT " + rttArray[0]);
		Debug.debug("Maximum RTT " + maxRTT);
		Debug.debug("Minimum RTT " + minRTT);
		Debug.debug("SteadyState " + steadyStateTime);
		// The first probe pays for the radio leaving idle, so its RTT minus the best RTT
		// approximates the control-plane delay.
		Debug.debug("CP Latency (Aprox) " + (rttArray[0] - minRTT));

		for (int i = 0; i < rttArray.length; i++) {
			Debug.debug("Send,Recv,Latency,Tech [" + i + "]: " + sendTimestampArray[i] + "," + recvTimestampArray[i] + "," + rttArray[i] + ","
					+ connectivityType[i]);
		}

		// Upload Data
		try {
			String latencySeries = "";

			for (int i = 0; i < rttArray.length; i++) {
				latencySeries += "dgCP=" + i + "/" + sendTimestampArray[i] + "/" + rttArray[i] + "/" + connectivityType[i] + "\n";
			}
			HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID + "/key=control_plane_events",
					latencySeries + "\n");
		} catch (Exception e) {
		}
		Debug.debug("Test finnished");
		return 4;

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
		sb.append("cpLatencyWith1RTTCP=" + rttArray[0] + "\n");
		sb.append("approxCPLatencyCP=" + (rttArray[0] - minRTT) + "\n");
		sb.append("maxRTTCP=" + maxRTT + "\n");
		sb.append("minRTTCP=" + minRTT + "\n");
		sb.append("steadyStateCP=" + steadyStateTime + "\n");
		return sb.toString();
	}

	public boolean waitForIdleInterface() {
		long currentTestTime = (new Date()).getTime();
		boolean idle = true;

		do {
			try {
				Thread.sleep(250);

			} catch (Exception e) {
				return false;
			}
			long deltaFullTest = (new Date()).getTime() - currentTestTime;
			long deltaRNC = (new Date()).getTime() - TestState.lastTrafficEvent;

			// Idle once no traffic has been seen for 12s
			if (deltaRNC >= 12000 & !TestState.hasTraffic) {
				return idle;
			}

			// MAX 80s!!
			if (deltaFullTest > 80000) {
				idle = false;
				return idle;
			}
		} while (true);
	}
}
