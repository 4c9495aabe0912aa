/*
 * Stand-in for the whole Netalyzr measurement backend (the real servers cannot be had here): starts
 * the web server (BackendHttp), the UDP echo, probe-buffer, fragment and reachability services, the
 * TCP echo and reachability ports, STUN (jstun's own server), the TCP bandwidth service, the NAT
 * test services and the stand-in DNS server. Everything binds to addresses on lo inside the run's
 * network namespace (stubs/netns.sh); the ports are BackendConfig's and the fixed ones the client names.
 *
 * Bandwidth service (TCP 9999, stands in for bandwidth.example), one stream per connection: the
 * client may first send a line "DOWNLINK [<ms>]" and then reads; the server sends 1000-byte blocks
 * until the client closes (or <ms> have passed). Anything else ("UPLINK [<ms>]" or raw data) makes
 * the server a sink that reads and discards until the client closes; it then writes
 * "<bytes received> <ms from first to last byte>\n" if the client still listens.
 *
 * HTTPS (TCP 443): a client that opens with a TLS handshake gets the web server over TLS, with the
 * key store named by javax.net.ssl.keyStore (start.sh makes it); without one there is no TLS, and
 * port 443 is only the reachability service, as for a client that sends nothing for a second.
 */
package stubs.backend;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

public final class Backend {
    public static final int STUN_PORT = 3478;
    public static final int STUN_ALT_PORT = 3479;
    public static final int BANDWIDTH_PORT = 9999;
    public static final int NAT_CONFIG_PORT = 20002;
    public static final int NAT_UDP_PORT = 20003;
    public static final int CLIENT_ADDR_PORT = 1947;
    public static final int CLOSE_PORT = 6776;
    public static final int[] TCP_PORTS = {21, 22, 25, 110, 135, 139, 143, 161, 443, 445, 465, 585, 587, 993, 995,
        1194, 1723, 5060, 6881, 9001};
    public static final int[] UDP_PORTS = {123, 137, 138, 500, 1194, 1434, 1701, 4500, 5004, 5005, 5060, 7078, 7082,
        9899, 27005, 27015};

