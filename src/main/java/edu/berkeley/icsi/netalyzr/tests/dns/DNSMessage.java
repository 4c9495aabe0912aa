package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.tests.Debug;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A DNS message (RFC 1035). The decoder follows compression pointers; pack() writes names
 * uncompressed. EDNS0 (RFC 6891) is kept out of the record arrays: pack() adds an OPT record when
 * ednsSize is above 0, and the decoder moves a received OPT into ednsSize, dnssecOK and the upper
 * bits of rcode. Names are kept without the trailing dot, "" being the root, and keep their case.
 */
public class DNSMessage {

	public static class DNSError extends Exception {
		public DNSError(String msg) {
			super(msg);
		}
	}

	public static class DNSQuestion {
		public String qname;
		public int qtype, qclass;

		public DNSQuestion(String qname, int qtype, int qclass) {
			this.qname = qname;
			this.qtype = qtype;
			this.qclass = qclass;
		}
	}

	public static class DNSAnswer {
		public String name;
		public int rtype, rclass;
		public long ttl;
		public DNSRdata rdata;

		public DNSAnswer(String name, int rtype, int rclass, long ttl, DNSRdata rdata) {
			this.name = name;
			this.rtype = rtype;
			this.rclass = rclass;
			this.ttl = ttl;
			this.rdata = rdata;
		}

		/** Zone-file form, e.g. "com. 86400 IN DS \# 36 7ef8...": unknown types as RFC 3597. */
		public String repr() {
			// Class 1 prints as IN and 3 as CH; any other class prints as CLASS plus its number.
			return fqdn(name) + " " + ttl + " " + (rclass == 1 ? "IN" : rclass == 3 ? "CH" : "CLASS" + rclass)
				+ " " + typeName(rtype) + " " + rdata;
		}

		public String toString() {
			return repr();
		}
	}

	/** Rdata of any type, as on the wire with its names uncompressed. */
	public static class DNSRdata {
		public byte[] data;

		public DNSRdata(byte[] data) {
			this.data = data;
		}

		public String toString() {
			// RFC 3597 generic form: "\# 0" for empty rdata, else the length, then the bytes as
			// hex with no spaces.
			StringBuilder sb = new StringBuilder("\\# " + data.length + (data.length > 0 ? " " : ""));
			for (byte b : data) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
	}

	/** A and AAAA. */
	public static class DNSRdataIP extends DNSRdata {
		public InetAddress rdata;

		public DNSRdataIP(InetAddress rdata) {
			// The rdata bytes are the raw address: 4 bytes for A, 16 for AAAA.
			super(rdata.getAddress());
			this.rdata = rdata;
		}

		public String toString() {
			return rdata.getHostAddress();
		}
	}

	/** A single name: CNAME, NS, PTR. */
	public static class DNSRdataReference extends DNSRdata {
		public String rdata;

		public DNSRdataReference(String rdata) {
			// encodeName throws IllegalArgumentException for a name breaking label or length
			// limits.
			super(encodeName(rdata));
			this.rdata = rdata;
		}

		public String toString() {
			return fqdn(rdata);
		}
	}

	/** TXT: one entry per character-string. */
	public static class DNSRdataTXT extends DNSRdata {
		public String[] txt;

		public DNSRdataTXT(String... txt) {
			// Throws IllegalArgumentException for any string over 255 bytes in ISO-8859-1.
			super(encodeStrings(txt));
			this.txt = txt;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (String s : txt)
				sb.append(sb.length() > 0 ? " \"" : "\"").append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			return sb.toString();
		}
	}

	/**
	 * Query ids come from SecureRandom, which makes them hard to predict.
	 */
	private static final SecureRandom random = new SecureRandom();

	public int id;
	public boolean qr, aa, tc, rd, ra;
	public int opcode;
	/** Including the upper 8 bits an OPT record carries. */
	public int rcode;
	/** EDNS0 UDP payload size; 0 = no OPT record. */
	public int ednsSize;
	/** The DO bit of the OPT record. */
	public boolean dnssecOK;
	/** Length in bytes of the message this one was decoded from. */
	public int datagramSize;
	public DNSQuestion[] question = new DNSQuestion[0];
	public DNSAnswer[] answer = new DNSAnswer[0];
	public DNSAnswer[] authority = new DNSAnswer[0];
	public DNSAnswer[] additional = new DNSAnswer[0];

