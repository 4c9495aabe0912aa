package edu.berkeley.icsi.netalyzr.tests.nat;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.connectivity.ConnectivityUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class IPCorePingerTest extends Test {
	private static final String TAG = "NETA_NATPING";
	private static final boolean DEBUG = false;
	/**
	 * Ranges that count as non-public: the three private blocks and the shared carrier-grade NAT
	 * block.
	 */
	private static final String[] dedicatedIPRanges = 
		{
			"10.0.0.0/8", // RFC 1918
			"172.16.0.0/12", // RFC 1918
			"192.168.0.0/16", // RFC 1918
			"100.64.0.0/10" // RFC 6598
		};

	private static StringBuffer outputBuffer = null;

	ArrayList<String> hoplist = new ArrayList<String>();
	public IPCorePingerTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		// The buffer is static, so every init discards output left by an earlier instance.
		this.outputBuffer = new StringBuffer();
	}

	@Override
	public int runImpl() throws IOException {
		// Every token on each traceroute line that parses as an IP is checked; a private hop is
		// pinged and tagged with its line index.
		String[] traceroute = TestState.traceroute_output.split("\n");
		for (int i = 0; i < traceroute.length; i++) {
			for (int j = 0; j < traceroute[i].split(" ").length; j++) {
				if (ConnectivityUtils.validateIp(traceroute[i].split(" ")[j])) {
					String hopIp = traceroute[i].split(" ")[j];
					if (isPrivate(hopIp)) runTest(hopIp, "" + i);
				}
			}
		}
		return TEST_SUCCESS;
	}

	public void runTest(String remoteIP, String tag) {
		try {

			// A new executor is made per hop and get() waits for the ping, so pings run one after
			// another.
			ExecutorService exService = Executors.newSingleThreadExecutor();
			final Callable<String> binaryPing = new PingPrivateIPBinaryProcess(remoteIP, tag);
			Future<String> result = exService.submit(binaryPing);
			exService.shutdown();
			// get() blocks until it returns something, i.e. until the Callable has finished
			if (this.outputBuffer.length() == 0) this.outputBuffer.append(result.get());
			else this.outputBuffer.append("," + result.get());
		} catch (Exception e) {
			Log.i(TAG,"Error running binary ping to " + remoteIP + " " + e.getMessage());
		}
	}

	/**
	 * Checks if a given IP address is part of one of the
	 * dedicatedIPRanges specified
	 * 
	 * @param addr
	 *            The address
	 * @return true if the address is part of one of the ranges
	 */
	public static boolean isPrivate(String addr) {
		for (int i = 0; i < dedicatedIPRanges.length; i++)
			if (netMatchV4(dedicatedIPRanges[i], addr))
				return true;
		return false;
	}

	/**
	 * Checks if an IPv4 address is in a subnet
	 * 
	 * @param subnetAddr
	 *            a CIDR-style network address
	 * @param addr
	 *            the IPv4 address to be compared to the subnetwork
	 * @return true if the address is within the network
	 */
	public static boolean netMatchV4(String subnetAddr, String addr) {
		int subnetInt;
		int addrInt;
		// Parse the subnet
		String[] parts = subnetAddr.split("/");
		String ip = parts[0];
		int prefix;
		// A subnet with no "/len" gets prefix 0, which matches every address.
		if (parts.length < 2)
			prefix = 0;
		else
			prefix = Integer.parseInt(parts[1]);
		try {
			// getByName on a literal needs no lookup; a hostname would be resolved, and an IPv6
			// result would fail the cast.
			Inet4Address subnetInet = (Inet4Address) Inet4Address
					.getByName(ip);
			Inet4Address addrInet = (Inet4Address) Inet4Address
					.getByName(addr);
			byte[] subnetBytes = subnetInet.getAddress();
			subnetInt = (subnetBytes[0] & 0xFF) << 24
					| (subnetBytes[1] & 0xFF) << 16
					| (subnetBytes[2] & 0xFF) << 8 | (subnetBytes[3] & 0xFF)
					<< 0;
			byte[] addrBytes = addrInet.getAddress();
			addrInt = (addrBytes[0] & 0xFF) << 24
					| (addrBytes[1] & 0xFF) << 16 | (addrBytes[2] & 0xFF) << 8
					| (addrBytes[3] & 0xFF) << 0;
		} catch (UnknownHostException e) {
			Log.i(TAG,"Error parsing IP: " + ip + "/" + addr);
			return false;
		}
		// Example: prefix 12 gives 0xFFF00000. Java uses only the low 5 bits of a shift count, so
		// prefix 0 shifts by 32 and leaves 0xFFFFFFFF instead of 0.
		int mask = 0xffffffff << (32 - prefix);
		return ((addrInt & mask) == (subnetInt & mask));
	}

	public String getPostResults() {
		Debug.debug("iana_tracert_pinger=" + outputBuffer);
		return "iana_tracert_pinger=" + outputBuffer;
	}
}
