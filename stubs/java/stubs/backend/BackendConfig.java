/*
 * Stand-in for the Netalyzr measurement backend: its addresses, names and ports.
 * The real backend cannot be had here; this replacement runs inside the run's network
 * namespace (stubs/netns.sh), where every address below is on lo, so nothing leaves the machine.
 */
package stubs.backend;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackendConfig {
    /** Root of the backend hosts (NetalyzrAndroid.netaRoot); every name under it is the backend. */
    public static final String ROOT = "backend.example";
    /** The front host that hands out session parameters, and the node each session measures against. */
    public static final String FRONT_HOST = "www." + ROOT;
    public static final String NODE = "node1";
    public static final String NODE_HOST = NODE + "." + ROOT;

    /** Domains the stand-in DNS server is authoritative for. */
    public static final String CUST_DNS_DOMAIN = "netalyzr.example";
    public static final String CUST_DNS_ALT_DOMAIN = "netalyzr-alt.example";

    /** Address of the backend hosts, and the answer for any name the stand-in knows nothing about. */
    public static final String BACKEND_ADDR = "127.0.0.2";
    /** The TRUE and FALSE answers of the custom-domain DNS checks. */
    public static final String TRUE_ADDR = "127.0.0.3";
    public static final String FALSE_ADDR = "127.0.0.4";
    /** nonresponsive.<custDnsName>: nothing listens there. */
    public static final String SILENT_ADDR = "127.0.0.5";
    /** STUN's alternate address (jstun's server needs two). */
    public static final String ALT_ADDR = "127.0.0.6";
    /** ipv6-node and IPV6_SERVER. */
    public static final String V6_ADDR = "::1";

    public static final int HTTP_PORT = 80;
    public static final int DNS_PORT = 53;
    public static final int UDP_ECHO_PORT = 1948;
    public static final int UDP_BUFFER_PORT = 1949;
    public static final int FRAGMENT_ECHO_PORT = 1950;
    public static final int FRAGMENT_ECHO_PORT_V6 = 1951;
    public static final int TCP_ECHO_PORT = 1952;
    public static final int DNS_ECHO_PORT = 1953;

    /** Newest build the backend knows; the client is build 1 (TestState.BUILD_VERSION). */
    public static volatile int latestBuild = 1;

    private static final AtomicInteger sessions = new AtomicInteger();

    private BackendConfig() {
    }

    /** The parameters of a new session, as served to the client at /config. */
    public static Properties newSession() {
        Properties p = new Properties();
        p.setProperty("NODE", NODE);
        p.setProperty("AGENT_ID", String.format("%04x-%08x-stub", sessions.incrementAndGet(),
                System.currentTimeMillis() & 0xffffffffL));
        p.setProperty("MODE", "standard");
        p.setProperty("LANG", "en-US");
        p.setProperty("USER_AGENT", "Mozilla/5.0 (Linux; Android) Netalyzr");
        p.setProperty("ACCEPT", "text/html,application/xhtml+xml,*/*;q=0.8");
        p.setProperty("ACCEPT_LANGUAGE", "en-US,en;q=0.5");
        p.setProperty("ACCEPT_ENCODING", "gzip, deflate");
        p.setProperty("ACCEPT_CHARSET", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
        p.setProperty("CUST_DNS_DOMAIN", CUST_DNS_DOMAIN);
        p.setProperty("CUST_DNS_ALT_DOMAIN", CUST_DNS_ALT_DOMAIN);
        p.setProperty("CUST_DNS_ADDR", TRUE_ADDR);
        p.setProperty("IPV4_SERVER", BACKEND_ADDR);
        p.setProperty("IPV6_SERVER", V6_ADDR);
        p.setProperty("UDP_ECHO_PORT", Integer.toString(UDP_ECHO_PORT));
        p.setProperty("UDP_BUFFER_PORT", Integer.toString(UDP_BUFFER_PORT));
        p.setProperty("FRAGMENT_ECHO_PORT", Integer.toString(FRAGMENT_ECHO_PORT));
        p.setProperty("FRAGMENT_ECHO_PORT_V6", Integer.toString(FRAGMENT_ECHO_PORT_V6));
        p.setProperty("TCP_ECHO_PORT", Integer.toString(TCP_ECHO_PORT));
        p.setProperty("DNS_ECHO_PORT", Integer.toString(DNS_ECHO_PORT));
        p.setProperty("DNS_SERVER", NODE_HOST);
        p.setProperty("ALTERNATE_SERVER", NODE_HOST);
        p.setProperty("ALTERNATE_SERVER_PORT", Integer.toString(HTTP_PORT));
        p.setProperty("REPORT_SERVER", NODE_HOST);
        p.setProperty("REPORT_SERVER_PORT", Integer.toString(HTTP_PORT));
        p.setProperty("CACHED_NAME", "cached");
        p.setProperty("UNCACHED_NAME", "uncached");
        p.setProperty("VALID_DNS_NAME", "valid");
        p.setProperty("INVALID_DNS_NAME", "invalid");
        p.setProperty("INVALID_DNS_DOMAIN", "invalid.example");
        p.setProperty("IMAGE_LENGTH", "16384");
        p.setProperty("EXE_FILE", "test.exe");
        p.setProperty("EXE_LENGTH", "20000");
        p.setProperty("MP3_FILE", "test.mp3");
        p.setProperty("MP3_LENGTH", "30000");
        p.setProperty("TORRENT_FILE", "test.torrent");
        p.setProperty("TORRENT_LENGTH", "4000");
        p.setProperty("FAKE_VIRUS_FILE", "eicar.com");
        p.setProperty("FAKE_VIRUS_LENGTH", "68");
        return p;
    }
}
