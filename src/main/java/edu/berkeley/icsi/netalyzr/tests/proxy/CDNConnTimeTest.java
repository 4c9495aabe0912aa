/*
 * Measures TCP connect times to CDN addresses that were already resolved and stored in TestState,
 * for two service labels and two resolver labels, over IPv4 and, where supported, IPv6, each on
 * ports 80 and 443. Each address and port pair becomes a SampleContainer run on a cached thread
 * pool. Each worker makes MAX_CONN_ATTEMPTS connects and returns three key=value lines. runImpl
 * waits on every future in submission order and appends the lines to the static retVal buffer,
 * which init resets and getPostResults reports.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;
import edu.berkeley.icsi.netalyzr.tests.connectivity.TCPUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.ArrayUtils;

public class CDNConnTimeTest extends Test {

	/* Number of sample attempts to take per address and port */
	private static final int MAX_CONN_ATTEMPTS = 7;

	/* Number of milliseconds to wait before marking a connection as failed */
	private static final int MAX_CONN_TIMEOUT = 1200;

	/* Service and DNS resolver labels used in the result keys */
	private static final String AKAMAI_SERVICE = "AK";
	private static final String GOOGLE_SERVICE = "GO";
	private static final String DEFAULT_DNS = "DF";
	private static final String OPEN_DNS = "OD";
	private static final String GOOGLE_DNS = "GD";

	private static final boolean debug = false;
	private static final String TAG = "NETA_AKC";

    /**
     * Static, so it is shared by every instance of this test; only the runImpl thread appends to
     * it, and init replaces it so an earlier run's lines are not posted twice.
     */
    private static volatile StringBuffer retVal = new StringBuffer();

	public CDNConnTimeTest(String testName) {
		super(testName);
	}

	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 20000;
		// Must run before runImpl on each run, or results from the previous run stay in the
		// buffer.
		retVal = new StringBuffer();
	}

	/**
	 * Returns TEST_ERROR on the listed slow cellular types or when raw UDP is unavailable;
	 * otherwise TEST_SUCCESS, even if no address was set or every worker failed.
	 */
	public int runImpl() throws IOException {

		/* Skip the test on GPRS, EDGE and CDMA cellular links */

		if (CellularUtils.isCellular() &&
				(CellularUtils.getNetworkType() == "GPRS" ||
				CellularUtils.getNetworkType() == "EDGE" ||
				CellularUtils.getNetworkType() == "CDMA" )) {
			return TEST_ERROR;
		}
		// Without raw UDP the result is marked ignored rather than reported as a failure.
		if (!TestState.canDoRawUDP) {
			Debug.debug("Cannot use raw UDP. Ignore test");
			ignoreResult = true;
			return TEST_ERROR;
		}


		long begin = System.currentTimeMillis();

		InetAddress tmpInetAddr = null;

		Callable<String> worker = null;
		try {

			// A cached pool gives each submitted worker a thread as needed, so up to 16 workers
			// (eight address slots times two ports) can measure at the same time.
			ExecutorService executor =  Executors.newCachedThreadPool();
			List<Future<String>> results = new ArrayList<Future<String>>();

			// A null slot means no address was stored for that service and resolver, so no workers
			// are submitted for it; each set address gets one worker for port 80 and one for 443.
			if ((tmpInetAddr = TestState.akamaiDefDNSV4 ) != null) {
				worker = new SampleContainer(tmpInetAddr, AKAMAI_SERVICE, DEFAULT_DNS, 80);
				Future<String> worker80 = executor.submit(worker);
				results.add(worker80);
				worker = new SampleContainer(tmpInetAddr, AKAMAI_SERVICE, DEFAULT_DNS, 443);
				Future<String> worker443 = executor.submit(worker);
				results.add(worker443);
			}
			// IPv6 addresses are probed only when CellularUtils.supportsIPv6() is true, even if a
			// v6 address is stored.
			if (((tmpInetAddr = TestState.akamaiDefDNSV6) != null) && CellularUtils.supportsIPv6()) {
				worker = new SampleContainer(tmpInetAddr, AKAMAI_SERVICE, DEFAULT_DNS, 80);
				Future<String> worker80 = executor.submit(worker);
				results.add(worker80);
				worker = new SampleContainer(tmpInetAddr, AKAMAI_SERVICE, DEFAULT_DNS, 443);
				Future<String> worker443 = executor.submit(worker);
				results.add(worker443);
			}

			if ((tmpInetAddr = TestState.akamaiGoogleDNSV4) != null) {
				worker = new SampleContainer(tmpInetAddr, AKAMAI_SERVICE, GOOGLE_DNS, 80);
				Future<String> worker80 = executor.submit(worker);
				results.add(worker80);
				worker = new SampleContainer(tmpInetAddr, AKAMAI_SERVICE, GOOGLE_DNS, 443);
				Future<String> worker443 = executor.submit(worker);
				results.add(worker443);
			}

			if (((tmpInetAddr = TestState.akamaiGoogleDNSV6) != null) && CellularUtils.supportsIPv6()) {
				worker = new SampleContainer(tmpInetAddr, AKAMAI_SERVICE, GOOGLE_DNS, 80);
				Future<String> worker80 = executor.submit(worker);
				results.add(worker80);
				worker = new SampleContainer(tmpInetAddr, AKAMAI_SERVICE, GOOGLE_DNS, 443);
				Future<String> worker443 = executor.submit(worker);
				results.add(worker443);
			}

			if ((tmpInetAddr = TestState.googleDefDNSV4) != null) {
				worker = new SampleContainer(tmpInetAddr, GOOGLE_SERVICE, DEFAULT_DNS, 80);
				Future<String> worker80 = executor.submit(worker);
				results.add(worker80);
				worker = new SampleContainer(tmpInetAddr, GOOGLE_SERVICE, DEFAULT_DNS, 443);
				Future<String> worker443 = executor.submit(worker);
				results.add(worker443);
			}

			if (((tmpInetAddr = TestState.googleDefDNSV6) != null) && CellularUtils.supportsIPv6()) {
				worker = new SampleContainer(tmpInetAddr, GOOGLE_SERVICE, DEFAULT_DNS, 80);
				Future<String> worker80 = executor.submit(worker);
				results.add(worker80);
				worker = new SampleContainer(tmpInetAddr, GOOGLE_SERVICE, DEFAULT_DNS, 443);
				Future<String> worker443 = executor.submit(worker);
				results.add(worker443);
			}

			if ((tmpInetAddr = TestState.googleGoogleDNSV4) != null) {
				worker = new SampleContainer(tmpInetAddr, GOOGLE_SERVICE, GOOGLE_DNS, 80);
				Future<String> worker80 = executor.submit(worker);
				results.add(worker80);
				worker = new SampleContainer(tmpInetAddr, GOOGLE_SERVICE, GOOGLE_DNS, 443);
				Future<String> worker443 = executor.submit(worker);
				results.add(worker443);

			}

			if (((tmpInetAddr = TestState.googleGoogleDNSV6) != null) && CellularUtils.supportsIPv6()) {
				worker = new SampleContainer(tmpInetAddr, GOOGLE_SERVICE, GOOGLE_DNS, 80);
				Future<String> worker80 = executor.submit(worker);
				results.add(worker80);
				worker = new SampleContainer(tmpInetAddr, GOOGLE_SERVICE, GOOGLE_DNS, 443);
				Future<String> worker443 = executor.submit(worker);
				results.add(worker443);
			}

			// get() blocks until each worker is done, and results are appended in submission
			// order, so output order is fixed whatever order the workers finish in; a failed
			// worker is logged and skipped while the others are kept.
			for (Future<String> res: results) {
				try {
					retVal.append(res.get());
				} catch (InterruptedException e) {
					Log.i(TAG, "Exception retrieving results " + e.getMessage());
				} catch (ExecutionException e) {
					Log.i(TAG, "Exception retrieving results " + e.getMessage());
				} catch (Exception e) {
					Log.i(TAG, "Exception retrieving results " + e.getMessage());
				}
			}
			// Reached only after every future has been waited on, so no worker is still running
			// here.
			executor.shutdown();
		} catch (Exception e) {
			Log.i(TAG, "Couldn't start Executor: " + e.getMessage());
		}


		return TEST_SUCCESS;
	}

	/**
	 * Holds the samples for one address, port and label combination; its call() is what each pool
	 * thread runs.
	 */
	private class SampleContainer implements Callable {

		/**
		 * Link type at each attempt, index-aligned with measurement so getTimeSeries can pair
		 * them.
		 */
		private String[] connectivity = null;

		/**
		 * One connectTCP_Cellular result per attempt; getStats treats -1 as a failed connect.
		 */
		private long [] measurement = null;

		private InetAddress service;

		private String serviceAsName;

		private String DNSResolver;

		private int port;

		/**
		 * Next free slot in both arrays; it is never reset, so each instance supports a single
		 * call().
		 */
		private int counter;

		public SampleContainer(InetAddress _service, String _serviceAsName, String _DNSResolver, int _port) {

			service = _service;

			serviceAsName = _serviceAsName;

			DNSResolver = _DNSResolver;

			port = _port;

			counter = 0;

			connectivity = new String[MAX_CONN_ATTEMPTS];
			measurement = new long[MAX_CONN_ATTEMPTS];
		}

		/**
		 * Builds three lines with the key suffix service_resolver_port_ipversion, e.g. for Akamai
		 * via the default resolver on port 80: cdnDNSLookup_AK_DF_80_<version>=address, then
		 * cdnConnTime_... and cdnTimeSeries_.... Each line starts with a newline, so groups can be
		 * concatenated directly.
		 */
		public String call() {
			String group = "";
			for(int i = 0; i < MAX_CONN_ATTEMPTS; i++) {
				// The link type is read before each connect so every sample is tagged with the
				// network it was taken on.
				connectivity[counter] = this.getConnType();
				measurement[counter] = tcp_connect(service, port);
				counter++;
			}

			// Uses the IP version of the address to keep v4 and v6 results for the same service
			// apart.
			group = "\n" + "cdnDNSLookup_" + serviceAsName + "_" + DNSResolver + "_" + port + "_" + CellularUtils.getIPVersion(service) + "=" +  service.getHostAddress();
			group += "\n" + "cdnConnTime_" + serviceAsName + "_" + DNSResolver + "_" +  port + "_" + CellularUtils.getIPVersion(service) + "=" + getStats();
			group += "\n" + "cdnTimeSeries_" + serviceAsName + "_" + DNSResolver +  "_" + port + "_" + CellularUtils.getIPVersion(service) + "=" + getTimeSeries();

			return group;
		}

		private String getStats() {

			// Failed attempts (-1) are dropped so they do not pull down the minimum or median.
			long [] inputArray = ArrayUtils.removeAllOccurrences(measurement, -1L);
			// With no successful connect every figure is -1.
			if (inputArray.length == 0)
				return "-1/-1/-1.0";

			// Sorting gives min at index 0, max at the end and the median in the middle.
			Arrays.sort(inputArray);

			double median = 0;
			// Example: samples 40,-1,30,50,20,-1,60 keep 20,30,40,50,60, giving "20/60/40.0"; with
			// four kept, 20,30,40,50, the two middle values are averaged, giving "20/50/35.0".
			if (inputArray.length % 2 == 0)
				median = ((double)inputArray[inputArray.length /2] + (double)inputArray[inputArray.length /2 - 1])/2;
			else
				median = (double) inputArray[inputArray.length/2];


			/* min/max/median of the successful samples */
			return inputArray[0] + "/"  + inputArray[inputArray.length - 1]  + "/" + median;

		}

		/**
		 * Unlike getStats, keeps every attempt, including -1 failures, in attempt order as
		 * value/type pairs, e.g. "35/WIFI,-1/WIFI,...".
		 */
		private String getTimeSeries() {

			StringBuffer outputbuf = new StringBuffer();

			for (int i = 0; i < measurement.length; i++ ) {
				outputbuf.append(measurement[i] + "/" + connectivity[i]);
				// No comma after the last pair.
				if (i < measurement.length - 1)
					outputbuf.append(",");
			}

			return "" + outputbuf;
		}


		/**
		 * Each attempt is bounded by MAX_CONN_TIMEOUT (1200 ms) and tagged with the service label.
		 */
		private long tcp_connect(InetAddress domainIP, int port) {
			return TCPUtils.connectTCP_Cellular(domainIP, port, MAX_CONN_TIMEOUT, serviceAsName);
		}


		/**
		 * Cellular is checked before WiFi, so a device reporting both is labelled with its
		 * cellular network type.
		 */
		private String getConnType() {
			if (CellularUtils.isCellular())
				return CellularUtils.getNetworkType();
			else if (CellularUtils.isWiFi())
				return "WIFI";
			else
				return "OTHER";
		}

	}

	/**
	 * Returns whatever runImpl appended since the last init, with one trailing newline; it is just
	 * the newline if nothing was measured.
	 */
	public String getPostResults() {

		String ret = "" + retVal;
		ret += "\n";

		return ret;
	}

}
