package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Direct DNS queries to a given server on port 53, and the lookups that go through the system
 * resolver. Nothing here throws: a failure gives null or false.
 */
public class DnsUtils {

	static final int DNS_PORT = 53;
	/** Per UDP attempt, and per TCP connect and read. */
	static final int TIMEOUT = 1000;

	/** Class IN query; ednsSize is the EDNS0 payload size, 0 for no OPT record. */
	public static DNSMessage checkDNSFetch(String server, String qname, int qtype, boolean rd, int ednsSize) {
		return checkDNSFetch(server, qname, qtype, 1, rd, ednsSize, false);
	}

	public static DNSMessage checkDNSFetch(String server, String qname, int qtype, int qclass, boolean rd, int ednsSize) {
		return checkDNSFetch(server, qname, qtype, qclass, rd, ednsSize, false);
	}

	/**
	 * Asks server (name or address; "" is no server) over UDP, waiting about a second for the reply
	 * with the query's id. A truncated reply is asked again over TCP, and then only the TCP answer
	 * counts. dnssecOK sets the DO bit, which needs ednsSize above 0.
	 */
	public static DNSMessage checkDNSFetch(String server, String qname, int qtype, int qclass, boolean rd,
			int ednsSize, boolean dnssecOK) {
		DNSMessage q;
		try {
			q = new DNSMessage(qname, qtype, qclass);
		} catch (DNSMessage.DNSError e) {
			Debug.debug("Cannot build query: " + e);
			return null;
		}
		q.rd = rd;
		q.ednsSize = ednsSize;
		q.dnssecOK = dnssecOK;
		DatagramSocket s = null;
		try {
			byte[] data = q.pack();
			s = new DatagramSocket();
			s.send(new DatagramPacket(data, data.length, address(server), DNS_PORT));
			// One deadline covers the whole wait, so replies with other ids do not extend it.
			long deadline = System.currentTimeMillis() + TIMEOUT;
			// Large enough for any UDP payload.
			byte[] buf = new byte[65536];
			while (true) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) return null;
				// left is at most TIMEOUT, so the int cast cannot overflow. An expired receive
				// throws SocketTimeoutException, which is caught below as an IOException and gives
				// null.
				s.setSoTimeout((int) left);
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				// The id is the first two bytes, big-endian: 0x12, 0x34 gives 0x1234 = 4660.
				// Shorter packets and other ids are skipped and the wait goes on.
				if (p.getLength() < 2 || ((buf[0] & 0xff) << 8 | buf[1] & 0xff) != q.id) {
					Debug.debug("Ignoring a reply with another id from " + p.getAddress());
					continue;
				}
				DNSMessage m = new DNSMessage(Arrays.copyOf(buf, p.getLength()));
				if (!m.tc) return m;
				Debug.debug("Reply for " + qname + " truncated, asking again over TCP");
				// The truncated UDP reply is dropped, and the same query, with the same id, is
				// sent over TCP.
				return checkDNSFetchTCP(server, q);
			}
		} catch (IOException | DNSMessage.DNSError e) {
			Debug.debug("DNS query for " + qname + " to " + server + " failed: " + e);
			return null;
		} finally {
			// Closed on every path, including after the TCP retry returns.
			if (s != null) s.close();
		}
	}

	/** True iff the answers of qtype hold exactly the expected strings (TXT wire format), in any order. */
	public static boolean checkDNSFetch(String server, String qname, int qtype, boolean rd, String[] expected) {
		DNSMessage m = checkDNSFetch(server, qname, qtype, rd, 0);
		if (m == null) return false;
		ArrayList<String> got = new ArrayList<String>();
		try {
			for (DNSMessage.DNSAnswer a : m.answer)
				if (a.rtype == qtype) got.addAll(Arrays.asList(DNSMessage.strings(a.rdata.data)));
		} catch (DNSMessage.DNSError e) {
			return false;
		}
		// Sorted lists compare as multisets: duplicates count, order does not. With no expected
		// strings, any reply without answers of qtype gives true.
		ArrayList<String> want = new ArrayList<String>(Arrays.asList(expected));
		Collections.sort(got);
		Collections.sort(want);
		return got.equals(want);
	}

	/** True iff an answer of qtype carries the address expected. */
	public static boolean checkDNSFetch(String server, String qname, int qtype, boolean rd, InetAddress expected) {
		DNSMessage m = checkDNSFetch(server, qname, qtype, rd, 0);
		if (m == null) return false;
		// Only address rdata counts; an answer of qtype with other rdata is skipped.
		for (DNSMessage.DNSAnswer a : m.answer)
			if (a.rtype == qtype && a.rdata instanceof DNSMessage.DNSRdataIP
					&& ((DNSMessage.DNSRdataIP) a.rdata).rdata.equals(expected))
				return true;
		return false;
	}

	/** Sends q over TCP (2-byte length prefix); null on any failure or a reply with another id. */
	public static DNSMessage checkDNSFetchTCP(String server, DNSMessage q) {
		Socket s = new Socket();
		try {
			byte[] data = q.pack();
			byte[] framed = new byte[data.length + 2];
			// Big-endian length prefix, e.g. a 300-byte query gives 0x01, 0x2C.
			framed[0] = (byte) (data.length >> 8);
			framed[1] = (byte) data.length;
			System.arraycopy(data, 0, framed, 2, data.length);
			s.connect(new InetSocketAddress(address(server), DNS_PORT), TIMEOUT);
			// Connect and read each get their own TIMEOUT, so a TCP retry can take longer than a
			// UDP attempt.
			s.setSoTimeout(TIMEOUT);
			s.getOutputStream().write(framed);
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The reply's own prefix sets how much readFully waits for, up to 65535 bytes.
			byte[] wire = new byte[in.readUnsignedShort()];
			in.readFully(wire);
			DNSMessage m = new DNSMessage(wire);
			if (m.id == q.id) return m;
			Debug.debug("TCP reply with id " + m.id + ", expected " + q.id);
		} catch (Exception e) {
			Debug.debug("TCP DNS query to " + server + " failed: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Looks name up through the system resolver; true iff it gives the backend's TRUE address
	 * (TestState.trueIP, else TestState.custDnsAddr).
	 */
	public static boolean isTrueName(String name) {
		try {
			InetAddress truth = TestState.trueIP;
			// Any exception, including an empty custDnsAddr, gives false rather than a throw.
			if (truth == null) truth = address(TestState.custDnsAddr);
			return InetAddress.getByName(name).equals(truth);
		} catch (Exception e) {
			Debug.debug("Lookup of " + name + " failed: " + e);
			return false;
		}
	}

	/** Asks the backend to look up the names and addresses collected in TestState. */
	public static void requestLookups() {
		StringBuilder body = new StringBuilder();
		// Iterates the arrays made by toArray and skips null entries. Each body line is name=...
		// or addr=....
		for (String n : TestState.nameLookups.toArray(new String[0]))
			if (n != null) body.append("name=").append(n).append('\n');
		for (String a : TestState.addrLookups.toArray(new String[0]))
			if (a != null) body.append("addr=").append(a).append('\n');
		HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/lookups/id=" + TestState.agentID,
			body.toString());
	}

	/** getByName, except that no server ("" or null) is an error rather than loopback. */
	private static InetAddress address(String server) throws UnknownHostException {
		if (server == null || server.length() == 0) throw new UnknownHostException("no server");
		return InetAddress.getByName(server);
	}
}
