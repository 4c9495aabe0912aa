package edu.berkeley.icsi.netalyzr.tests;

import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

/**
 * A train of UDP probes to the backend's UDP_BUFFER_PORT. Each probe is "elapsedMs sendIndex
 * recvSize slug"; the reply, padded to recvSize, echoes the elapsed time in field 0 and the index
 * in field 2 and holds the server's count of probes received in field 4. From the replies it
 * derives RTT, loss burst, reordering, duplicate and sustained rate figures.
 */
public class NetProbeStats {
	public int sendCount;
	public long recvCount;
	public long serverRecvCount;
	public float avgRTT;
	public float maxRTT;
	public float sustainedRTT;
	private String host;
	private int port;
	private int sendRate, sendTime;
	private int sendSize, recvSize;
	public int sendPacketSize, recvPacketSize;
	private String sendSlug;
	private int maxSend;
	private boolean background;
	/** Per probe index: RTT, send and receive time in ms since the start (-1 = none), network type. */
	public long[] rttArray;
	public long[] sendTimestampArray;
	public long[] recvTimestampArray;
	public String[] connectivityType;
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

	/**
	 * Probes every rateMs in the background until a ping test starts (TestState.startedPingTest).
	 */
	public NetProbeStats(String host, int port, int rateMs) {
		// The train ends when a ping test starts or after 30000 probes. With sendTime 0, replies
		// are then drained for only about 3 s.
		this(host, port, rateMs, 0, 30000, 0, 0, true);
	}

	/**
	 * Sends nProbes probes, one every rateMs. sendTime is rounded down, so the probe count, not the
	 * time, ends the sending.
	 */
	public NetProbeStats(String host, int port, int rateMs, int nProbes) {
		// Example: 5 probes at 300 ms give sendTime 1500/1000 = 1 s, shorter than the roughly 1.2
		// s the probes take.
		this(host, port, rateMs, (nProbes * rateMs) / 1000, nProbes, 0, 0, false);
	}

	/**
	 * Probes for sendTimeSec seconds, one every rateMs (0 = as fast as possible), with sendSize
	 * bytes of padding and asking for replies of recvSize bytes.
	 */
	public NetProbeStats(String host, int port, int rateMs, int sendTimeSec, int sendSize, int recvSize) {
		// Example: 10 s at 50 ms gives maxSend 200. With rateMs 0, maxSend is 0, so no per-probe
		// times are kept.
		this(host, port, rateMs, sendTimeSec, rateMs == 0 ? 0 : (sendTimeSec * 1000) / rateMs, sendSize, recvSize, false);
	}

	private NetProbeStats(String host, int port, int sendRate, int sendTime, int maxSend, int sendSize, int recvSize,
			boolean background) {
		// Stays -1 if no reply arrives while sending.
		maxRTT = -1;
		// Packet IDs at or above dupRange are not tracked for duplicates or loss bursts.
		dupRange = 30000;
		dupData = new boolean[dupRange];
		dupCount = 0;
		reorderCount = 0;
		// Starting at -1 means the first reply is never counted as reordered.
		reorderIndex = -1;
		lossBurstCount = 0;
		lossBurstLength = 0;

		this.host = host;
		this.port = port;
		// NB: This is between send packets and not the time it takes to receive
		// a response.
		this.sendRate = sendRate;
		this.sendTime = sendTime; // In seconds.
		// Caps the probes and sizes the per-probe arrays; with sendRate 0 it is 0 and time alone
		// ends the probing.
		this.maxSend = maxSend;
		this.background = background;

		rttArray = new long[maxSend];
		sendTimestampArray = new long[maxSend];
		recvTimestampArray = new long[maxSend];
		connectivityType = new String[maxSend];
		this.sendSize = sendSize;
		this.recvSize = recvSize;
		sendSlug = "";
		serverRecvCount = 0;

		for (int i = 0; i < sendSize; i++) {
			// The slug is sendSize dots, so each probe is the header text plus sendSize bytes of padding.
			sendSlug += ".";
		}

		// -1 marks a probe that was never sent or never answered; "na" marks one never sent.
		for (int i = 0; i < maxSend; i++) {
			rttArray[i] = -1;
			sendTimestampArray[i] = -1;
			recvTimestampArray[i] = -1;
			connectivityType[i] = "na";
		}
	}

