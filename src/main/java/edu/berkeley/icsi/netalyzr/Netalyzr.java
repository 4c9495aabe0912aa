package edu.berkeley.icsi.netalyzr;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.DumbTest;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.android.IFConfigTest;
import edu.berkeley.icsi.netalyzr.tests.android.ParseSystemPropertiesTest;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularConfigTest;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;
import edu.berkeley.icsi.netalyzr.tests.connectivity.BandwidthTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.CheckDropTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.CheckUDPTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.ContentFiltersTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.ICMPv6Test;
import edu.berkeley.icsi.netalyzr.tests.connectivity.IPv6MTUTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.IPv6TcpConnTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.IPv6Test;
import edu.berkeley.icsi.netalyzr.tests.connectivity.MTUTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.PingTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.PingTestBinary;
import edu.berkeley.icsi.netalyzr.tests.connectivity.TCPLatencyTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.TcpConnTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.TracerouteIPv4Test;
import edu.berkeley.icsi.netalyzr.tests.connectivity.TracerouteIPv6Test;
import edu.berkeley.icsi.netalyzr.tests.connectivity.TracerouteTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.UdpConnTest;
import edu.berkeley.icsi.netalyzr.tests.dns.CNAMETest;
import edu.berkeley.icsi.netalyzr.tests.dns.Check0x20Test;
import edu.berkeley.icsi.netalyzr.tests.dns.CheckDNSProvidersTest;
import edu.berkeley.icsi.netalyzr.tests.dns.CheckImportantNamesTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSAAAATest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSAnyTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSIPv6SupportTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSIntegrityTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSMTUTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSPerformanceTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSProxyTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSRandTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSResolversAndroidTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSRootsTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSServerTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSTCPSupportTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSTTLTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSWildcardTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSv6ServerTest;
import edu.berkeley.icsi.netalyzr.tests.dns.DnsUtils;
import edu.berkeley.icsi.netalyzr.tests.dns.EDNSTest;
import edu.berkeley.icsi.netalyzr.tests.dns.GlueNSTest;
import edu.berkeley.icsi.netalyzr.tests.dns.GlueRecordDNSTest;
import edu.berkeley.icsi.netalyzr.tests.dns.RawDNSTest;
import edu.berkeley.icsi.netalyzr.tests.dns.RawTCPDNSTest;
import edu.berkeley.icsi.netalyzr.tests.dns.RestrictedDNSTest;
import edu.berkeley.icsi.netalyzr.tests.dns.UnrestrictedDNSTest;
import edu.berkeley.icsi.netalyzr.tests.dns.UploadingRemainingNames;
import edu.berkeley.icsi.netalyzr.tests.dns.WhoamiDNSAkamaiTest;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.infrastructure.LocalTracerouteParallelExecTest;
import edu.berkeley.icsi.netalyzr.tests.misc.CheckBrowserParametersTest;
import edu.berkeley.icsi.netalyzr.tests.misc.ClockTest;
import edu.berkeley.icsi.netalyzr.tests.nat.CheckLocalAddressTest;
import edu.berkeley.icsi.netalyzr.tests.nat.DNSNatTest;
import edu.berkeley.icsi.netalyzr.tests.nat.NATTopologyTest;
import edu.berkeley.icsi.netalyzr.tests.nat.STUNTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.CDNConnTimeTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.CaseSensitiveTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.Check404RewritingTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.CheckMalformedHTTPTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.CheckProxyCompression;
import edu.berkeley.icsi.netalyzr.tests.proxy.DNSTracerouteTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.FetchAkamizedObjectsTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.HTTPCacheTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.HiddenProxyTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.LowerCaseProxyBugTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.ProxyURLTest;
import edu.berkeley.icsi.netalyzr.tests.proxy.TCPTracerouteTest;
import edu.berkeley.icsi.netalyzr.tests.tls.ReadLocalCertRepositoryTest;
import edu.berkeley.icsi.netalyzr.tests.tls.TLSCertOneShotTest;
import edu.berkeley.icsi.netalyzr.tests.upnp.AccessGWoverHTTPTest;
import edu.berkeley.icsi.netalyzr.tests.upnp.CheckUpnpTest;
import edu.berkeley.icsi.netalyzr.tests.upnp.UpnpIGD;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Class Netalyzr contains common code shared among all clients.
 *
 * It provides a test scheduling engine: given a list of tests (added using
 * makeTests()), it runs them consecutively, and supports early stop of an
 * in-progress test (for cases like the GUI where you want to be able to jump
 * straight to the summary while other tests are still running).
 */

public class Netalyzr {

    private static final int READ_TIMEOUT = 12000;
    private static final int CONN_TIMEOUT = 10000;
    private static final String TAG = "NETALYZR_RUN";
    private boolean debug = false;

    /** if != null, used as idle message when initialization fails */
    String initFailureMsg; 
    /**
     * gets set once init has completed. If this is false (and there was no
     * initialization failure), init is still in progress and the program should
     * check back later
     */
    boolean initSucceeded = false;
    /** Idle message to display while paused once tests have run */
    String idleMsg;
    /** Thread that is running tests */
    public volatile Thread processThread;
    /** Test to run */
    public static ArrayList<Test> tests;
    /** tests skipped dues to test mode */
    ArrayList<Test> skippedTests;

