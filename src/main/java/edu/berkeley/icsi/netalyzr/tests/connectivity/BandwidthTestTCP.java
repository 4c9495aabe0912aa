package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.tests.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;

/**
 * TCP throughput over parallel streams to the bandwidth server. Each stream first sends
 * "UPLINK <ms>" or "DOWNLINK <ms>" and a newline; on UPLINK it then writes packetSize-byte
 * blocks, on DOWNLINK it reads what the server sends, until maxDuration ms have passed.
 */
public class BandwidthTestTCP {
	private static final int CONN_TIMEOUT = 5000;

	private String host;
	private String direction;
	private int nStreams;
	private int port;
	private int packetSize;
	private int maxDuration;
	private int reportGran;
	private CountDownLatch latch;
	/** Bytes moved by each stream in each reportGran ms slot; -1 for a stream that failed. */
	private long[][] bytesBySlot;

	public BandwidthTestTCP(String host, String direction, int nStreams, int port, int packetSize,
			int maxDuration, int reportGran, CountDownLatch latch) {
		this.host = host;
		this.direction = direction;
		this.nStreams = nStreams;
		this.port = port;
		this.packetSize = packetSize;
		this.maxDuration = maxDuration;
		this.reportGran = reportGran;
		this.latch = latch;
		// Slot count rounds up, so a partial last slot still gets one: 10000 ms at 1000 ms per
		// slot gives 10 slots, 10500 ms gives 11.
		bytesBySlot = new long[nStreams][(maxDuration + reportGran - 1) / reportGran];
	}

	/**
	 * Runs the streams, waits for them, counts the latch down once and returns
	 * "<direction> streams=<working streams> bytes=<total> kbps=<rate> bySlot=<bytes per slot,...>".
	 * Throws when no stream could be run.
	 */
	public String startThreads() throws Exception {
		try {
			Thread[] threads = new Thread[nStreams];
			for (int i = 0; i < nStreams; i++) {
				final int id = i;
				threads[i] = new Thread() {
					public void run() {
						stream(id);
					}
				};
				// Daemon threads do not keep the JVM alive, so a stream still blocked in I/O
				// cannot hold up exit.
				threads[i].setDaemon(true);
				threads[i].start();
			}
			for (int i = 0; i < nStreams; i++) {
				// Each join is bounded by the test time plus the connect timeout plus 5 s. A
				// stream still running after that is summed with whatever its slots hold by then.
				threads[i].join(maxDuration + CONN_TIMEOUT + 5000);
			}
			long total = 0;
			int working = 0;
			long[] aggr = new long[bytesBySlot.length == 0 ? 0 : bytesBySlot[0].length];
			for (int i = 0; i < nStreams; i++) {
				// A failed stream carries -1 in slot 0 and is left out entirely, along with any
				// bytes it had counted before failing.
				if (bytesBySlot[i].length > 0 && bytesBySlot[i][0] < 0) {
					continue;
				}
				working++;
				for (int j = 0; j < aggr.length; j++) {
					aggr[j] += bytesBySlot[i][j];
					total += bytesBySlot[i][j];
				}
			}
			if (working == 0) {
				throw new IOException("no " + direction + " stream to " + host + ":" + port + " worked");
			}
			StringBuilder res = new StringBuilder(direction + " streams=" + working + " bytes=" + total + " kbps="
					+ (maxDuration > 0 ? total * 8 / maxDuration : 0) + " bySlot=");
			for (int j = 0; j < aggr.length; j++) {
				res.append(j > 0 ? "," : "").append(aggr[j]);
			}
			return res.toString();
		} finally {
			// Counted down on every exit, including the no-working-stream exception, so a waiter
			// on the latch is always released.
			latch.countDown();
		}
	}

	private void stream(int id) {
		long[] slots = bytesBySlot[id];
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONN_TIMEOUT);
			// A short read timeout makes a DOWNLINK read return at least every reportGran ms, so
			// the loop can check the clock. The value is at least 1 because 0 would mean wait
			// forever.
			s.setSoTimeout(Math.max(1, reportGran));
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			boolean up = direction.equals("UPLINK");
			out.write(((up ? "UPLINK " : "DOWNLINK ") + maxDuration + "\n").getBytes());
			byte[] buf = new byte[Math.max(1, packetSize)];
			long start = System.currentTimeMillis();
			long now;
			while ((now = System.currentTimeMillis()) - start < maxDuration) {
				int n = buf.length;
				if (up) {
					out.write(buf);
				} else {
					try {
						n = in.read(buf);
					} catch (SocketTimeoutException e) {
						// A timeout only means no data in this slot; the loop condition decides
						// when to stop.
						continue;
					}
					if (n < 0) {
						break;
					}
				}
				// The slot comes from the time taken before the write or read. Bytes whose slot
				// falls past the end of the array are not counted.
				int slot = (int) ((now - start) / reportGran);
				if (slot < slots.length) {
					slots[slot] += n;
				}
			}
		} catch (IOException e) {
			Debug.debug("Bandwidth stream " + id + " to " + host + ":" + port + " failed: " + e);
			if (slots.length > 0) {
				slots[0] = -1;
			}
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				Debug.debug("Caught exception on closing " + e);
			}
		}
	}
}