	/**
	 * Runs the probe train and sets status (4 = done, 2 = failed).
	 */
	public void run() {
		status = probe();
	}

	private int probe() {
		InetAddress serverIP;
		try {
			serverIP = InetAddress.getByName(host);
		} catch (IOException e) {
			Debug.debug("Unknown probe server " + host);
			return Test.TEST_ERROR;
		}
		sendCount = 0;
		recvCount = 0;
		// Reads 2 while probing runs; run stores the final result.
		status = Test.TEST_ERROR;
		long rttCount = 0;
		long sustainedRttCount = 0;
		long ppsCount = 0;
		// Date gives wall-clock ms; every stored time is relative to startTime.
		long startTime = new Date().getTime();
		long currentTime = new Date().getTime();

		Debug.debug("Start time is " + startTime);
		Debug.debug("Remote server is " + host);
		Debug.debug("Remote port is " + port);

		DatagramSocket socket;
		// A reply longer than 2048 bytes is cut to the buffer.
		byte[] bufIn = new byte[2048];
		try {
			socket = new DatagramSocket();
			// A 1 ms receive timeout lets one loop interleave paced sends with polling for
			// replies.
			socket.setSoTimeout(1);
		} catch (SocketException e) {
			Debug.debug("Test aborted due to socket exception");
			return Test.TEST_ERROR;
		}

		// With lastSend 0, the first probe goes out at once.
		long lastSend = 0;
		recvPacketSize = 0;

		try {

			// In the background the probes go on until a ping test starts; otherwise until maxSend
			// probes are out and sendTime has passed.
			while (background ? !TestState.startedPingTest && sendCount < maxSend : sendCount < maxSend || (currentTime - startTime) < (sendTime * 1000)) {
				currentTime = new Date().getTime();

				// correction is never assigned, so it stays 0 and probes go out once more than
				// sendRate ms has passed.
				if (sendRate == 0 || (currentTime - lastSend) > (sendRate - correction)) {
					// Layout is "elapsedMs sendIndex recvSize slug"; the reply is parsed as fields
					// 0, 2 and 4, so the server's echo format must keep those positions.
					String message = ((currentTime - startTime) + " " + (sendCount) + " " + recvSize + " " + sendSlug); // Assemble a UDP packet
					// Once maxSend is reached but sendTime has not passed, probes keep going out
					// with IDs beyond the arrays; only their sending is counted.
					if (sendCount < maxSend) {
						sendTimestampArray[sendCount] = currentTime - startTime;
						connectivityType[sendCount] = CellularUtils.getNetworkType();
					}
					try {
						// message.length() counts chars, which matches the byte count only while
						// the message is single-byte text.
						socket.send(new DatagramPacket(message.getBytes(), message.length(), serverIP, port));
					} catch (IOException e) {
						Debug.debug("Send. IOException");
					} catch (Exception e) {
						Debug.debug("Send. Exception");
					}

					// Counted even when the send threw, so a failed send shows up as a loss.
					sendCount++;
					sendPacketSize = message.length();
					lastSend = currentTime;
				}

				try {
					DatagramPacket reply = new DatagramPacket(bufIn, 2048);
					// Waits at most 1 ms. A timeout lands in the empty catch, and the loop goes
					// back to sending.
					socket.receive(reply);

					// Measured from the same start as the echoed send time, so the difference
					// between them is the RTT.
					long deltaTime = new Date().getTime() - startTime;

					String replyText = new String(bufIn, 0, reply.getLength());
					String fields[] = replyText.split(" ");

					// A reply with fewer than five fields throws here and is skipped without being
					// counted.
					int sentTime = Utils.parseInt(fields[0]);
					int serverCount = Utils.parseInt(fields[4]);
					int packetID = Utils.parseInt(fields[2]);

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
					// Keeps the highest count seen, since replies may arrive out of order.
					if (serverCount > serverRecvCount) {
						serverRecvCount = serverCount;
					}

					// A negative echoed time aborts the whole probe with status 2 without closing
					// the socket.
					if (sentTime < 0) // Some issue decoding the request
					{
						return Test.TEST_ERROR;
					}
					if (deltaTime - sentTime > maxRTT) {
						maxRTT = deltaTime - sentTime;
					}
					// Every reply, duplicates included, counts toward the average.
					rttCount += (deltaTime - sentTime);
					// Replies with IDs beyond the arrays still count toward the averages but keep
					// no per-probe entry.
					if (packetID < rttArray.length) {
						rttArray[packetID] = deltaTime - sentTime;
						recvTimestampArray[packetID] = deltaTime;
					}
					// Keeps the size of the last non-empty reply.
					if (reply.getLength() != 0) {
						recvPacketSize = reply.getLength();
					}

					// Begin SustainedPPS stuff here
					if (deltaTime >= (sendTime * 500)) {
						ppsCount++; // Should equal to number of packets
									// received since sendTime*500
						sustainedRttCount += (deltaTime - sentTime);
					}

					// Duplicates are counted too, so recvCount can exceed sendCount.
					recvCount++;
				} catch (SocketTimeoutException e) {

				} catch (Exception e) {
					Debug.debug("Recv. Exception " + e.getMessage());
				}

				currentTime = new Date().getTime();
			}
			// Marks when sending stopped; the drain loop runs until at least 3 s past it.
			long loopTime = new Date().getTime();
			Debug.debug("All packets sent, waiting for the last responses");
			// Keeps receiving until 2 * sendTime after start; the loopTime clause holds only while
			// loopTime is within 3 s after currentTime.
			while (((currentTime - startTime) < (sendTime * 2000) || loopTime > (currentTime - 3000))) {
				try {
					DatagramPacket reply = new DatagramPacket(bufIn, 2048);
					socket.receive(reply);

					// Replies read here do not update maxRTT or the sustained figures.
					if (reply.getLength() != 0) {
						recvPacketSize = reply.getLength();
					}
					long deltaTime = new Date().getTime() - startTime;

					String replyText = new String(bufIn, 0, reply.getLength());
					String fields[] = replyText.split(" ");
					int sentTime = Utils.parseInt(fields[0]);
					int serverCount = Utils.parseInt(fields[4]);
					int packetID = Utils.parseInt(fields[2]);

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
						return Test.TEST_ERROR;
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
				// A received ID ends any burst in progress.
				if (dupData[i] == true) {
					inBurst = false;
				} else {
					if (dupData[i] == false && dupData[i - 1] == false && dupData[i - 2] == false) {
						if (inBurst) {
							// Each further consecutive loss adds one: IDs 5 to 9 missing make one
							// burst of length 5.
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
			status = Test.TEST_ERROR;
			return Test.TEST_ERROR;
		}
		socket.close();

		// If no replies arrived, recvCount is 0 and the float division gives NaN rather than
		// throwing.
		avgRTT = (float) rttCount / (float) recvCount;
		// The sustained window is half of sendTime, so with 12 s this divides by 6 (in the
		// background sendTime is 0 and these two figures are not used).
		sustainedPPS = ((float) ppsCount) / ((float) (sendTime * 0.5)); // Note
																		// sendTime
																		// is
																		// already
																		// in
																		// seconds
		sustainedRTT = ((float) sustainedRttCount) / ((float) ppsCount);
		// sustainedRTT is NaN when no reply arrived in the second half, because ppsCount is then
		// 0.
		return Test.TEST_SUCCESS;
	}
}