    /** index in tests array of current or last running test */
    int currentTest;

    /** custom DNS lookup retrieval nonce value */
    String nonce;

    /** node name part of original backend host */
    String nodeName;
    static DecimalFormat tsFormatter = new DecimalFormat("000.000");

    Netalyzr(NetalyzrShell shell) {
        TestState.shell = shell;
    }

    /**
     * */
    public void init() {
        Log.i(TAG, "init()");
        try {
            init_impl();
        } catch (Throwable t) {
            // Any Throwable, Errors included, becomes a short "file@line: ClassName" message;
            // non-null initFailureMsg is what marks init as failed, while initSucceeded stays
            // false.
            initFailureMsg = "";
            StackTraceElement[] stack = t.getStackTrace();
            if (stack != null && stack.length > 0) {
                initFailureMsg += stack[0].getFileName() + "@" + stack[0].getLineNumber() + ": ";
            }
            initFailureMsg += t.getClass().getName();
        }
    }

    void init_impl() {
        Log.i(TAG, "init_impl()");

        /* if tests don't seem to be running, clear out old references before redrawing */
        if (!TestState.testsRunning) {
            this.processThread = null;
        }
        
        Log.i(TAG, "Aiming to get test state. Does it continue?");

        Debug.debugStartTime = (new Date()).getTime();
        TestState.mode = NetalyzrModeFactory.get(this, TestState.shell.getParameter("MODE"));
        
        Log.i(TAG, "TestState.mode has been obtained");

        // "transcript" title and tagline, plus mode info
        String title = "Welcome to the ICSI Netalyzr, build " 
                    + TestState.shell.getBuildNumber(); 
        String tagline = "Client-side transcript";
        String utcTime = Utils.utcTime();
        String modeLine = "Test mode: " + TestState.mode.getName() + ", via " 
                    + TestState.mode.getClass().getName(); 
        String idLine = "ID " + TestState.shell.getParameter("AGENT_ID");
        // tagline and utcTime are left out of the width; the shorter tagline and UTC time are padded
        // to the widest of the other lines so the banner box lines up.
        int len = Math.max(Math.max(title.length(), modeLine.length()), idLine.length());

        Debug.debug("==== " + Utils.padString(title, len) + " ====");
        Debug.debug("==== " + Utils.padString(tagline, len) + " ====");
        Debug.debug("==== " + Utils.padString(utcTime, len) + " ====");
        Debug.debug("==== " + Utils.padString(modeLine, len) + " ====");
        Debug.debug("==== " + Utils.padString(idLine, len) + " ====");
        Debug.debug("");
        Debug.debug("Java runtime: " + System.getProperty("java.version") + " from "
                + System.getProperty("java.vendor"));

        // Fail and exit if we can't load localization strings; otherwise, first
        // string for idle message is from localization
        if (Localization.init_l10n(TestState.shell)) {
            idleMsg = Localization.getLocalString("testsComplete");
        } else {
            Log.i(TAG, "ERROR DURING LANG. LOCALIZATION");
            idleMsg = "Error during language localization.";
            // A non-null initFailureMsg marks init as failed rather than still in progress; the
            // test list is never built.
            initFailureMsg = idleMsg;
            return;
        }

        // Initialize latency measurement arrays and counters
        TestState.v6SendMTU = -1;
        TestState.rng = new Random();
        // Both latency arrays have 64 slots, and maxTcpSetupCount must stay equal to that length.
        TestState.tcpSetupLatency = new long[64];
        TestState.tcpFirstSetupLatency = new long[64];
        TestState.tcpSetupCount = 0;
        TestState.tcpFirstSetupCount = 0;
        TestState.maxTcpSetupCount = 64;
        TestState.tcpSetups = "";
        TestState.httpTimings = "";
        TestState.contactedTcpPorts = new HashSet();

        // Recover backend parameters...
        TestState.userAgent = TestState.shell.getParameter("USER_AGENT");
        TestState.accept = TestState.shell.getParameter("ACCEPT");
        TestState.acceptLanguage = TestState.shell.getParameter("ACCEPT_LANGUAGE");
        TestState.acceptEncoding = TestState.shell.getParameter("ACCEPT_ENCODING");
        TestState.acceptCharset = TestState.shell.getParameter("ACCEPT_CHARSET");
        TestState.agentID = TestState.shell.getParameter("AGENT_ID");
        // The nonce is "u" plus 0 to 19999, so it is only roughly unique across sessions; it is
        // the first label of the custom DNS names below.
        nonce = "u" + Integer.toString((int) (Math.random() * 20000));
        TestState.serverName = TestState.shell.getBackendHost();
        TestState.serverPort = TestState.shell.getBackendPort();
        TestState.netalyzrDomain = TestState.shell.getParameter("CUST_DNS_DOMAIN");
        TestState.ipv4Server = TestState.shell.getParameter("IPV4_SERVER");
        TestState.ipv6Server = TestState.shell.getParameter("IPV6_SERVER");
        // Only the first dot-separated label of the backend host is kept, e.g. "node3.example.org"
        // gives "node3"; a host with no dot yields the whole name.
        this.nodeName = TestState.serverName.split("\\.")[0];
        TestState.acceptNSGlue = false;
        TestState.ipv6DNSOK = false;
        // A "www" front host carries no node identity, so "none" is used as the label in
        // custDnsName instead.
        if (this.nodeName.compareToIgnoreCase("www") == 0) {
            this.nodeName = "none";
        }

        // -1 is the "no port given" value, as URL.getPort() uses; the backend is then assumed to
        // listen on HTTP's port 80.
        if (TestState.serverPort == -1) {
            TestState.serverPort = 80;
        }

        Debug.debug("Main host: " + TestState.serverName + ":" + TestState.serverPort);
        Debug.debug("Node: " + this.nodeName);

        TestState.custDnsName = this.nonce + "." + this.nodeName + "."
                + TestState.shell.getParameter("CUST_DNS_DOMAIN");
        TestState.custDnsAltName = this.nonce + "." + TestState.shell.getParameter("CUST_DNS_ALT_DOMAIN");
        TestState.custDnsAddr = TestState.shell.getParameter("CUST_DNS_ADDR");
        TestState.dnsNxAddr = "";
        TestState.traceroute_output = "";
        TestState.default_dns_resolver = "";
        TestState.googleDns_latMax = 0.0;
        TestState.googleDns_latMin = 0.0;
        TestState.googleDns_latAvg = 0.0;
        TestState.googleDns_latStd = 0.0;
        TestState.openDns_latMax = 0.0;
        TestState.openDns_latMin = 0.0;
        TestState.openDns_latAvg = 0.0;
        TestState.openDns_latStd = 0.0;
        TestState.defaultDns_latMax = 0.0;
        TestState.defaultDns_latMin = 0.0;
        TestState.defaultDns_latAvg = 0.0;
        TestState.defaultDns_latStd = 0.0;
        TestState.gw_latMax = 0.0;
        TestState.gw_latMin = 0.0;
        TestState.gw_latAvg = 0.0;
        TestState.gw_latStd = 0.0;

        TestState.fbCDN_latMax = 0.0;
        TestState.fbCDN_latMin = 0.0;
        TestState.fbCDN_latAvg = 0.0;
        TestState.fbCDN_latStd = 0.0;
        TestState.connectivityTestTimer = 0;
        TestState.globalClientAddr = "0.0.0.0";
        TestState.localClientAddr = "0.0.0.0";
        TestState.globalHTTPAddr = "0.0.0.0";
        TestState.globalRawHTTPAddr = "0.0.0.0";

        // DNS & Akamai results
        TestState.akamaiDefDNSV4 = null;
        TestState.akamaiDefDNSV6 = null;
        TestState.akamaiGoogleDNSV4 = null;
        TestState.akamaiGoogleDNSV6 = null;
        TestState.akamaiOpenDNSV4 = null;
        TestState.akamaiOpenDNSV6 = null;
        TestState.googleDefDNSV4 = null;
        TestState.googleDefDNSV6 = null;
        TestState.googleGoogleDNSV4 = null;
        TestState.googleGoogleDNSV6 = null;
        TestState.googleOpenDNSV4 = null;
        TestState.googleOpenDNSV6 = null;

        // proxy stuff
        TestState.proxyHost = null;
        TestState.proxyPort = -1;
        TestState.tracebackProxyPorts = new ArrayList<Integer>();
        TestState.hiddenProxy = new ArrayList<Integer>();
        // Port 80 is always the first entry in tracebackProxyPorts.
        TestState.tracebackProxyPorts.add(new Integer(80));

        TestState.isLatestVersion = true; 
        
        // Make the default test sequence -- retrieval code set above should
        // have also taken care of mode changes
        Log.i(TAG, "Involing makeTests()");
        // makeTests() must run after the TestState values above are filled in and after the mode
        // is chosen; the mode then edits the list before each test's init().
        makeTests();

        // Mode-specific test customization
        TestState.mode.customizeTests();

        // runtime initialization for each test in the sequence
        Log.i(TAG, "Invoking initTests()");
        initTests();
        
        initSucceeded = true;
        Log.i(TAG, "init_impl() finished"); 
    }

