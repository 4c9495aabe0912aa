/*
 * Pings a host with the system ping binary (a bundled ping6 for IPv6) and reports its round-trip
 * times. call resolves the name, builds the command from the class constants, runs it through
 * pingOutputExecute, and parses each "time=" line. It returns a semicolon-separated string of the
 * tag, the host and each parsed time.
 */
package edu.berkeley.icsi.netalyzr.tests.nat;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public class PingPrivateIPBinaryProcess implements Callable {

	static final double PACKET_SIZE = 64; // Bytes
	static final double INTERVAL = 0.2; // Seconds
	static final int NUM_TIMES = 5;
	static final long SLEEP_TIME = 0;
	static final int PROCESS_REPETITIONS = 1;

	private static final Boolean DEBUG = false;
	private static final String TAG = "NETA_PINGPROC";
	private static final String PING_PATH = "ping";
	private static final String PING_PATHV6 = "/data/data/edu.berkeley.icsi.netalyzr.android/ping6";
	private String tagtest = "";

	private final String name;

	public PingPrivateIPBinaryProcess(String domain, String tagtest) {
		this.name = domain;
		this.tagtest = tagtest;
	}

	/**
	 * The method waits for the process to exit and then reads all of stdout followed by all of
	 * stderr into one newline-joined string. Any exception makes it return null.
	 */
	public static String pingOutputExecute(String command, String domain) {

		try {

			if (DEBUG) {
				Log.i(TAG, "==================");
				Log.i(TAG, "Domain: " + domain);
			}

			String output = "";

			long stime = System.currentTimeMillis();

			// Running ping
			if (DEBUG) {
				Log.i(TAG, "COMMAND: " + command);
			}

			Process p = Runtime.getRuntime().exec(command);

			BufferedReader is = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			BufferedReader error = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			DataOutputStream os = new DataOutputStream(p.getOutputStream());

			try {
				p.waitFor();
			} catch (Exception e) {
				if (DEBUG) {
					Log.i(TAG, "Exception " + e.getMessage());
				}
			}

			String s;
			while ((s = is.readLine()) != null) {
				output += s + "\n";
				if (DEBUG) {
					Log.i(TAG, output);
				}
			}

			while ((s = error.readLine()) != null) {
				output += s + "\n";
				if (DEBUG) {
					Log.i(TAG, output);
				}
			}

			is.close();
			error.close();
			os.close();
			Debug.debug("Exec time to " + domain + " = "
					+ (System.currentTimeMillis() - stime) + " ms.");

			return output;

		} catch (Exception e) {
			if (DEBUG) {
				Log.e(TAG, "ROOT Error: ", e);
			}
			try {

				return null;
			} catch (Exception ex) {
			}
		}

		return null;
	}

	private double getStdDevMean(double stdDev, int samples) {
		return stdDev / samples;
	}

	@Override
	public String call() {

		// Room is made for NUM_TIMES replies. A further "time=" line would index past the array,
		// which is caught below and only logged.
		double results[] = new double[NUM_TIMES];
		int counterResults = 0;
		InetAddress ipAddr = null;
		try {
			ipAddr = InetAddress.getByName(name);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return "";
		}
		String ip = ipAddr.getHostAddress();
		String command = null;
		if (CellularUtils.getIPVersion(ipAddr) == 6) {
			command = PING_PATHV6 + " -c " + NUM_TIMES + " -i " + INTERVAL
					+ " " + ip;
		} else if (CellularUtils.getIPVersion(ipAddr) == 4) {
			command = PING_PATH + " -c " + NUM_TIMES + " -i " + INTERVAL + " "
					+ ip;
		} else {
			return "";
		}

		if (DEBUG) {
			Log.i(TAG, "Name lookup: " + name + "/" + ip);
		}
		if (DEBUG) {
			Log.i(TAG, "Command: " + command);
		}

		String values;

		for (int repetition = 0; repetition < PROCESS_REPETITIONS; repetition++) {

			try {

				// A null result from pingOutputExecute makes split throw, which is caught below,
				// so the returned string then carries no times.
				values = pingOutputExecute(command, name);

				// Parsing stops at the first line mentioning "truncated". A line like "64 bytes
				// from ...: icmp_seq=1 ttl=57 time=12.3 ms" contributes 12.3.
				for (int i = 0; i < values.split("\n").length; i++) {

					if (values.split("\n")[i].contains("truncated"))
						break;

					if (values.split("\n")[i].contains("time=")) {
						results[counterResults] = Double.parseDouble(values.split("\n")[i]
								.split("time=")[1].split(" ms")[0]);
						counterResults++;
					}

				}

				Thread.sleep(SLEEP_TIME);

			} catch (Exception e) {
				Log.i(TAG, "Error ", e);
			}

		}

		// For tag "t1", host "h" and two replies, the result is "t1;h;12.3;11.8".
		String ret = tagtest + ";" + name;
		for (int i = 0; i < counterResults; i++) {
			ret += ";" + results[i];
		}

		return ret;

	}

	/**
	 * A very inefficient but precise function for round-off errors.
	 * 
	 * @param d
	 *            the value to be rounded off.
	 * @param decimalPlace
	 *            the place after decimal point until which the rounding has to
	 *            be.
	 * @return the rounded off number.
	 */
	public static double round(double d, int decimalPlace) {
		// Rounding goes through the decimal text of the double, so round(2.345, 2) works on
		// "2.345" and gives 2.35 with HALF_UP.
		BigDecimal bd = new BigDecimal(Double.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

}
