/*
 * Holds the process-wide state shared by the tests as public static fields: the server and
 * configuration settings, the capabilities and addresses found so far, the flags that track a run,
 * the latency statistics and the location and reporting choices. Nothing is passed between tests
 * directly, because one test writes a field here and others read it later. Many fields are
 * volatile, so a write by one thread is seen by others, but updates such as read-then-write are
 * not made atomic by that. The class has no methods, so the order of writes and reads depends
 * wholly on the code that uses these fields.
 */
package edu.berkeley.icsi.netalyzr.tests;

import android.content.Context;

import edu.berkeley.icsi.netalyzr.NetalyzrMode;
import edu.berkeley.icsi.netalyzr.NetalyzrShell;
import edu.berkeley.icsi.netalyzr.android.services.TestManagerService;
import edu.berkeley.icsi.netalyzr.survey.Survey;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Random;

public class TestState {

	public static final int BUILD_VERSION = 1;

	/**
	 * Being volatile makes each read see the latest write, but an increment of this field is not
	 * atomic.
	 */
	public static volatile int numberBgProc = 0;

	// Properties read from config file
	public static Properties config;
	/**
	 * Remains null until some other code assigns it, as do the other reference fields here that
	 * have no initializer.
	 */
	public static PropertyResourceBundle l10nMsgs;

	// Constants
	public static final String MODE = "android";
	public static final String packageName = "edu.berkeley.icsi.netalyzr.android";

	public static Context context;

	public static volatile Survey survey = null;

	// Info about our server
	public static String netalyzrDomain;
	public static String ipv6Server;
	public static String ipv4Server;
	public static String serverName;
	public static int serverPort;
	public static int maxTcpSetupCount;
	/**
	 * A raw HashSet, so its element type is not checked when code adds to it.
	 */
	public static HashSet contactedTcpPorts;

	public static String id;

	public static NetalyzrShell shell;

	// Our HTTP Info
	public static String proxyHost;
	public static int proxyPort;

	public static String globalHTTPAddr;

	public static String globalRawHTTPAddr;
	public static volatile String globalClientAddr;
	public static String localClientAddr;
	public static String traceroute_output = "";

	public static InetAddress trueIP;

	public static String agentID = null;
	public static boolean ipv6DNSOK;

	public static String userAgent;
	public static String accept;
	public static String acceptLanguage;
	public static String acceptEncoding;
	public static String acceptCharset;

	// Handy set of naming variables
	public static String custDnsName;
	public static String custDnsAltName;
	public static String custDnsAddr;

	// Variable that determines the run-mode
	public static NetalyzrMode mode;

	// UPNP Nat devices
	public static volatile ArrayList<String> foundNatAddrs = new ArrayList<String>();
	/**
	 * The reference is final, but the table contents can still change; Hashtable synchronizes each
	 * of its methods on its own.
	 */
	public static final Hashtable upnpIGDs = new Hashtable();

	/**
	 * Lists 36 key names, mostly in alphabetical order. The array is not final, so other code can
	 * replace it.
	 */
	public static String[] expectedParameters = new String[] { "ACCEPT",
			"ACCEPT_LANGUAGE", "ACCEPT_ENCODING", "ACCEPT_CHARSET", "AGENT_ID",
			"ALTERNATE_SERVER", "ALTERNATE_SERVER_PORT", "CACHED_NAME",
			"CUST_DNS_DOMAIN", "CUST_DNS_ALT_DOMAIN", "CUST_DNS_ADDR",
			"DNS_ECHO_PORT", "DNS_SERVER", "EXE_FILE", "EXE_LENGTH",
			"FAKE_VIRUS_FILE", "FAKE_VIRUS_LENGTH", "FRAGMENT_ECHO_PORT",
			"FRAGMENT_ECHO_PORT_V6", "IMAGE_LENGTH", "INVALID_DNS_NAME",
			"INVALID_DNS_DOMAIN", "LANG", "MODE", "MP3_FILE", "MP3_LENGTH",
			"REPORT_SERVER", "REPORT_SERVER_PORT", "TCP_ECHO_PORT",
			"TORRENT_FILE", "TORRENT_LENGTH", "UDP_BUFFER_PORT",
			"UDP_ECHO_PORT", "UNCACHED_NAME", "USER_AGENT", "VALID_DNS_NAME", };

	// TCP port setup
	public static int tcpFirstSetupCount;
	public static int tcpSetupCount;
	/**
	 * The array length is set wherever the array is created, not here.
	 */
	public static long[] tcpFirstSetupLatency;
	public static long[] tcpSetupLatency;
	public static volatile String tcpSetups;
	public static volatile String httpTimings;

	/**
	 * Lists 21 port numbers. The reference is final, but the elements can still be overwritten.
	 */
	public static final int[] proxyPortsToTest = { 21, 22, 25, 80, 110, 135,
			139, 143, 161, 443, 445, 465, 585, 587, 993, 995, 1194, 1723, 5060,
			6881, 9001 };

	/**
	 * Starts as null rather than empty, so readers must check for null before they use it.
	 */
	public static volatile ArrayList<Integer> tracebackProxyPorts = null;
	public static volatile ArrayList<Integer> hiddenProxy = null;

