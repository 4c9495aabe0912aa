package edu.berkeley.icsi.netalyzr.tests.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DNSMessageTest {

	/** Wire bytes from tokens: hex, or "=text" for a length-prefixed label or character-string. */
	static byte[] wire(String spec) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String t : spec.trim().split("\\s+")) {
			if (t.startsWith("=")) {
				// The length byte is the text length. ISO-8859-1 gives one byte per char, so it
				// matches the bytes written.
				out.write(t.length() - 1);
				out.write(t.substring(1).getBytes(StandardCharsets.ISO_8859_1), 0, t.length() - 1);
			} else {
				// Hex tokens must have an even number of digits, two per byte.
				for (int i = 0; i < t.length(); i += 2) out.write(Integer.parseInt(t.substring(i, i + 2), 16));
			}
		}
		return out.toByteArray();
	}

	/**
	 * Id 0x1234, flags 8180 (response, RD, RA, rcode 0), one question and no records; callers
	 * append the question.
	 */
	static final String HEADER_1Q = "1234 8180 0001 0000 0000 0000 ";

	/** A response for www.example.com, every name after the question compressed (byte offsets on the right). */
	static final byte[] RESPONSE = wire("1234 8180 0001 0004 0001 0001" //                        0
		+ " =www =example =com 00 0001 0001" //                       12: example at 16, com at 24
		+ " c00c 0005 0001 0000012c 0006 =cdn c010" //                 33: CNAME cdn.example.com at 45
		+ " c02d 0001 0001 0000003c 0004 c0000201" //                  51: A
		+ " c02d 001c 0001 0000003c 0010 20010db8000000000000000000000001" // 67: AAAA
		+ " c00c 0010 0001 0000003c 000d =hello 00 =world" //          95: TXT, three strings
		+ " c010 0006 0001 00000e10 0022 =ns1 c010 =admin c010" //     120: SOA
		+ " 00000001 00001c20 00000e10 00093a80 0000003c"
		+ " 00 0029 04d0 01008000 0000"); //                            166: OPT 1232, DO, extended rcode 1

	@Test
	public void decodesCompressedRecordsOfEachType() throws Exception {
		DNSMessage m = new DNSMessage(RESPONSE);
		assertEquals(0x1234, m.id);
		assertTrue(m.qr && m.rd && m.ra && !m.tc);
		// datagramSize is the length of the whole input.
		assertEquals(RESPONSE.length, m.datagramSize);
		assertEquals("www.example.com", m.question[0].qname);
		assertEquals(5, m.answer[0].rtype);
		assertEquals(300, m.answer[0].ttl);
		assertEquals("cdn.example.com", ((DNSMessage.DNSRdataReference) m.answer[0].rdata).rdata);
		assertEquals("cdn.example.com", m.answer[1].name);
		assertEquals("192.0.2.1", ((DNSMessage.DNSRdataIP) m.answer[1].rdata).rdata.getHostAddress());
		// getHostAddress gives the full form, without "::" shortening.
		assertEquals("2001:db8:0:0:0:0:0:1", ((DNSMessage.DNSRdataIP) m.answer[2].rdata).rdata.getHostAddress());
		// The empty middle string is kept, so TXT strings keep their positions.
		assertArrayEquals(new String[] { "hello", "", "world" }, ((DNSMessage.DNSRdataTXT) m.answer[3].rdata).txt);
		assertEquals("www.example.com. 60 IN TXT \"hello\" \"\" \"world\"", m.answer[3].repr());
		// The SOA's compressed names come out expanded, so its generic form stands on its own.
		assertEquals("example.com. 3600 IN SOA \\# 56 036e7331076578616d706c6503636f6d00"
			+ "0561646d696e076578616d706c6503636f6d00" + "0000000100001c2000000e1000093a800000003c", m.authority[0].repr());
		// The OPT record is not a record of the message but its EDNS parameters.
		assertEquals(0, m.additional.length);
		// The OPT class carries the UDP size, 0x04d0 = 1232. Its TTL 01008000 holds extended rcode
		// 1 and the DO bit.
		assertEquals(1232, m.ednsSize);
		assertTrue(m.dnssecOK);
		// The extended rcode supplies the high bits above the header's 4: 1 << 4 | 0 = 16.
		assertEquals(16, m.rcode);
	}

	@Test
	public void queryPacksAndParsesBack() throws Exception {
		// The trailing dot is dropped and the name's case is kept.
		DNSMessage q = new DNSMessage("Www.Example.COM.", 28);
		q.rd = true;
		q.ednsSize = 4096;
		q.dnssecOK = true;
		byte[] b = q.pack();
		// Flags 0100 are RD alone, with one additional record, the OPT: class 1000 = 4096, TTL
		// 00008000 = DO.
		assertArrayEquals(wire(String.format("%04x", q.id) + " 0100 0001 0000 0000 0001 =Www =Example =COM 00 001c 0001"
			+ " 00 0029 1000 00008000 0000"), b);
		DNSMessage p = new DNSMessage(b);
		assertEquals(q.id, p.id);
		assertEquals("Www.Example.COM", p.question[0].qname);
		assertTrue(p.rd && !p.qr);
		assertEquals(4096, p.ednsSize);
		assertTrue(p.dnssecOK);
		assertEquals(0, p.answer.length + p.authority.length + p.additional.length);

		// An empty name is the root: one zero byte at offset 12, then type 0x30 = 48 and class 1.
		q = new DNSMessage("", 48, 1);
		assertArrayEquals(wire("00 0030 0001"), Arrays.copyOfRange(q.pack(), 12, 17));
		// Byte 11 is the low byte of ARCOUNT, so 0 means no OPT record without EDNS set.
		assertEquals(0, q.pack()[11]);
	}

	@Test
	public void rejectsNamesBeyondTheLimits() {
		// 63 is the longest label allowed.
		String label63 = new String(new char[63]).replace('\0', 'a');
		// Rejected: an empty label, a 64-byte label, and four 63-byte labels at 4 × 64 + 1 = 257
		// wire bytes, over 255.
		for (String bad : new String[] { "a..b", label63 + "a.com", label63 + "." + label63 + "." + label63 + "." + label63 }) {
			try {
				new DNSMessage(bad, 1);
				fail(bad);
			} catch (DNSMessage.DNSError expected) {
			}
		}
	}

	@Test
	public void rejectsBrokenMessages() {
		String[] broken = {
			HEADER_1Q + "c00c 0001 0001", // pointer to itself
			HEADER_1Q + "=a c00c 0001 0001", // pointer back into the same name: a loop
			HEADER_1Q + "c0ff 0001 0001", // pointer past the end
			HEADER_1Q + "41 0001 0001", // label type 01
			"1234 8180 0001 0001 0000 0000 00 0001 0001 00 0001 0001 0000003c 0005 c000020101", // A of 5 bytes
			"1234 8180 0001 0001 0000 0000 00 0010 0001 00 0010 0001 0000003c 0003 =hello", // TXT overruns rdata
			"1234 81", // header cut
		};
		for (String b : broken)
			assertRejected(wire(b));
		// The AAAA record runs from byte 67 to 95, so 100 bytes end inside the next record.
		assertRejected(Arrays.copyOf(RESPONSE, 100)); // cut inside the AAAA record
		assertRejected(null);
	}

	static void assertRejected(byte[] b) {
		try {
			new DNSMessage(b);
			fail(Arrays.toString(b));
		} catch (DNSMessage.DNSError expected) {
			// Every rejection, null input included, is a DNSError with a message.
			assertFalse(expected.getMessage().isEmpty());
		}
	}
}
