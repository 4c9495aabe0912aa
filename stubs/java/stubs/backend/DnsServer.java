/*
 * Stand-in for the Netalyzr backend's DNS server (authoritative for the custom test domains, whose
 * answers are computed from each query), and for every other DNS server the client asks: the
 * device's resolver, the public resolvers (8.8.8.8, OpenDNS ...), the root servers, ns1.google.com.
 * None of them can be reached here; inside the run's network namespace every such address is on lo
 * and this one server answers them all, on UDP and TCP port 53 of the wildcard address.
 * It has its own small wire code (not the app's DNSMessage), so the app's codec meets an
 * independent peer.
 *
 * Names under CUST_DNS_DOMAIN / CUST_DNS_ALT_DOMAIN, by first label (C = u<n>.<node>.<domain>; the
 * second label is the test's tag, sometimes glued onto the nonce):
 *   return-true, anything not listed   A TRUE_ADDR          RestrictedDNSTest sets trueIP from it
 *   return-false                       A FALSE_ADDR         UnrestrictedDNSTest: resolves at all
 *   0x20.0x20test*                     TRUE iff the name arrived with mixed case (resolver uses 0x20)
 *   0x20.0x20PaSSthRough*              TRUE iff that exact case arrived (case passed through)
 *   cname, cname-internal, cname-external, cname-ns   CNAME to a target (same zone, same zone, the
 *                                      other domain, a "delegated" sub-zone) plus the target's A TRUE
 *   ipv6-node                          AAAA ::1 only         DNSIPv6SupportTest, DNSAAAATest, RawDNSTest
 *   ipv4-node                          A BACKEND_ADDR only   DNSAAAATest: AAAA is NOERROR and empty
 *   nonresponsive                      A SILENT_ADDR
 *   ednspadding-<N>                    A TRUE, padded with a TXT record to exactly N bytes; over UDP a
 *                                      reply above the query's EDNS size (512 without) is truncated (TC):
 *                                      RawDNSTest, DNSMTUTest (largest N with datagramSize == N), EDNSTest
 *   truncate                           TC over UDP, A TRUE over TCP: RawDNSTest, DNSTCPSupportTest
 *   txt (types 16, 169, 1169)          two records "this is a test", "of two TXT records"
 *   entropy                            CNAME status.ad=<source, '.'->'-'>-end.id=<query id>-end.
 *                                      port=<source port>-end.done.<rest>: RawDNSTest, RawTCPDNSTest, DNSRandTest
 *   server                             A (or AAAA) = the querier's address: RawDNSTest, DNSServerTest,
 *                                      DNSv6ServerTest (AAAA only when the querier used IPv6), DNSProxyTest
 *   ttl-<N>                            A TRUE with TTL N: DNSTTLTest (other answers have TTL 60)
 *   any                                ANY: A TRUE and TXT "any": DNSAnyTest
 *   glue                               A TRUE, additional A TRUE for probe-internal.<rest> and for
 *                                      probe-external.<tag>.<custDnsAltName>: GlueRecordDNSTest
 *   glue-ns                            A TRUE, authority NS sub.<rest> -> ns.sub.<rest>, additional
 *                                      A TRUE for ns.sub.<rest>: GlueNSTest
 *   probe*, and any name under sub.    A FALSE: asked directly, the stand-in never kept the glue, so
 *                                      the glue tests find "not accepted" unless a resolver cached it
 *   nx                                 NXDOMAIN
 * Other names:
 *   hostname.bind, version.bind, id.server (class CHAOS)   TXT "stub-dns"
 *   names containing atestofnx or aoentauhoneth (RawDNSTest, RootData, DNSWildcardTest), the name
 *   oanetuhaonetuha.apenutahoeut, *.invalid, *.invalid.example   NXDOMAIN with SOA and NSEC, or,
 *   while nxWildcard is set, an A of that address (an ISP resolver that wildcards NXDOMAIN)
 *   root DNSKEY, NS, SOA; com DS       one minimal record each (RootData)
 *   o-o.myaddr.l.google.com TXT        the querier's address; whoami.akamai.net A/AAAA likewise
 *   everything else (*.backend.example ...)   A BACKEND_ADDR, AAAA none
 * A datagram to UDP 53 that is not a DNS query is echoed back (UDPUtils.checkUDP's probe).
 */
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class DnsServer {
    /** When set, names that must not exist resolve to this address, as behind a wildcarding ISP resolver. */
    public static volatile String nxWildcard = null;
    /** When above 0, UDP replies longer than this are truncated whatever the query's EDNS size, as by
     *  a resolver that caps its UDP replies (e.g. at 1232 bytes). */
    public static volatile int udpLimit = 0;

    private static final int A = 1, NS = 2, CNAME = 5, SOA = 6, TXT = 16, AAAA = 28, DS = 43, DNSKEY = 48,
            NSEC = 47, OPT = 41, ANY = 255;
    private static boolean started;

    private DnsServer() {
    }

    /** Starts the UDP and TCP listeners on port 53 (once per class loader). */
    public static synchronized void start() throws IOException {
        if (started) return;
        final DatagramSocket udp = new DatagramSocket(null);
        udp.bind(new InetSocketAddress(BackendConfig.DNS_PORT));
        final ServerSocket tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(BackendConfig.DNS_PORT), 50);
        daemon(() -> {
            byte[] buf = new byte[65535];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    udp.receive(p);
                    byte[] r = reply(Arrays.copyOf(buf, p.getLength()), p.getAddress(), p.getPort(), false);
                    udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                } catch (IOException | RuntimeException e) {
                    if (udp.isClosed()) return;
                }
            }
        });
        daemon(() -> {
            while (true) {
                try {
                    Socket s = tcp.accept();
                    daemon(() -> serveTcp(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        started = true;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-dns");
        t.setDaemon(true);
        t.start();
    }

    private static void serveTcp(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            while (true) {
                byte[] q = new byte[in.readUnsignedShort()];
                in.readFully(q);
                byte[] r = reply(q, c.getInetAddress(), c.getPort(), true);
                out.writeShort(r.length);
                out.write(r);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // client closed or went quiet
        }
    }

    /** The records of one reply. */
    private static final class Reply {
        int rcode;
        boolean tc;
        int pad = -1;
        final List<byte[]> an = new ArrayList<>(), ns = new ArrayList<>(), ar = new ArrayList<>();
    }

    static byte[] reply(byte[] q, InetAddress src, int srcPort, boolean tcp) {
        int id, flags, qtype, qclass, qend, edns = 0;
        String qname;
        try {
            id = u16(q, 0);
            flags = u16(q, 2);
            if ((flags & 0x8000) != 0 || u16(q, 4) != 1) return q;
            int[] pos = {12};
            qname = readName(q, pos);
            qtype = u16(q, pos[0]);
            qclass = u16(q, pos[0] + 2);
            qend = pos[0] + 4;
            pos[0] = qend;
            for (int i = u16(q, 6) + u16(q, 8) + u16(q, 10); i > 0; i--) {
                readName(q, pos);
                if (u16(q, pos[0]) == OPT) edns = Math.max(512, u16(q, pos[0] + 2));
                pos[0] += 10 + u16(q, pos[0] + 8);
            }
        } catch (RuntimeException e) {
            return q; // not a DNS query: echo it
        }
        Reply r = new Reply();
        answer(r, qname, qtype, qclass, src, srcPort, id, tcp);
        byte[] opt = edns > 0 ? rr(null, OPT, 4096, 0, new byte[0]) : null;
        if (opt != null) r.ar.add(opt);
        byte[] out = pack(q, qend, id, flags, r);
        if (r.pad > 0 && r.pad - out.length >= 12) {
            r.ar.add(r.ar.size() - (opt != null ? 1 : 0), rr(null, TXT, 1, 60, padding(r.pad - out.length - 12)));
            out = pack(q, qend, id, flags, r);
        }
        int limit = udpLimit;
        if (!tcp && (r.tc || out.length > (edns > 0 ? edns : 512) || limit > 0 && out.length > limit)) {
            r.tc = true;
            r.an.clear();
            r.ns.clear();
            r.ar.clear();
            out = pack(q, qend, id, flags, r);
        }
        return out;
    }

    private static void answer(Reply r, String qname, int qt, int qclass, InetAddress src, int port, int id, boolean tcp) {
        String l = qname.toLowerCase(Locale.ROOT);
        boolean a = qt == A || qt == ANY, aaaa = qt == AAAA || qt == ANY;
        String self = src.getHostAddress().replaceAll("%.*", "");
        if (qclass == 3) {
            if (l.equals("hostname.bind") || l.equals("version.bind") || l.equals("id.server"))
                r.an.add(rr(null, TXT, 3, 0, txt("stub-dns")));
            return;
        }
        String zone = l.endsWith("." + BackendConfig.CUST_DNS_DOMAIN) ? BackendConfig.CUST_DNS_DOMAIN
                : l.endsWith("." + BackendConfig.CUST_DNS_ALT_DOMAIN) ? BackendConfig.CUST_DNS_ALT_DOMAIN : null;
        if (zone == null) {
            if (l.contains("atestofnx") || l.contains("aoentauhoneth") || l.equals("oanetuhaonetuha.apenutahoeut")
                    || l.endsWith(".invalid") || l.endsWith(".invalid.example")) {
                String w = nxWildcard;
                if (w != null) {
                    if (a) r.an.add(rr(null, A, 1, 60, ip(w)));
                    return;
                }
                r.rcode = 3;
                r.ns.add(rr("", SOA, 1, 86400, soa()));
                r.ns.add(rr("", NSEC, 1, 86400, cat(name("aaa"), new byte[] {0, 7, 0x22, 0, 0, 0, 0, 3, (byte) 0x80})));
            } else if (l.isEmpty()) {
                // These are bare records with no RRSIG, and the key bytes are a plain label rather
                // than a real key. The real root and com zones return signatures when asked, so a
                // validating client can check their answers. It cannot check these.
                if (qt == DNSKEY) r.an.add(rr(null, DNSKEY, 1, 172800, cat(new byte[] {1, 1, 3, 8}, "stub-root-key".getBytes())));
                if (qt == NS) r.an.add(rr(null, NS, 1, 518400, name("a.root-servers.net")));
                if (qt == SOA) r.an.add(rr(null, SOA, 1, 86400, soa()));
            } else if (l.equals("com") && qt == DS) {
                byte[] ds = new byte[36];
                ds[0] = 0x4d; ds[1] = 0x06; ds[2] = 13; ds[3] = 2;
                r.an.add(rr(null, DS, 1, 86400, ds));
            } else if (l.equals("o-o.myaddr.l.google.com")) {
                if (qt == TXT || qt == ANY) r.an.add(rr(null, TXT, 1, 60, txt(self)));
            } else if (l.equals("whoami.akamai.net")) {
                addSelf(r, src, a, aaaa);
            } else if (a) {
                r.an.add(rr(null, A, 1, 60, ip(BackendConfig.BACKEND_ADDR)));
            }
            return;
        }
        int dot = l.indexOf('.');
        String first = dot < 0 ? l : l.substring(0, dot), rest = l.substring(dot + 1);
        String tag = rest.split("\\.")[0];
        // the same names in the other domain; custDnsAltName has no node label
        String pre = rest.substring(0, rest.length() - zone.length());
        String other = zone.equals(BackendConfig.CUST_DNS_DOMAIN)
                ? pre.replaceFirst("[^.]*\\.$", "") + BackendConfig.CUST_DNS_ALT_DOMAIN : pre + BackendConfig.CUST_DNS_DOMAIN;
        String t = BackendConfig.TRUE_ADDR;
        if (first.equals("return-false") || first.startsWith("probe") || ("." + l).contains(".sub.")) {
            t = BackendConfig.FALSE_ADDR;
        } else if (first.equals("0x20")) {
            boolean ok = tag.startsWith("0x20passthrough") ? qname.contains("0x20PaSSthRough") : !qname.equals(l);
            t = ok ? BackendConfig.TRUE_ADDR : BackendConfig.FALSE_ADDR;
        } else if (first.startsWith("cname")) {
            String target = first.equals("cname-external") ? "target." + other
                    : first.equals("cname-ns") ? "target.sub-ns." + rest : "target." + l;
            if (qt != CNAME && qt != A && qt != ANY) return;
            r.an.add(rr(null, CNAME, 1, 60, name(target)));
            if (a) r.an.add(rr(target, A, 1, 60, ip(t)));
            return;
        } else if (first.equals("ipv6-node")) {
            if (aaaa) r.an.add(rr(null, AAAA, 1, 60, ip(BackendConfig.V6_ADDR)));
            return;
        } else if (first.equals("ipv4-node")) {
            t = BackendConfig.BACKEND_ADDR;
        } else if (first.equals("nonresponsive")) {
            t = BackendConfig.SILENT_ADDR;
        } else if (first.startsWith("ednspadding-")) {
            r.pad = num(first, 0);
        } else if (first.equals("truncate")) {
            r.tc = !tcp;
        } else if (first.equals("txt") && (qt == TXT || qt == 169 || qt == 1169)) {
            r.an.add(rr(null, qt, 1, 60, txt("this is a test")));
            r.an.add(rr(null, qt, 1, 60, txt("of two TXT records")));
            return;
        } else if (first.equals("entropy")) {
            String status = "status.ad=" + self.replace('.', '-') + "-end.id=" + id + "-end.port=" + port + "-end.done." + rest;
            r.an.add(rr(null, CNAME, 1, 0, name(status)));
            return;
        } else if (first.equals("server")) {
            addSelf(r, src, a, aaaa);
            return;
        } else if (first.startsWith("ttl-")) {
            if (a) r.an.add(rr(null, A, 1, num(first, 60), ip(t)));
            return;
        } else if (first.equals("any") && qt == ANY) {
            r.an.add(rr(null, TXT, 1, 60, txt("any")));
        } else if (first.equals("glue")) {
            r.ar.add(rr("probe-internal." + rest, A, 1, 60, ip(t)));
            r.ar.add(rr("probe-external." + other, A, 1, 60, ip(t)));
        } else if (first.equals("glue-ns")) {
            r.ns.add(rr("sub." + rest, NS, 1, 60, name("ns.sub." + rest)));
            r.ar.add(rr("ns.sub." + rest, A, 1, 60, ip(t)));
        } else if (first.equals("nx")) {
            r.rcode = 3;
            r.ns.add(rr(zone, SOA, 1, 60, soa()));
            return;
        }
        if (a) r.an.add(0, rr(null, A, 1, 60, ip(t)));
    }

    private static void addSelf(Reply r, InetAddress src, boolean a, boolean aaaa) {
        boolean v4 = src instanceof Inet4Address;
        if (v4 ? a : aaaa) r.an.add(rr(null, v4 ? A : AAAA, 1, 0, src.getAddress()));
    }

    private static int num(String label, int dflt) {
        try {
            return Integer.parseInt(label.substring(label.indexOf('-') + 1));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static byte[] pack(byte[] q, int qend, int id, int flags, Reply r) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // QR, the query's opcode and RD, AA, RA, TC as decided, the rcode
        int f = 0x8000 | (flags & 0x7900) | 0x0400 | 0x0080 | (r.tc ? 0x0200 : 0) | r.rcode;
        for (int v : new int[] {id, f, 1, r.an.size(), r.ns.size(), r.ar.size()}) {
            o.write(v >> 8);
            o.write(v);
        }
        o.write(q, 12, qend - 12); // the question as it came, case and all
        for (List<byte[]> s : Arrays.asList(r.an, r.ns, r.ar))
            for (byte[] b : s) o.write(b, 0, b.length);
        return o.toByteArray();
    }

    /** One record; a null owner points at the question's name. */
    private static byte[] rr(String owner, int type, int cls, long ttl, byte[] rdata) {
        byte[] head = {(byte) (type >> 8), (byte) type, (byte) (cls >> 8), (byte) cls, (byte) (ttl >> 24),
            (byte) (ttl >> 16), (byte) (ttl >> 8), (byte) ttl, (byte) (rdata.length >> 8), (byte) rdata.length};
        return cat(owner == null ? new byte[] {(byte) 0xc0, 12} : name(owner), head, rdata);
    }

    private static byte[] name(String n) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String label : n.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] b = label.getBytes();
            o.write(b.length);
            o.write(b, 0, b.length);
        }
        o.write(0);
        return o.toByteArray();
    }

    private static String readName(byte[] m, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int p = pos[0], jumps = 0;
        boolean jumped = false;
        while (true) {
            int len = m[p] & 0xff;
            if (len >= 0xc0) {
                if (!jumped) pos[0] = p + 2;
                if (++jumps > 20) throw new IllegalArgumentException("loop");
                p = u16(m, p) & 0x3fff;
                jumped = true;
                continue;
            }
            if (len > 63) throw new IllegalArgumentException("label");
            if (len == 0) break;
            if (sb.length() > 0) sb.append('.');
            sb.append(new String(m, p + 1, len, java.nio.charset.StandardCharsets.ISO_8859_1));
            if (p + 1 + len > m.length) throw new IllegalArgumentException("short");
            p += 1 + len;
        }
        if (!jumped) pos[0] = p + 1;
        return sb.toString();
    }

    private static int u16(byte[] m, int p) {
        return (m[p] & 0xff) << 8 | m[p + 1] & 0xff;
    }

    private static byte[] txt(String s) {
        return cat(new byte[] {(byte) s.length()}, s.getBytes());
    }

    /** TXT rdata of exactly n bytes. */
    private static byte[] padding(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 'x');
        for (int i = 0; i < n; i += 256) b[i] = (byte) Math.min(255, n - i - 1);
        return b;
    }

    private static byte[] soa() {
        return cat(name("a.root-servers.net"), name("nstld.verisign-grs.com"),
            new byte[] {0x78, 0, 0, 1, 0, 0, 7, 8, 0, 0, 3, (byte) 0x84, 0, 9, 0x3a, (byte) 0x80, 0, 1, 0x51, (byte) 0x80});
    }

    private static byte[] ip(String literal) {
        try {
            return InetAddress.getByName(literal).getAddress();
        } catch (IOException e) {
            throw new IllegalArgumentException(literal);
        }
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