	/** A query for qname (class IN) with a random 16-bit id and no flags set. */
	public DNSMessage(String qname, int qtype) throws DNSError {
		this(qname, qtype, 1);
	}

	public DNSMessage(String qname, int qtype, int qclass) throws DNSError {
		// Type and class must fit in 16 bits.
		if (qname == null || (qtype & ~0xffff) != 0 || (qclass & ~0xffff) != 0)
			throw new DNSError("bad query " + qname + "/" + qtype + "/" + qclass);
		try {
			// The name is checked before any field is set, so a bad name leaves no half-built
			// message.
			encodeName(qname);
		} catch (IllegalArgumentException e) {
			throw new DNSError(e.getMessage());
		}
		// Any of 0..65535.
		id = random.nextInt(0x10000);
		// Stored without the trailing dot; the root becomes "".
		question = new DNSQuestion[] { new DNSQuestion(trimDot(qname), qtype, qclass) };
	}

	/** Decodes a message; bytes after the last record are ignored. */
	public DNSMessage(byte[] wire) throws DNSError {
		if (wire == null) throw new DNSError("no message");
		Reader r = new Reader(wire, 0);
		datagramSize = wire.length;
		id = r.u16();
		int flags = r.u16();
		qr = (flags & 0x8000) != 0;
		// Opcode is bits 11-14 of the flags word.
		opcode = (flags >> 11) & 15;
		aa = (flags & 0x400) != 0;
		tc = (flags & 0x200) != 0;
		rd = (flags & 0x100) != 0;
		ra = (flags & 0x80) != 0;
		// Only the low 4 bits here; the OPT record below may add the upper bits.
		rcode = flags & 15;
		int qd = r.u16(), an = r.u16(), ns = r.u16(), ar = r.u16();
		question = new DNSQuestion[qd];
		for (int i = 0; i < qd; i++)
			question[i] = new DNSQuestion(r.name(), r.u16(), r.u16());
		answer = r.records(an);
		authority = r.records(ns);
		ArrayList<DNSAnswer> rest = new ArrayList<DNSAnswer>();
		for (DNSAnswer a : r.records(ar)) {
			// OPT is type 41. Its class holds the UDP payload size, and its TTL holds the upper
			// rcode bits (top byte) and the DO bit (0x8000). With several OPT records, the last
			// one sets ednsSize and dnssecOK.
			if (a.rtype == 41) {
				ednsSize = a.rclass;
				dnssecOK = (a.ttl & 0x8000) != 0;
				// E.g. a TTL of 0x01000000 ORs 16 into rcode.
				rcode |= (int) (a.ttl >>> 24) << 4;
			} else rest.add(a);
		}
		additional = rest.toArray(new DNSAnswer[0]);
	}

	/** The message in wire format. */
	public byte[] pack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the low 4 rcode bits fit in the header; the rest go into the OPT record below.
		int flags = (qr ? 0x8000 : 0) | (opcode & 15) << 11 | (aa ? 0x400 : 0) | (tc ? 0x200 : 0)
			| (rd ? 0x100 : 0) | (ra ? 0x80 : 0) | (rcode & 15);
		int[] header = { id, flags, question.length, answer.length, authority.length,
			additional.length + (ednsSize > 0 ? 1 : 0) };
		for (int h : header) u16(out, h);
		for (DNSQuestion q : question) {
			byte[] n = encodeName(q.qname);
			out.write(n, 0, n.length);
			u16(out, q.qtype);
			u16(out, q.qclass);
		}
		for (DNSAnswer[] section : new DNSAnswer[][] { answer, authority, additional })
			for (DNSAnswer a : section)
				record(out, a.name, a.rtype, a.rclass, a.ttl, a.rdata.data);
		if (ednsSize > 0)
			record(out, "", 41, ednsSize, (long) (rcode >> 4 & 0xff) << 24 | (dnssecOK ? 0x8000 : 0), new byte[0]);
		return out.toByteArray();
	}