	/**
	 * The mixed capitalisation is part of each string as written, so any comparison that is
	 * case-sensitive will see these exact spellings.
	 */
	public static final String[] expectedResponseHeaders = { "Server", "Date",
			"ICSI-Client-Addr", "ConTent-Type", "Content-LenGth",
			"Last-ModIfied", "Set-CooKIE", "ConnEction" };

	/**
	 * Starts at 1, not 0.
	 */
	public static int transcodeCount = 1;

	public static volatile InetAddress v4server;

	public static volatile InetAddress v6server;

	/**
	 * Neither list is volatile or synchronized, so threads that share them must coordinate access
	 * themselves.
	 */
	public static ArrayList<String> nameLookups = new ArrayList<String>();
	public static ArrayList<String> addrLookups = new ArrayList<String>();

	public static volatile boolean canDoRawUDP;
	public static volatile boolean canSendFragmentedUDP;
	public static volatile boolean canDoRawHTTP;
	public static volatile boolean canDoRawTCP;

	public static volatile int v6SendMTU;
	public static volatile boolean canDoV6;

	public static volatile boolean canDoUnrestrictedLookup;
	public static volatile boolean canDoRestrictedLookup;
	public static volatile String dnsNxAddr;
	public static volatile boolean acceptNSGlue = false;

	/**
	 * Together with testsComplete this gives three phases: running (true, false), finished but not
	 * reset (false, true) and idle (false, false).
	 */
	public static volatile boolean testsRunning = false; // Indicates whether
															// tests are currently running
	public static volatile boolean testsComplete = false; // Indicates whether
															// tests are done
															// running but not
															// yet been reset
	public static volatile String state = null; // Tracks state changes
	public static volatile boolean runBwTest; // true if user opted for the BW
												// test, false otherwise
	public static volatile boolean runLatencyTest; // true if user opted for the
													// Latency test, false
													// otherwise
	public static volatile int globalClientCheckedPort;
	public static volatile boolean showWarningDialog;

	public static volatile boolean startedPingTest; // True if a ping test has
													// successfully been invoked
													// as a background task

	// Location parameters
	public static volatile String locationProvider;
	public static volatile String city;
	public static volatile String zipCode;
	public static volatile String country;
	public static volatile String latitude;
	public static volatile String longitude;

	/**
	 * The reference is volatile, and a thread sees the generator only after some code has assigned
	 * it.
	 */
	public static volatile Random rng;// Random number generator

	public static volatile boolean reportCIDs;
	public static volatile boolean reportWIFIAPs;
	public static volatile boolean reportGPS;
	public static volatile boolean reportIMEI;
	public static volatile boolean isLatestVersion;

	public static volatile boolean isCellular; // whether we are connecting on a
												// cellular network or otherwise

	public static double googleDns_latMax = 0;
	public static double googleDns_latMin = 0;
	public static double googleDns_latAvg = 0;
	public static double googleDns_latStd = 0;

	public static double openDns_latMax = 0;
	public static double openDns_latMin = 0;
	public static double openDns_latAvg = 0;
	public static double openDns_latStd = 0;

	public static double defaultDns_latMax = 0;
	public static double defaultDns_latMin = 0;
	public static double defaultDns_latAvg = 0;
	public static double defaultDns_latStd = 0;

	public static double gw_latMax = 0;
	public static double gw_latMin = 0;
	public static double gw_latAvg = 0;
	public static double gw_latStd = 0;

	public static double fbCDN_latMax = 0;
	public static double fbCDN_latMin = 0;
	public static double fbCDN_latAvg = 0;
	public static double fbCDN_latStd = 0;

	public static String default_dns_resolver = "";

	/**
	 * The string fields below start as "" instead of null, so they can be appended to or printed
	 * without a null check.
	 */
	public static volatile String jsonStr = "";

	public static volatile String resultsURL = "";
	public static volatile String debugLog = "";
	public static volatile String errorLog = "";

	public static volatile long connectivityTestTimer = 0;

	public static volatile ArrayList<String> arrayNetworkEvents = null;
	public static volatile ArrayList<String> arrayRunningApps = null;

	/**
	 * The value -1 marks that no start time has been recorded yet.
	 */
	public static volatile long startTestTime = -1;

	/**
	 * Starts true before any traffic has been observed.
	 */
	public static volatile boolean hasTraffic = true;
	public static volatile long lastTrafficEvent;

	public static volatile InetAddress debugServer = null;

	// IP addresses of Google and Akamai servers
	public static volatile InetAddress akamaiDefDNSV4 = null;
	public static volatile InetAddress akamaiDefDNSV6 = null;
	public static volatile InetAddress akamaiGoogleDNSV4 = null;
	public static volatile InetAddress akamaiGoogleDNSV6 = null;
	public static volatile InetAddress akamaiOpenDNSV4 = null;
	public static volatile InetAddress akamaiOpenDNSV6 = null;

	public static volatile InetAddress googleDefDNSV4 = null;
	public static volatile InetAddress googleDefDNSV6 = null;
	public static volatile InetAddress googleGoogleDNSV4 = null;
	public static volatile InetAddress googleGoogleDNSV6 = null;
	public static volatile InetAddress googleOpenDNSV4 = null;
	public static volatile InetAddress googleOpenDNSV6 = null;

	/**
	 * This is the only instance field in the class, so each TestState object has its own copy
	 * while every other field is shared.
	 */
	public TestManagerService mBoundService = null;
}
