package edu.berkeley.icsi.netalyzr.tests.infrastructure;

public class TracerouteTestConfig {

    public static final int MAX_TTL_ICMP = 20; // Time to live for ICMP traceroutes
    public static final int MAX_WAITING_TIME_SECONDS = 2; // How much to wait for each hop
    public static final int MAX_PROBES = 1; // Probes sent for each hop
    public static final int MAX_TTL_UDP = 25; // Time to live for UDP traceroutes

    /**
     * Entries before index 4 are traced with ICMP and the rest with UDP; index 4 also names the
     * forced-IPv4 upload key, so reordering the list changes both.
     */
    public static final String[] domainsToTest = {   "8.8.8.8","208.67.222.222","google.com","www.google.com",  // ICMP tests
    													 "measure-server.example","www.sears.com","www.akamai.com","www.edgecast.com",
    													"fbcdn-profile-a.akamaihd.net","www.hootsuite.com","www.amazon.com","www.youtube.com",
    													 "bing.com","azure.com","www.bing.com","skype.com","www.skype.com","www.6park.com",
    													  "www.facebook.com","www.yahoo.com","yahoo.com"}; // UDP tests from index 4 on
    
    /**
     * Consecutive domains start 25 ports apart, matching MAX_TTL_UDP, so that each hop can probe
     * its own port.
     */
    public static final int BASE_UDP_PORT = 33400; //This port plus offset of 25 for each additional one for the rest sites to test
    
    /**
     * Identity comparisons elsewhere rely on this exact constant object being passed around.
     */
    public static final String V4_ICSI_ADDRESS = "203.0.113.31"; //Hardcoded value of the IPv4 address of the measurement server
}