    /** The backend and ipv4-node/ipv6-node; nothing binds SILENT_ADDR. */
    private static final String[] NODE = {BackendConfig.BACKEND_ADDR, BackendConfig.V6_ADDR};
    /** Web server addresses: every name the DNS stand-in hands out, except nonresponsive.*. */
    private static final String[] WEB = {"127.0.0.1", BackendConfig.BACKEND_ADDR, BackendConfig.TRUE_ADDR,
        BackendConfig.FALSE_ADDR, BackendConfig.ALT_ADDR, BackendConfig.V6_ADDR};

    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    };
    private static final ExecutorService POOL = Executors.newCachedThreadPool(DAEMON);
    private static final ScheduledExecutorService LATER = Executors.newScheduledThreadPool(2, DAEMON);
    private static final Map<String, AtomicInteger> probeCounts = new ConcurrentHashMap<String, AtomicInteger>();
    private static final List<String> started = new ArrayList<String>();
    private static boolean running;
    /** The TLS server of port 443, or null for none. */
    private static SSLSocketFactory tls;

    private Backend() {
    }

    interface TcpService {
        void serve(Socket s) throws IOException;
    }

    /** Answer to one datagram, or null for none. */
    interface UdpService {
        byte[] answer(DatagramPacket p, DatagramSocket s) throws IOException;
    }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        synchronized (Backend.class) {
            for (String line : started) {
                System.out.println(line);
            }
        }
        System.out.flush();
        Thread.currentThread().join();
    }

    /** Starts every service once; later calls do nothing. A port that cannot be bound is reported, not fatal. */
    public static synchronized void startAll() {
        if (running) {
            return;
        }
        running = true;
        String keyStore = System.getProperty("javax.net.ssl.keyStore");
        tls = keyStore != null && new File(keyStore).isFile() ? (SSLSocketFactory) SSLSocketFactory.getDefault() : null;
        started.add(tls == null ? "https: no TLS, no key store" : "https: TLS on tcp port 443 with " + keyStore);
        tcp("http", BackendConfig.HTTP_PORT, WEB, BackendHttp::serve);
        tcp("nattest-config http", NAT_CONFIG_PORT, NODE, BackendHttp::serve);
        TcpService addrEcho = s -> {
            s.getOutputStream().write((addr(s.getInetAddress()) + "\n").getBytes(StandardCharsets.US_ASCII));
            echo(s);
        };
        tcp("tcp echo", BackendConfig.TCP_ECHO_PORT, NODE, addrEcho);
        tcp("tcp client-address", CLIENT_ADDR_PORT, NODE, addrEcho);
        for (int port : TCP_PORTS) {
            tcp("tcp reachability", port, NODE, port == 443 ? Backend::https : addrEcho);
        }
        tcp("tcp idle-close", CLOSE_PORT, NODE, s -> drain(s.getInputStream()));
        tcp("bandwidth", BANDWIDTH_PORT, NODE, Backend::bandwidth);
        udp("udp echo", BackendConfig.UDP_ECHO_PORT, NODE,
                (p, s) -> (System.currentTimeMillis() + " " + text(p)).getBytes(StandardCharsets.ISO_8859_1));
        udp("udp buffer", BackendConfig.UDP_BUFFER_PORT, NODE, (p, s) -> probe(p));
        udp("udp fragment echo", BackendConfig.FRAGMENT_ECHO_PORT, NODE, (p, s) -> fragment(p));
        udp("udp fragment echo v6", BackendConfig.FRAGMENT_ECHO_PORT_V6, NODE, (p, s) -> fragment(p));
        for (int port : UDP_PORTS) {
            udp("udp reachability", port, NODE, (p, s) -> Arrays.copyOf(p.getData(), p.getLength()));
        }
        udp("nat keepalive", NAT_UDP_PORT, NODE, (p, s) -> {
            keepalive(p, s);
            return null;
        });
        try {
            new de.javawi.jstun.test.demo.StunServer(STUN_PORT, InetAddress.getByName(BackendConfig.BACKEND_ADDR),
                    STUN_ALT_PORT, InetAddress.getByName(BackendConfig.ALT_ADDR)).start();
            started.add("stun: jstun StunServer on " + BackendConfig.BACKEND_ADDR + " and " + BackendConfig.ALT_ADDR
                    + " ports " + STUN_PORT + "/" + STUN_ALT_PORT);
        } catch (IOException e) {
            started.add("stun: FAILED " + e);
        }
        try {
            DnsServer.start();
            started.add("dns: DnsServer started");
        } catch (Exception e) {
            started.add("dns: FAILED " + e);
        }
    }

    private static void tcp(String name, int port, String[] addrs, final TcpService service) {
        List<String> ok = new ArrayList<String>();
        for (String a : addrs) {
            try {
                final ServerSocket ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(InetAddress.getByName(a), port), 64);
                ok.add(a);
                POOL.execute(() -> {
                    while (true) {
                        try {
                            final Socket s = ss.accept();
                            POOL.execute(() -> {
                                try {
                                    service.serve(s);
                                } catch (IOException e) {
                                    // the client went away
                                } finally {
                                    close(s);
                                }
                            });
                        } catch (IOException e) {
                            return;
                        }
                    }
                });
            } catch (IOException e) {
                started.add(name + ": FAILED tcp " + a + " port " + port + ": " + e.getMessage());
            }
        }
        started.add(name + ": tcp port " + port + " on " + ok);
    }

    private static void udp(String name, int port, String[] addrs, final UdpService service) {
        List<String> ok = new ArrayList<String>();
        for (String a : addrs) {
            try {
                final DatagramSocket ds = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(a), port));
                ok.add(a);
                POOL.execute(() -> {
                    byte[] buf = new byte[65536];
                    while (!ds.isClosed()) {
                        try {
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            ds.receive(p);
                            byte[] reply = service.answer(p, ds);
                            if (reply != null) {
                                ds.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                            }
                        } catch (IOException e) {
                            // a bad datagram or a vanished client; go on
                        }
                    }
                });
            } catch (IOException e) {
                started.add(name + ": FAILED udp " + a + " port " + port + ": " + e.getMessage());
            }
        }
        started.add(name + ": udp port " + port + " on " + ok);
    }

    /** An address as the contracts write it: dotted v4, or compressed v6 without scope ("::1"). */
    static String addr(InetAddress a) {
        if (!(a instanceof Inet6Address)) {
            return a.getHostAddress();
        }
        String[] g = a.getHostAddress().replaceAll("%.*", "").split(":");
        int best = -1, bestLen = 1;
        for (int i = 0; i < g.length; i++) {
            int j = i;
            while (j < g.length && g[j].equals("0")) {
                j++;
            }
            if (j - i > bestLen) {
                best = i;
                bestLen = j - i;
            }
        }
        if (best < 0) {
            return String.join(":", g);
        }
        return String.join(":", Arrays.copyOfRange(g, 0, best)) + "::"
                + String.join(":", Arrays.copyOfRange(g, best + bestLen, g.length));
    }

    private static String text(DatagramPacket p) {
        return new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.ISO_8859_1);
    }

    /** UDP_BUFFER_PORT: "<ms> <seq> <recvSize> <pad>" -> "<ms> <serverMs> <seq> <recvSize> <count> <pad>". */
    private static byte[] probe(DatagramPacket p) {
        String[] f = text(p).split(" ");
        if (f.length < 3) {
            return null;
        }
        AtomicInteger n = probeCounts.get(p.getSocketAddress().toString());
        if (n == null) {
            probeCounts.putIfAbsent(p.getSocketAddress().toString(), new AtomicInteger());
            n = probeCounts.get(p.getSocketAddress().toString());
        }
        String reply = f[0] + " " + System.currentTimeMillis() + " " + f[1] + " " + f[2] + " " + n.incrementAndGet() + " ";
        int size = Math.min(parse(f[2]), 65000);
        StringBuilder b = new StringBuilder(reply);
        while (b.length() < size) {
            b.append('.');
        }
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** FRAGMENT_ECHO_PORT(_V6) commands: toobig, size, send <n>, ttl <t> <size>. */
    private static byte[] fragment(DatagramPacket p) {
        String[] f = text(p).trim().split(" +");
        String reply;
        if (f[0].equals("toobig") || f[0].equals("size")) {
            reply = Integer.toString(p.getLength());
        } else if (f[0].equals("send") && f.length > 1) {
            int n = Math.max(0, Math.min(parse(f[1]), 65507));
            StringBuilder b = new StringBuilder("send " + n + " ");
            while (b.length() < n) {
                b.append('x');
            }
            b.setLength(n);
            reply = b.toString();
        } else if (f[0].equals("ttl")) {
            reply = addr(p.getAddress());
        } else {
            return null;
        }
        return reply.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** NAT UDP service (the probe of src/main/jni/sendKeepalive.c): "keepalive <delay> <server_ttl>" -> after delay s, "<ip>:<port>". */
    private static void keepalive(DatagramPacket p, final DatagramSocket s) {
        String[] f = text(p).trim().split(" +");
        if (!f[0].equals("keepalive")) {
            return;
        }
        final SocketAddress to = p.getSocketAddress();
        final byte[] reply = (addr(p.getAddress()) + ":" + p.getPort() + "\n").getBytes(StandardCharsets.US_ASCII);
        LATER.schedule(() -> {
            try {
                s.send(new DatagramPacket(reply, reply.length, to));
            } catch (IOException e) {
                // the socket was closed
            }
        }, f.length > 1 ? Math.max(0, parse(f[1])) : 0, TimeUnit.SECONDS);
    }

    /** Port 443: the web server over TLS if the client's first byte opens a handshake (0x16), else the address and echo. */
    private static void https(Socket s) throws IOException {
        int first;
        try {
            s.setSoTimeout(1000);
            first = s.getInputStream().read();
        } catch (SocketTimeoutException e) {
            first = -1;
        }
        s.setSoTimeout(0);
        if (first == 0x16 && tls != null) {
            BackendHttp.serve(tls.createSocket(s, new ByteArrayInputStream(new byte[] {0x16}), true));
            return;
        }
        s.getOutputStream().write((addr(s.getInetAddress()) + "\n").getBytes(StandardCharsets.US_ASCII));
        if (first >= 0) {
            s.getOutputStream().write(first);
        }
        echo(s);
    }

    private static void bandwidth(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder first = new StringBuilder();
        byte[] buf = new byte[65536];
        int n = in.read(buf);
        for (int i = 0; i < n && buf[i] != '\n' && i < 64; i++) {
            first.append((char) buf[i]);
        }
        String[] cmd = first.toString().trim().split(" +");
        if (cmd[0].equals("DOWNLINK")) {
            long end = cmd.length > 1 && parse(cmd[1]) > 0 ? System.currentTimeMillis() + parse(cmd[1]) : Long.MAX_VALUE;
            OutputStream out = s.getOutputStream();
            byte[] block = new byte[1000];
            Arrays.fill(block, (byte) 'd');
            while (System.currentTimeMillis() < end) {
                out.write(block);
            }
            return;
        }
        long total = Math.max(n, 0), t0 = System.currentTimeMillis(), t1 = t0;
        while (n >= 0) {
            n = in.read(buf);
            if (n > 0) {
                total += n;
                t1 = System.currentTimeMillis();
            }
        }
        s.getOutputStream().write((total + " " + (t1 - t0) + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static void echo(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0;) {
            out.write(buf, 0, n);
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        while (in.read(buf) >= 0) {
            // discard
        }
    }

    private static int parse(String s) {
        String d = s.trim().replaceAll("^(-?[0-9]*).*", "$1");
        try {
            return Integer.parseInt(d);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