	/** Debug dump of the whole message. */
	public void print() {
		Debug.debug("DNS id " + id + (qr ? " response" : " query") + " opcode " + opcode + " rcode " + rcode
			+ (aa ? " aa" : "") + (tc ? " tc" : "") + (rd ? " rd" : "") + (ra ? " ra" : "")
			+ (ednsSize > 0 ? " edns " + ednsSize + (dnssecOK ? " do" : "") : "") + ", " + datagramSize + " bytes");
		for (DNSQuestion q : question)
			Debug.debug("  question " + fqdn(q.qname) + " " + q.qclass + " " + typeName(q.qtype));
		for (DNSAnswer a : answer) Debug.debug("  answer " + a.repr());
		for (DNSAnswer a : authority) Debug.debug("  authority " + a.repr());
		for (DNSAnswer a : additional) Debug.debug("  additional " + a.repr());
	}

	/** The character-strings of TXT-format rdata. */
	static String[] strings(byte[] data) throws DNSError {
		ArrayList<String> l = new ArrayList<String>();
		// Each character-string is a length byte followed by that many bytes. Empty data gives an
		// empty array.
		for (int p = 0; p < data.length; p += 1 + (data[p] & 0xff)) {
			if (p + 1 + (data[p] & 0xff) > data.length) throw new DNSError("truncated character-string");
			// ISO-8859-1 maps each byte to one char, so encodeStrings gives back the same bytes.
			l.add(new String(data, p + 1, data[p] & 0xff, StandardCharsets.ISO_8859_1));
		}
		return l.toArray(new String[0]);
	}

	static String typeName(int t) {
		// codes and names are parallel arrays; keep them the same length and order.
		int[] codes = { 1, 2, 5, 6, 12, 15, 16, 28, 41, 43, 46, 47, 48, 50 };
		String[] names = { "A", "NS", "CNAME", "SOA", "PTR", "MX", "TXT", "AAAA", "OPT", "DS", "RRSIG", "NSEC",
			"DNSKEY", "NSEC3" };
		for (int i = 0; i < codes.length; i++)
			if (codes[i] == t) return names[i];
		return "TYPE" + t;
	}

	private static String fqdn(String name) {
		return name.endsWith(".") ? name : name + ".";
	}

	private static String trimDot(String name) {
		return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
	}

	/** Uncompressed wire form of a name; IllegalArgumentException if it breaks RFC 1035 limits. */
	static byte[] encodeName(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// One trailing dot is dropped, so "" and "." both encode as the single root byte 0.
		String n = trimDot(name);
		if (n.length() > 0) {
			// The -1 keeps empty labels, so "a..b" or a leading dot is rejected rather than
			// skipped.
			for (String label : n.split("\\.", -1)) {
				byte[] b = label.getBytes(StandardCharsets.ISO_8859_1);
				if (b.length == 0 || b.length > 63) throw new IllegalArgumentException("bad label in name " + name);
				out.write(b.length);
				out.write(b, 0, b.length);
			}
		}
		out.write(0);
		// The 255-byte limit covers the whole wire form, length bytes and final zero included.
		if (out.size() > 255) throw new IllegalArgumentException("name too long: " + name);
		return out.toByteArray();
	}

