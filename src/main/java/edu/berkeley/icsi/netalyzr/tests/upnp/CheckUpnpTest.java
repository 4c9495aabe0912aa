/*
 * Finds UPnP Internet Gateway Devices and reports them. runImpl() multicasts an SSDP search and
 * collects the distinct LOCATION URLs that answer within a fixed window. It then tries to fetch
 * the description at each one, and every location becomes a UpnpIGD whether or not its description
 * loads. Results go to the shared TestState collections and to found and servers, which
 * getPostResults() turns into key=value lines.
 */
package edu.berkeley.icsi.netalyzr.tests.upnp;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Looks for UPnP Internet Gateway Devices: an SSDP M-SEARCH to the multicast
 * group, then the description at each answer's LOCATION. Each gateway goes into
 * TestState.upnpIGDs and its address into TestState.foundNatAddrs.
 */
public class CheckUpnpTest extends Test {

	static final String SSDP_ADDR = "239.255.255.250";
	static final int SSDP_PORT = 1900;
	static final String IGD_TYPE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
	/** How long answers are collected, ms. */
	static final int LISTEN_TIME = 3000;

	ArrayList<UpnpIGD> found = new ArrayList<UpnpIGD>();
	/**
	 * Holds one SERVER header per entry of found, at the same index, because both lists are filled
	 * in the order of the distinct locations.
	 */
	ArrayList<String> servers = new ArrayList<String>();

	public CheckUpnpTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 20000;
	}

	@Override
	public int runImpl() throws IOException {
		// MX: 2 lets each device delay its answer by up to 2 seconds, which the 3000 ms listen
		// window covers.
		String search = "M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + SSDP_ADDR + ":" + SSDP_PORT + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: 2\r\n"
				+ "ST: " + IGD_TYPE + "\r\n\r\n";
		byte[] data = search.getBytes();
		ArrayList<String> locations = new ArrayList<String>();
		ArrayList<String> addrs = new ArrayList<String>();

		DatagramSocket socket = new DatagramSocket();
		try {
			InetAddress group = InetAddress.getByName(SSDP_ADDR);
			// SSDP is UDP: search twice in case one is lost
			for (int i = 0; i < 2; i++)
				socket.send(new DatagramPacket(data, data.length, group, SSDP_PORT));
			// One deadline covers the whole window, so each answer received shortens the next
			// receive timeout instead of restarting it.
			long end = System.currentTimeMillis() + LISTEN_TIME;
			byte[] buf = new byte[4096];
			while (true) {
				long left = end - System.currentTimeMillis();
				// Stops before setSoTimeout is called, because a timeout of 0 would make receive()
				// wait forever.
				if (left <= 0)
					break;
				socket.setSoTimeout((int) left);
				DatagramPacket d = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(d);
				} catch (SocketTimeoutException e) {
					break;
				}
				String location = null, server = "";
				// Only the received length of the reused buffer is parsed. A header's value is
				// everything after its first colon, so a LOCATION URL keeps the colons of its
				// scheme and port.
				for (String line : new String(buf, 0, d.getLength()).split("\r?\n")) {
					int colon = line.indexOf(':');
					if (colon < 0)
						continue;
					String key = line.substring(0, colon).trim();
					if (key.equalsIgnoreCase("LOCATION"))
						location = line.substring(colon + 1).trim();
					else if (key.equalsIgnoreCase("SERVER"))
						server = line.substring(colon + 1).trim();
				}
				Debug.debug("SSDP answer from " + d.getAddress() + ", location " + location);
				// Answers to the second search, and any repeats, carry the same LOCATION and are
				// dropped; the address kept is the one from the first answer.
				if (location != null && !locations.contains(location)) {
					locations.add(location);
					addrs.add(d.getAddress().getHostAddress());
					servers.add(server);
				}
			}
		} finally {
			socket.close();
		}

		for (int i = 0; i < locations.size(); i++) {
			UpnpDescription descr = null;
			try {
				// Any failure here, parse errors included, leaves descr null, but the gateway is
				// still recorded.
				descr = new UpnpDescription(new URL(locations.get(i)));
			} catch (Exception e) {
				Debug.debug("No UPnP description from " + locations.get(i) + ": " + e);
			}
			UpnpIGD igd = new UpnpIGD(Integer.toString(i), addrs.get(i), descr);
			found.add(igd);
			TestState.upnpIGDs.put(locations.get(i), igd);
			if (!TestState.foundNatAddrs.contains(igd.addr))
				TestState.foundNatAddrs.add(igd.addr);
		}
		// Succeeds even when nothing answered; the gateway count carries the outcome.
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		// For one gateway whose description failed, this yields upnpIGDs=1, upnpIGD0Addr=…,
		// upnpIGD0Descr=False and upnpIGD0Server=….
		StringBuffer res = new StringBuffer("\nupnpIGDs=" + found.size() + "\n");
		for (int i = 0; i < found.size(); i++) {
			UpnpIGD igd = found.get(i);
			res.append("upnpIGD" + igd.id + "Addr=" + igd.addr + "\n");
			res.append("upnpIGD" + igd.id + "Descr=" + (igd.descr != null ? "True" : "False") + "\n");
			try {
				// If encoding fails, only this gateway's Server line is left out.
				res.append("upnpIGD" + igd.id + "Server=" + Utils.safeUrlEncode(servers.get(i), "UTF-8") + "\n");
			} catch (IOException e) {
			}
		}
		return res.toString();
	}
}