    /**
     * */
    public void start() {
        Log.i(TAG, "start"); 

        Log.i(TAG, "Checking state: ");
        Log.i(TAG, "LastestVersion: " + TestState.isLatestVersion);
        Log.i(TAG, "InitSucceeded: " + initSucceeded);
        Log.i(TAG, "TestRunning: " + TestState.testsRunning);
       
        /* only spawn tests if we think we really want to */
        if ( initSucceeded && TestState.isLatestVersion && 
             this.processThread == null && 
             !TestState.testsRunning) {

            Log.i(TAG, "Conditions are OK"); 
            
            Runnable testsRunner = 
                new Runnable() {
                    public void run() {
                        Log.i(TAG, "Running thread"); 
                        
                        try {
                            // The flag is set inside the new thread, so a second start() called
                            // before the thread runs could pass the checks; processThread being
                            // set first is what guards against that.
                            TestState.testsRunning = true;
                            // run the tests
                            if (runTests()) {
                                Log.i(TAG, "Report results"); 
                                // report results once all tests have run
                                reportResults();
                                TestState.testsComplete = true;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Test run ended by exception", e);
                            TestState.testsRunning = false;
                        }
                        TestState.testsRunning = false;
                    }
                };
            
            processThread = new Thread(testsRunner);
            processThread.start();
        }        
    }

    /** Ask test engine to stop/abort running any tests */
    public void stop() {
        // The worker is interrupted, so its polling sleep throws and the run ends; the current
        // test's own thread is left to finish in the background, as on a timeout.
        TestState.testsRunning = false;
        if (processThread != null) {
            processThread.interrupt();
        }
        processThread = null;
    }

    /** Return how many tests will be run */
    public int getNumTests() {
        return tests.size();
    }

    /**
     * Return index of test that is currently running, or was last reported done
     * if tests are not running
     */
    public int getCurTestIdx() {
        return this.currentTest;
    }

    /** return ith test in list */
    public Test getTest(int idx) {
        return tests.get(idx);
    }

    /**
     * instantiate a dummy Test instance for recording results of tests skipped
     * due to sessions running in this mode
     */
    public Test createSkippedTest(String testName) {
        return new ModeSkippedTest(testName);
    }

    /**
     * populate the tests list with all known Netalyzr tests to be run (but not
     * used by mode sessions)
     */
    void makeTests() {
        Log.i(TAG, "makeTests"); 

        // The list is static and rebuilt on each init(), so every Netalyzr instance shares the
        // most recent list.
        tests = new ArrayList<Test>();
        skippedTests = new ArrayList<Test>();

        // Start at the very beginning. Shell information collection that is not related
        // to connectivity or environmental parameters.
        tests.add(new CheckBrowserParametersTest("checkBrowserParameters"));

        // System parameters are collected
        tests.add(new ParseSystemPropertiesTest("getSystemParameters"));

        tests.add(new IFConfigTest("ifconfig"));

        // local client address info
        if (!this.debug) {

            // Collect cellular information and generate warming traffic to ensure that
            // measurements are conducted when the radio is properly activated.
            tests.add(new CellularConfigTest("checkCellularParameters"));

            // proceed to gathering local address information
            tests.add(new CheckLocalAddressTest("checkLocalAddr"));

            tests.add(new DNSResolversAndroidTest("checkDNSResolvers"));  

            // add traceroute here
            tests.add(new LocalTracerouteParallelExecTest("netInfrastructure"));        

            // UDP reachability (NAT check)
            tests.add(new CheckUDPTest("checkUDP"));

            // UPnP discovery
            if(CellularUtils.isWiFi()){
                tests.add(new CheckUpnpTest("checkUPnP"));
            }

            tests.add(new AccessGWoverHTTPTest("gwFetch"));

            // sanity check for wall clock
            tests.add(new ClockTest("checkClock"));

            tests.add(new CheckDropTest("checkDrop")); 

            // content filter checks
            tests.add(new ProxyURLTest("checkURL"));
            tests.add(new CaseSensitiveTest("checkLowHTTP"));
            tests.add(new LowerCaseProxyBugTest("checkLowProxyBug"));
            tests.add(new CheckMalformedHTTPTest("checkMalformedHTTP"));

            // DNS consistency checks
            tests.add(new RestrictedDNSTest("checkRestrictedDNS"));
            tests.add(new UnrestrictedDNSTest("checkUnrestrictedDNS"));

            // ipv6 infrastructure tests
            tests.add(new DNSIPv6SupportTest("checkIPv6DNS"));

            // ipv6 path tests
            tests.add(new IPv6Test("checkV6"));

            // hidden proxy check
            tests.add(new HiddenProxyTest("checkHiddenProxies"));

            // NAT tests

            tests.add(new NATTopologyTest("natTopologyTest"));
            tests.add(new STUNTest("natSTUNTest"));

            // Certificate Checks
            tests.add(new TLSCertOneShotTest("TLSCertificates"));
            if(CellularUtils.isWiFi()){
                tests.add(new ReadLocalCertRepositoryTest("CARepository"));
            }

            // Traceroutes
            tests.add(new TracerouteTest("checkTraceroute"));
            tests.add(new TracerouteIPv6Test("checkTracerouteV6"));
            tests.add(new TracerouteIPv4Test("checkTracerouteV4"));
            tests.add(new TCPTracerouteTest("checkProxyPossition"));
            
            // DNS MTU Test
            tests.add(new DNSMTUTest("checkDNSMTU"));

            // fetching of important domains
            tests.add(new CheckImportantNamesTest("checkImportantNames"));
            tests.add(new PingTestBinary("checkLatencyToDomains"));

            // MTU Discovery Check
            tests.add(new MTUTest("checkMTU"));

            // Proxy Tests
            tests.add(new ContentFiltersTest("checkContentFilters"));            
            tests.add(new Check404RewritingTest("check404Rewriting"));
            tests.add(new CheckProxyCompression("checkProxyCompression"));            
            tests.add(new HTTPCacheTest("checkHTTPCache"));
            tests.add(new FetchAkamizedObjectsTest("fetchAkamizedIcon"));
            
            // new DNS tests
            tests.add(new GlueRecordDNSTest("checkGlue"));
            tests.add(new CNAMETest("checkCname"));
            tests.add(new GlueNSTest("checkGlueNs"));
            tests.add(new Check0x20Test("check0x20"));
            tests.add(new DNSAnyTest("checkDNSANY"));
            tests.add(new DNSAAAATest("checkDNSAAAA"));
            tests.add(new EDNSTest("checkEDNS"));
            tests.add(new DNSTCPSupportTest("checkDNSTCP"));
            tests.add(new DNSTTLTest("checkDNSTTL"));
            tests.add(new DNSv6ServerTest("checkDNSV6Server"));
            tests.add(new DNSPerformanceTest("checkDNSPerformance"));
            tests.add(new DNSProxyTest("checkExternalDNSProxy"));
            tests.add(new RawDNSTest("checkRawDNS"));
            tests.add(new CheckDNSProvidersTest("alternativeDNSProviders"));
            tests.add(new RawTCPDNSTest("checkRawDNSTCP"));
            tests.add(new DNSRootsTest("checkDNSRoots"));
            tests.add(new DNSNatTest("checkDNSNAT"));
            tests.add(new DNSIntegrityTest("checkDNSIntegrity"));
            tests.add(new DNSServerTest("checkDNSServer"));

            tests.add(new DNSRandTest("checkDNSRand"));
            tests.add(new DNSWildcardTest("checkDNSWildcard"));
            tests.add(new DNSTracerouteTest("checkDNSHops"));

            // DNS tests
            tests.add(new WhoamiDNSAkamaiTest("cdnDNSTest"));

            // ipv6 MTU check
            tests.add(new IPv6MTUTest("checkMTUV6"));
            tests.add(new ICMPv6Test("checkICMP6"));

            // upload of the remaining names
            tests.add(new UploadingRemainingNames("uploadRemainingNames"));

            // Port Reachability Tests
            // UDP testing
            tests.add(new UdpConnTest("checkReachUdpNtp", 123));
            tests.add(new UdpConnTest("checkReachUdpNetBiosNs", 137));
            tests.add(new UdpConnTest("checkReachUdpNetBiosDgm", 138));
            tests.add(new UdpConnTest("checkReachUdpIkeKex", 500));
            tests.add(new UdpConnTest("checkReachUdpOpenVpn", 1194));
            tests.add(new UdpConnTest("checkReachUdpSlammer", 1434));
            tests.add(new UdpConnTest("checkReachUdpL2tp", 1701));
            tests.add(new UdpConnTest("checkReachUdpIpsecNat", 4500));
            tests.add(new UdpConnTest("checkReachUdpRtp", 5004));
            tests.add(new UdpConnTest("checkReachUdpRtcp", 5005));
            tests.add(new UdpConnTest("checkReachUdpSip", 5060));
            tests.add(new UdpConnTest("checkReachUdpVoip1", 7078));
            tests.add(new UdpConnTest("checkReachUdpVoip2", 7082));
            tests.add(new UdpConnTest("checkReachUdpSctp", 9899));
            tests.add(new UdpConnTest("checkReachUdpSteam1", 27005));
            tests.add(new UdpConnTest("checkReachUdpSteam2", 27015));

            // TCP Connectivity tests
            // ipv4 tests
            tests.add(new TcpConnTest("checkFTP", "ftpData", 21));
            tests.add(new TcpConnTest("checkSSH", "sshData", 22));
            tests.add(new TcpConnTest("checkSMTP", "smtpData", 25));
            tests.add(new TcpConnTest("checkPOP", "popData", 110));
            tests.add(new TcpConnTest("checkRPC", "rpcData", 135));
            tests.add(new TcpConnTest("checkNetBIOS", "netbiosData", 139));
            tests.add(new TcpConnTest("checkIMAP", "imapData", 143));
            tests.add(new TcpConnTest("checkSNMP", "snmpData", 161));

            tests.add(new TcpConnTest("checkHTTPS", "httpsData", 443));

            tests.add(new TcpConnTest("checkSMB", "smbData", 445));
            tests.add(new TcpConnTest("checkSecureSMTP", "secureSMTPData", 465));
            tests.add(new TcpConnTest("checkSecureIMAP", "secureImapData", 585));
            tests.add(new TcpConnTest("checkAuthSMTP", "authSMTPData", 587));
            tests.add(new TcpConnTest("checkIMAPSSL", "imapSSLData", 993));
            tests.add(new TcpConnTest("checkPOPSSL", "popSSLData", 995));
            tests.add(new TcpConnTest("checkOpenVPNTCP", "openVPNTCPData", 1194));
            tests.add(new TcpConnTest("checkPPTPControl", "pptpControlData", 1723));
            tests.add(new TcpConnTest("checkSIP", "sipData", 5060));
            tests.add(new TcpConnTest("checkBitTorrent", "bitTorrentData", 6881));
            tests.add(new TcpConnTest("checkTOR", "torData", 9001));

            // ipv6 tests
            tests.add(new IPv6TcpConnTest("checkFTP", "ftpData", 21));
            tests.add(new IPv6TcpConnTest("checkSSH", "sshData", 22));
            tests.add(new IPv6TcpConnTest("checkSMTP", "smtpData", 25));
            tests.add(new IPv6TcpConnTest("checkPOP", "popData", 110));
            tests.add(new IPv6TcpConnTest("checkRPC", "rpcData", 135));
            tests.add(new IPv6TcpConnTest("checkNetBIOS", "netbiosData", 139));
            tests.add(new IPv6TcpConnTest("checkIMAP", "imapData", 143));
            tests.add(new IPv6TcpConnTest("checkSNMP", "snmpData", 161));
            tests.add(new IPv6TcpConnTest("checkHTTPS", "httpsData", 443));
            tests.add(new IPv6TcpConnTest("checkSMB", "smbData", 445));
            tests.add(new IPv6TcpConnTest("checkSecureSMTP", "secureSMTPData", 465));
            tests.add(new IPv6TcpConnTest("checkSecureIMAP", "secureImapData", 585));
            tests.add(new IPv6TcpConnTest("checkAuthSMTP", "authSMTPData", 587));
            tests.add(new IPv6TcpConnTest("checkIMAPSSL", "imapSSLData", 993));
            tests.add(new IPv6TcpConnTest("checkPOPSSL", "popSSLData", 995));
            tests.add(new IPv6TcpConnTest("checkOpenVPNTCP", "openVPNTCPData", 1194));
            tests.add(new IPv6TcpConnTest("checkPPTPControl", "pptpControlData", 1723));
            tests.add(new IPv6TcpConnTest("checkSIP", "sipData", 5060));
            tests.add(new IPv6TcpConnTest("checkBitTorrent", "bitTorrentData", 6881));
            tests.add(new IPv6TcpConnTest("checkTOR", "torData", 9001));

            // Connect to CDN nodes
            tests.add(new CDNConnTimeTest("cdnConnTime"));

            // latency characteristics
            tests.add(new TCPLatencyTest("checkTCPLatency"));
            tests.add(new PingTest("checkPing"));
        } else {

            tests.add(new LocalTracerouteParallelExecTest("netInfrastructure"));

            for (int i = 0; i < 2; i++) {
                tests.add(new DumbTest("dumbTests"));
            }

            for (int i = 0; i < 3; i++) {
                tests.add(new DumbTest("dumbTests"));
            }

            return;
        }

        // Bandwidth tests always run on Wi-Fi; on other networks they run only when runBwTest is
        // set, and they come last so their load does not skew the other measurements.
        if(CellularUtils.isWiFi()){
             tests.add(new BandwidthTest("checkUplink", true));
             tests.add(new BandwidthTest("checkDownlink", false));     
        }else if (TestState.runBwTest){
            tests.add(new BandwidthTest("checkUplink", true));
            tests.add(new BandwidthTest("checkDownlink", false)); 
        }
    }

    /** Do tests' dynamic/java initialization (as opposed to their string pieces) */
    void initTests() {
        for (int i = 0; i < tests.size(); i++) {
            Test test = tests.get(i);
            test.init();
            // Compared by contents, since a missing localized string is a new empty String.
            if ("".equals(test.idleMsg)) {
                Debug.debug("Never set idle message for test " + test.testName);
            }
        }
    }

    /** run the main tests */
    boolean runTests() throws InterruptedException {
        // currentTest is the instance field read by getCurTestIdx(), so the UI sees progress
        // directly; after the loop it equals tests.size().
        for (currentTest = 0; currentTest < tests.size(); currentTest++) {
            Test test = tests.get(currentTest);
            Log.i(TAG, "Running test: " + currentTest);
            
            try {
                TestState.shell.enableRedraw();
                TestState.shell.updateDisplay();
                
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            
            /* bail early if we see evidence that we're running an old version */
            if (!TestState.isLatestVersion) {
                return false;
            }
            
            /* ready? */
            Debug.debug("");
            Debug.debug("Running test " + currentTest + ": " + test.testName);
            Debug.debug("----------------------------");

            // A test that is not ready is skipped without a thread, but it stays in the list and
            // is still included by reportResults().
            if (test.isReady()) {
                int sleeptime = 50;
                ThreadGroup tg = new ThreadGroup("test-" + currentTest);
                Thread currentTestThread = new Thread(tg, test);
                long startTime = (new Date()).getTime();
                currentTestThread.start();
                while (true) {
                    if (!currentTestThread.isAlive()) {
                        break;
                    }
                    // The flag is reasserted on every poll, as other screens clear it; stop()
                    // halts this loop by interrupting the sleep below.
                    TestState.testsRunning = true;
                    Thread.sleep(sleeptime);
                    // The poll interval grows by 25 ms per pass from 50 ms up to a 500 ms cap,
                    // e.g. 50, 75, 100 … 500, so short tests finish with little delay and long
                    // ones cost few wakeups.
                    sleeptime = Math.min(500, sleeptime + 25);
                    TestState.shell.updateDisplay();

                    long nowTime = (new Date()).getTime();

                    // A test that outlives its timeout is not interrupted or joined: its thread
                    // keeps running in its own ThreadGroup while the loop moves on to the next
                    // test, so two tests can overlap from here on.
                    if (nowTime - startTime > test.timeout) {
                        Debug.debug("Test running overlong, skipping/backgrounding");
                        test.setTimeoutFlag();
                        break;
                    }
                }
            } else {
                Debug.debug("Test did not initialize properly.");
            }
        }
        TestState.shell.enableRedraw();
        TestState.shell.updateDisplay();

       TestState.testsRunning = false;
        return true;
    }

    /**
     * Iterates over the tests in our test list and assembles their data into a
     * urlencoded representation for uploading. Performs the uploads of both the
     * results and the session debug trace.
     */
    void reportResults() throws InterruptedException {
        idleMsg = Localization.getLocalString("gatherResults");
        TestState.shell.enableRedraw();
        Debug.debug("\nGathering test results");
        Debug.debug("----------------------");
        
        // Upload information about the set of applications that were
        // installed and running during the measurement
        int count = 0;
        try {                    
            // arrayRunningApps is read without a null check; any exception here, including a
            // failed POST, is swallowed so the main result upload still happens.
            if(TestState.arrayRunningApps.size() > 0) {
                String apps_running = "apps_running=" + TestState.arrayRunningApps.size();
                for(count=0; count < TestState.arrayRunningApps.size(); count++) {
                    apps_running += "\napp_" + count + "=" + TestState.arrayRunningApps.get(count);
                }
                HTTPUtils.doHTTPPost(
                        "http://" + HTTPUtils.getHTTPServerName()
                                + "/upload/id=" + TestState.agentID
                                + "/key=mobile_apps_executed",
                                apps_running + "\n");
            } else {
                HTTPUtils.doHTTPPost(
                        "http://" + HTTPUtils.getHTTPServerName()
                                + "/upload/id=" + TestState.agentID
                                + "/key=mobile_apps_executed",
                                "notavailable" + "\n");
            }

        } catch (Exception e1) {
        }
        try {
            String eventLines="";
            String wireless_network_events="number_events_logged=" + TestState.arrayNetworkEvents.size();
            for(count=0; count < TestState.arrayNetworkEvents.size(); count++) {                       
                eventLines +="\nevent_" + count + "="+TestState.arrayNetworkEvents.get(count);                                   
            }
            wireless_network_events = wireless_network_events+eventLines + "\n";
            HTTPUtils.doHTTPPost(
                    "http://" + HTTPUtils.getHTTPServerName() + "/upload/id="
                            + TestState.agentID + "/key=wireless_net_events",
                    wireless_network_events);
        } catch (Exception e1) {
        }

        // Directly handle the log request to post variable-size list of test
        // params
        StringBuffer resultsURL = new StringBuffer("http://"
                + HTTPUtils.getHTTPServerName() + "/log/id="
                + TestState.agentID + "/checkVer="
                + TestState.shell.getBuildNumber());

        StringBuffer postEntity = new StringBuffer();

        // whip up browser string(s)
        try {
            postEntity.append("userAgent="
                    + Utils.safeUrlEncode(TestState.userAgent, "US-ASCII")
                    + "\n");
            postEntity.append("osName="
                    + Utils.safeUrlEncode(System.getProperty("os.name"),
                            "US-ASCII")
                    + "\n");

            if (TestState.reportGPS) {
                if(debug)
                    Log.i(TAG,"" + TestState.latitude + "," + TestState.longitude);

                postEntity.append("locationSensor="
                        + TestState.locationProvider + "\n");
                postEntity.append("coordinates=" + TestState.longitude + ","
                        + TestState.latitude + "\n");
                postEntity.append("address=" + TestState.city + ","
                        + TestState.state + "," + TestState.zipCode + ","
                        + TestState.country + "\n");
            }
        } catch (Exception e) {
            Debug.debug("Got exception " + e);
        }

        // we loop over all the Android applet parameters and report them even
        // though currently only a subset of them is used by the server; this
        // lets
        // us capture everything even if we want to ignore some things
        for (int i = 0; i < TestState.expectedParameters.length; i++) {
            postEntity.append("\nAppletParameter"
                    + TestState.expectedParameters[i]
                    + "="
                    + TestState.shell
                            .getParameter(TestState.expectedParameters[i])
                    + "\n");
        }

        Debug.debug("Adding " + tests.size() + " regular test results");
        for (int i = 0; i < tests.size(); i++) {
            addTestOutput(tests.get(i), resultsURL, postEntity);
        }

        if (skippedTests.size() > 0) {
            Debug.debug("Adding " + skippedTests.size()
                    + " tests skipped due to test mode '"
                    + TestState.mode.getName() + "':");
            for (int i = 0; i < skippedTests.size(); i++) {
                Test test = skippedTests.get(i);
                Debug.debug("- " + test.testName);
                addTestOutput(test, resultsURL, postEntity);
            }
        }

        postEntity.append("\nclientTime="
                + (new Date().getTime()) + "\n\n");


        Debug.debug("\nTest results");
        Debug.debug("------------");

        // sort post entity (for easier readability)
        String postEntityStr = postEntity.toString();
        // Sorting whole lines means the order in which tests append their output does not matter;
        // the extra newlines keep the entity ending in a blank line after the sort.
        postEntityStr = Utils.sortLines(postEntityStr) + "\n";
        postEntityStr = postEntityStr + "\n";
        Debug.debug(postEntityStr);

        Debug.debug("\nReporting to server");
        Debug.debug("-------------------");

        idleMsg = Localization.getLocalString("postingResults");
        TestState.shell.enableRedraw();

        // report results with some retries in case of network trouble
        boolean success = false;
        // Up to four attempts with a 30 s pause after each failure, including the last, so a fully
        // failed upload costs about two minutes; each attempt adds its retry index to the body so
        // the server can tell which attempt got through.
        for (int i = 0; !success && i < 4; i++) {
            success = HTTPUtils.doHTTPPost(resultsURL.toString(), postEntityStr
                    + "resultUploadRetries=" + i + "\n");
            if (!success) {
                Debug.debug("Upload failed, retrying");
                idleMsg = Localization.getLocalString("retryingResults");
                TestState.shell.enableRedraw();
                try {
                    Thread.sleep(30000);
                } catch (Exception e) {
                    // If thread sleep goes wrong, we don't care
                }
            }
        }

        Debug.debug("\nUploading UPnP information");
        Debug.debug("--------------------------");

        // upload compressed gateway info for upnp devices
        uploadUpnpInfo();

        Debug.debug("\nRequesting remaining DNS lookups");
        Debug.debug("--------------------------------");

        // request DNS back 
        DnsUtils.requestLookups();

        idleMsg = Localization.getLocalString("uploadingTrans");
        try {
            TestState.shell.enableRedraw();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Debug.debug("\nUploading transcript");
        Debug.debug("--------------------");

        HTTPUtils.doHTTPPost(
                "http://" + HTTPUtils.getHTTPServerName() + "/debug/id="
                        + TestState.agentID, Debug.debugOutput.toString());

        idleMsg = Localization.getLocalString("calculatingFinal");
        try {
            TestState.shell.enableRedraw();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Save the session by requesting a special URL server-side
        if (debug) Log.i(TAG, "\nSaving session state");
        // The debug buffer is cleared only after the transcript has been posted, so the upload
        // contains the whole session.
        Debug.cleanDebugBuffer();
        try {
            // This is a JVM-wide property, so it also turns off HTTP keep-alive for any later
            // connection in the process.
            System.setProperty("http.keepAlive", "false");
            URL url = new URL("http://" + HTTPUtils.getHTTPServerName()
                    + "/save/id=" + TestState.agentID);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONN_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setUseCaches(false);
            conn.setRequestProperty("connection", "close");
            // Reading the response code is what actually sends the save request; the body is never
            // read and errors are ignored, since saving is best effort.
            int respCode = conn.getResponseCode();
            Log.i(TAG,"Session saving request complete, result code "+respCode);
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }

        String results = "http://" + HTTPUtils.getHTTPServerName()
         + "/summary/id=" + TestState.agentID;

        Log.i(TAG, "DONE -- results at " + results);

        if (debug)
            Log.i(TAG, "Redirecting to " + TestState.mode.getResultsURL());
        // The shell is handed the mode's results URL; the summary URL built above is only logged.
        TestState.shell.complete(TestState.mode.getResultsURL());
        try {
            TestState.shell.enableRedraw();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Report UPnP gateway configuration (where available) to server for further
     * inspection.
     */
    void uploadUpnpInfo() {
        // Gateways without a description are skipped; a failed upload is only logged and is not
        // retried.
        Iterator<Map.Entry<String, UpnpIGD>> it = TestState.upnpIGDs
                .entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, UpnpIGD> pair = it.next();
            UpnpIGD igd = pair.getValue();
            if (igd.descr != null) {
                byte[] archive = igd.descr.produceZip();

                if (HTTPUtils.doHTTPPost(
                        "http://" + HTTPUtils.getHTTPServerName()
                                + "/upload/id=" + TestState.agentID
                                + "/key=upnp_" + igd.id + "_details", archive,
                        "application/zip")) {
                    if(debug)
                        Log.i(TAG,"Successfully posted UPnP content for device " + igd.addr);
                } else {
                    Log.i(TAG,"Could not post UPnP content for device " + igd.addr);
                }
            }
        }
    }

    /** accessor for inner classes */
    Netalyzr getNetalyzr() {
        return this;
    }

    /** append one test's output to results */
    void addTestOutput(Test test, StringBuffer resultsURL,
            StringBuffer postEntity) {
        int resultCode = test.getTestResultCode();

        // Ignored tests still report a line, so the server can tell "ignored" apart from "never
        // ran".
        if (test.ignoreResult == false) {
            idleMsg = Localization.getLocalString("gatherResultsFor",
                    new Object[] { test.testName });
            try {
                TestState.shell.enableRedraw();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // test result string, duration and ignore flag
            postEntity.append(test.getTestResultString());
            postEntity.append("\nTime" + test.testName + "="
                    + test.getDuration() + "\n");
            postEntity.append("\nignoredTest" + test.testName + "=False\n");

            // Add suplementary information for those tests that return
            // information to backend
            if (resultCode != Test.TEST_NOT_EXECUTED && resultCode != 50) {
               postEntity.append("\n" + test.getPostResults()+"\n");
            }

        } else
            postEntity.append("\nignoredTest" + test.testName + "=True\n");
    }

    /** pseudo-test used for test results from skipped tests in a given mode */
    public class ModeSkippedTest extends Test {
        ModeSkippedTest(String testName) {
            super(testName);
        }
    }
}
