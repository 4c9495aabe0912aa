package edu.berkeley.icsi.netalyzr.tests.connectivity;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * TCP reachability checks, and the only place that records TCP setup latencies in TestState.
 */
public class TCPUtils {
	private static final String TAG = "NETALYZR_TCP";
	private static final int CONN_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 5000;

	public static int checkTCP(String host, int port, TCPTestArgs args) {
		return checkTCP(host, port, args, true);
	}

	public static int checkTCP(String host, int port, TCPTestArgs args, boolean recordLatency) {
		InetAddress addr;
		try {
			addr = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			Debug.debug("Unknown host " + host);
			// 10 is returned for a name that does not resolve; no connection is tried.
			return 10;
		}
		return checkTCP(addr, port, args, recordLatency);
	}

	/**
	 * Connects to server:port and reads the server's first line (at most args.readLen bytes) into
	 * args.recvData. Returns 4 when that data contains args.match, 66 when the connection gave
	 * other data or none, 2 when it could not be made. With recordLatency the setup time goes to
	 * TestState: the first connection to a port in tcpFirstSetupLatency, later ones in
	 * tcpSetupLatency, and every one to tcpSetups as "address|ms,".
	 */
	public static int checkTCP(InetAddress server, int port, TCPTestArgs args, boolean recordLatency) {
		InetSocketAddress saddr = new InetSocketAddress(server, port);
		Socket s = new Socket();
		try {
			long start = System.currentTimeMillis();
			try {
				s.connect(saddr, CONN_TIMEOUT);
			} catch (IOException e) {
				Debug.debug("Could not connect to " + saddr + ": " + e);
				// A failed connect records no latency.
				return Test.TEST_ERROR;
			}
			// Only the connect is timed; reading the server's data is not included.
			long setupTime = System.currentTimeMillis() - start;
			if (recordLatency) {
				recordSetup(saddr, port, setupTime);
			}
			args.localAddr = s.getLocalAddress().getHostAddress();
			args.remoteAddr = s.getInetAddress().getHostAddress();

			// At least one byte, so a readLen of 0 still reads.
			byte[] buf = new byte[Math.max(1, args.readLen)];
			int len = 0;
			try {
				s.setSoTimeout(READ_TIMEOUT);
				InputStream in = s.getInputStream();
				// Stops when the buffer is full, the stream ends, or a read leaves a newline as
				// the last byte. Bytes after a newline in the same read stay in recvData.
				while (len < buf.length && (len == 0 || buf[len - 1] != '\n')) {
					int n = in.read(buf, len, buf.length - len);
					if (n < 0) {
						break;
					}
					len += n;
				}
			} catch (SocketTimeoutException e) {
				Debug.debug("No more data from " + saddr);
			} catch (IOException e) {
				Debug.debug("Reading from " + saddr + " failed: " + e);
			}
			// Decoded with the platform default charset; the newline, if any, is kept.
			args.recvData = len > 0 ? new String(buf, 0, len) : null;
			if (args.recvData != null && args.match != null && args.recvData.contains(args.match)) {
				return Test.TEST_SUCCESS;
			}
			// Connected but no match, no data, or no match text given.
			return 66;
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				Debug.debug("Caught exception on closing " + e);
			}
		}
	}

	/**
	 * Synchronized because the counters and the port set are read, incremented and written
	 * together across threads. Past maxTcpSetupCount the latency arrays are left alone, but
	 * tcpSetups still grows.
	 */
	private static synchronized void recordSetup(InetSocketAddress saddr, int port, long setupTime) {
		// Keyed by port alone: a first connection to the same port on another host counts as a
		// later one.
		if (!TestState.contactedTcpPorts.contains(port)) {
			TestState.contactedTcpPorts.add(port);
			if (TestState.tcpFirstSetupCount < TestState.maxTcpSetupCount) {
				TestState.tcpFirstSetupLatency[TestState.tcpFirstSetupCount++] = setupTime;
			}
		} else if (TestState.tcpSetupCount < TestState.maxTcpSetupCount) {
			TestState.tcpSetupLatency[TestState.tcpSetupCount++] = setupTime;
		}
		// saddr's string form, e.g. "host/address:port|42,".
		TestState.tcpSetups += saddr + "|" + setupTime + ",";
	}

	/**
	 * Returns the connect duration to domainIP:port in milliseconds, or -1 on a null address, a
	 * timeout or any other connect failure; label tags the log lines.
	 */
	public static long connectTCP_Cellular(InetAddress domainIP, int port, int timeoutMs, String label) {
		// Stays -1 for a null address.
		long connectionTime = -1;

		if (domainIP != null) {

			InetSocketAddress addr = new InetSocketAddress(domainIP, port);

			Socket testConn = new Socket();
			// Timing starts just before connect() and ends after close(), so the measured
			// value also includes the close.
			connectionTime = System.currentTimeMillis();
			try {
				testConn.connect(addr, timeoutMs);
			} catch (IOException e1) {
				/* Connection attempt failed, return -1 */
				Log.i(TAG, label + " error: " + e1.getMessage());
				connectionTime = -1;
				/* Release connection attempt */
				try {
					// Closed on the failure path too, so no socket is left open when a connect
					// attempt fails.
					testConn.close();
				} catch (IOException e) {
					Log.i(TAG, "Error: " + e.getMessage());
				}
				return connectionTime;
			}

			try {
				testConn.close();
			} catch (Exception e) {
				Debug.debug("Caught exception on closing " + e);
			}

			// Before this line connectionTime still holds the start time; here it becomes the
			// elapsed ms.
			connectionTime = System.currentTimeMillis() - connectionTime;
		}

		return connectionTime;
	}
}