	private static byte[] encodeStrings(String[] txt) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String s : txt) {
			byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
			if (b.length > 255) throw new IllegalArgumentException("character-string over 255 bytes");
			out.write(b.length);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	private static void u16(ByteArrayOutputStream out, int v) {
		// High byte first, as DNS uses network byte order; bits above 16 are dropped.
		out.write(v >> 8 & 0xff);
		out.write(v & 0xff);
	}

	private static void record(ByteArrayOutputStream out, String name, int type, int cls, long ttl, byte[] data) {
		byte[] n = encodeName(name);
		out.write(n, 0, n.length);
		u16(out, type);
		u16(out, cls);
		// TTL goes out as two 16-bit halves; bits above 32 are dropped.
		u16(out, (int) (ttl >> 16));
		u16(out, (int) ttl);
		u16(out, data.length);
		out.write(data, 0, data.length);
	}

	/** Decoding cursor over one message. */
	private static class Reader {
		final byte[] b;
		int p;

		Reader(byte[] b, int p) {
			this.b = b;
			this.p = p;
		}

		void need(int at, int n) throws DNSError {
			if (at + n > b.length) throw new DNSError("message truncated at byte " + at);
		}

		int u16() throws DNSError {
			need(p, 2);
			p += 2;
			return (b[p - 2] & 0xff) << 8 | b[p - 1] & 0xff;
		}

		/**
		 * A name at p. Each pointer must point before the labels it ends (RFC 1035: to a prior
		 * occurrence), so the targets fall with every jump and a loop cannot form.
		 */
		String name() throws DNSError {
			StringBuilder sb = new StringBuilder();
			// len starts at 1 for the terminating zero byte, so it tracks the wire length against
			// the 255-byte limit.
			int at = p, limit = p, len = 1;
			boolean jumped = false;
			while (true) {
				need(at, 1);
				int l = b[at] & 0xff;
				// Top bits 11 mark a pointer whose 14-bit offset is spread over this byte and the
				// next.
				if ((l & 0xc0) == 0xc0) {
					need(at, 2);
					int target = (l & 0x3f) << 8 | b[at + 1] & 0xff;
					if (target >= limit) throw new DNSError("bad compression pointer at byte " + at);
					// p moves past the first pointer only; where later jumps lead does not move
					// the cursor.
					if (!jumped) p = at + 2;
					jumped = true;
					at = limit = target;
				} else if (l > 63) {
					throw new DNSError("bad label type at byte " + at);
				} else if (l == 0) {
					if (!jumped) p = at + 1;
					return sb.toString();
				} else {
					need(at + 1, l);
					if ((len += l + 1) > 255) throw new DNSError("name too long");
					if (sb.length() > 0) sb.append('.');
					sb.append(new String(b, at + 1, l, StandardCharsets.ISO_8859_1));
					at += l + 1;
				}
			}
		}

		DNSAnswer[] records(int n) throws DNSError {
			DNSAnswer[] rr = new DNSAnswer[n];
			for (int i = 0; i < n; i++) {
				String name = name();
				int type = u16(), cls = u16();
				// The TTL is read as unsigned 32 bits into a long, so it is never negative.
				long ttl = (long) u16() << 16 | u16();
				int len = u16();
				// Rdata length is checked against the message before copying.
				need(p, len);
				int end = p + len;
				byte[] raw = Arrays.copyOfRange(b, p, end);
				DNSRdata rdata;
				try {
					// An address record must have exactly 4 bytes for A and 16 for AAAA; any other
					// length is an error.
					if ((type == 1 && len == 4) || (type == 28 && len == 16)) {
						rdata = new DNSRdataIP(InetAddress.getByAddress(raw));
					} else if (type == 1 || type == 28) {
						throw new DNSError("address of " + len + " bytes");
					} else if (type == 2 || type == 5 || type == 12) {
						// Names in rdata may use pointers anywhere in the message, so they are
						// read from the full buffer starting at p.
						Reader r = new Reader(b, p);
						rdata = new DNSRdataReference(r.name());
						if (r.p != end) throw new DNSError("name does not fill rdata");
					} else if (type == 16) {
						rdata = new DNSRdataTXT(strings(raw));
					} else if (type == 6) {
						// SOA names may be compressed: keep them expanded
						Reader r = new Reader(b, p);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						for (int k = 0; k < 2; k++) {
							byte[] nm = encodeName(r.name());
							out.write(nm, 0, nm.length);
						}
						// After the two names an SOA holds five 32-bit fields, exactly 20 bytes.
						if (r.p + 20 != end) throw new DNSError("bad SOA length");
						out.write(b, r.p, 20);
						rdata = new DNSRdata(out.toByteArray());
					} else {
						rdata = new DNSRdata(raw);
					}
				} catch (UnknownHostException | IllegalArgumentException e) {
					// Converted so callers of the decoder only ever catch DNSError.
					throw new DNSError(e.toString());
				}
				// The cursor always ends at the rdata end given by its length, whatever the type
				// parser read.
				p = end;
				rr[i] = new DNSAnswer(name, type, cls, ttl, rdata);
			}
			return rr;
		}
	}
}
