package edu.berkeley.icsi.netalyzr.tests.dns;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A DNS server for the tests on 127.0.0.1:53, built on DNSMessage. DnsUtils always asks port 53,
 * so its users run in a network namespace, in a JVM where the stand-in DnsServer has not started
 * (it keeps port 53 to the end), e.g. ip netns add t; ip -n t link set lo up; ip netns exec t ...
 */
class DnsResponder implements AutoCloseable {

	/**
	 * Copy-on-write lists, because server threads add queries while the test thread reads them.
	 */
	final List<DNSMessage> udpQueries = new CopyOnWriteArrayList<DNSMessage>();
	final List<DNSMessage> tcpQueries = new CopyOnWriteArrayList<DNSMessage>();
	private final DatagramSocket udp;
	private ServerSocket tcp;

	/** Each UDP query gets the datagrams onUdp makes; a TCP query, if onTcp is set, its one reply. */
	DnsResponder(final Function<DNSMessage, byte[][]> onUdp, final Function<DNSMessage, byte[]> onTcp) throws Exception {
		try {
			// A failed bind fails the test with the likely cause instead of a bare
			// SocketException.
			udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
		} catch (java.net.SocketException e) {
			throw new AssertionError("127.0.0.1:53 taken (stubs.backend.DnsServer in this JVM?) or not allowed", e);
		}
		new Thread(() -> {
			try {
				while (true) {
					// Queries longer than 4096 bytes are cut to the buffer.
					DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
					udp.receive(p);
					DNSMessage q = new DNSMessage(Arrays.copyOf(p.getData(), p.getLength()));
					udpQueries.add(q);
					// onUdp may return no datagram, meaning no reply, or several, each sent to the
					// querying address.
					for (byte[] r : onUdp.apply(q)) udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
				}
			} catch (Exception closed) {
			}
		}).start();
		// Without onTcp no TCP socket is opened, and close() skips it.
		if (onTcp == null) return;
		tcp = new ServerSocket();
		tcp.bind(new InetSocketAddress("127.0.0.1", 53));
		new Thread(() -> {
			try {
				while (true) {
					// One query per connection; the socket closes after the reply.
					try (Socket s = tcp.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						// DNS over TCP puts a two-byte length before each message, both ways.
						byte[] b = new byte[in.readUnsignedShort()];
						in.readFully(b);
						DNSMessage q = new DNSMessage(b);
						tcpQueries.add(q);
						byte[] r = onTcp.apply(q);
						DataOutputStream out = new DataOutputStream(s.getOutputStream());
						out.writeShort(r.length);
						out.write(r);
					}
				}
			} catch (Exception closed) {
			}
		}).start();
	}

	public void close() throws Exception {
		udp.close();
		if (tcp != null) tcp.close();
	}

	/** q turned into its response, carrying the given answers. */
	static byte[] reply(DNSMessage q, DNSMessage.DNSAnswer... answers) {
		// Changes q in place: it becomes a response and its answers are replaced before packing.
		q.qr = true;
		q.answer = answers;
		return q.pack();
	}

	static DNSMessage.DNSAnswer a(DNSMessage q, String addr) {
		try {
			// The answer takes the question's name and type, class 1 (IN) and TTL 60. The address
			// must suit that type.
			return new DNSMessage.DNSAnswer(q.question[0].qname, q.question[0].qtype, 1, 60,
				new DNSMessage.DNSRdataIP(InetAddress.getByName(addr)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static DNSMessage.DNSAnswer txt(DNSMessage q, String... s) {
		return new DNSMessage.DNSAnswer(q.question[0].qname, q.question[0].qtype, 1, 60, new DNSMessage.DNSRdataTXT(s));
	}
}
