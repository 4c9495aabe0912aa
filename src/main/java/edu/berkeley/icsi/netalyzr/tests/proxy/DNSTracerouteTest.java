/*
 * Counts the hops to the device's configured DNS resolver by repeating one lookup through native
 * code with rising TTL values. runImpl reads the first system DNS server from an Android property,
 * picks the IPv4 or IPv6 native call from that address's family, and stops at the first TTL whose
 * call returns a positive value. That TTL becomes hopCount, which getPostResults reports.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import android.os.SystemProperties;
import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.util.InetAddressUtils;

public class DNSTracerouteTest extends Test {
    
	private static final String TAG = "NETALYZR_DNSTRACEROUTE"; 
	private static final boolean debug = false;
	
	private static final int TIMEOUT_SECS = 2;
	private static final long TIMEOUT = TIMEOUT_SECS * 1000;
	
	private static final int MAX_NUM_HOPS = 20;

	private static InetAddress hostAddress;
	
	private String domainName = "www.google.com";
	private String externalserver4 = "8.8.8.8";
	private String externalserver6 = "2607:f8b0:4002:c06::63";
	String hopCount;
	
	public DNSTracerouteTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(this.testName);
	}
	
	static {
		// Runs once when the class is initialised; if the library cannot be found, initialisation
		// fails and none of the lookups can run.
		System.loadLibrary("dnsTraceroute");
	}
	
	// Native methods 
    public native int ngethostbyname4(String domainname, String dns_server, int ttl, int tout_sec);
    /**
     * runImpl only looks at the sign of the result: a positive return ends the count at that ttl,
     * and any other value moves on to the next one.
     */
    public native int ngethostbyname6(String domainname, String dns_server, int ttl, int tout_sec);
	
	@Override
	public int runImpl() {
	
		if (!TestState.canDoUnrestrictedLookup) {
			/* Unrestricted DNS lookups aren't possible
			 */
			return TEST_NOT_EXECUTED;
		}
		
		
		String[] serverlist = null;
		serverlist = new String[] { SystemProperties.get("net.dns1")};

		try {
			hostAddress = InetAddress.getByName(serverlist[0]);
		} catch (UnknownHostException e) {
			Log.i(TAG , "exception " + e.getMessage());
			return TEST_ERROR;
		}

		// A dotted IPv4 literal selects ngethostbyname4; any other form is taken as IPv6 and
		// selects ngethostbyname6.
		boolean ip6 = InetAddressUtils.isIPv4Address(hostAddress.getHostAddress())==true ? false:true;

		try {
			int ipVersion = ip6?6:4;
			for (String server : serverlist) {
				Debug.debug("Attempting to check server " + server);
				
				int i = 0;
				int returnVal;
			
				doneloop:
				for (i = 1; i <= MAX_NUM_HOPS ; i++) {
					try {
						if(ipVersion == 4)  {
							returnVal = ngethostbyname4(domainName, server, i, TIMEOUT_SECS);
						}
						else {
							returnVal = ngethostbyname6(domainName, server, i, TIMEOUT_SECS);
						}
						
						// If no TTL up to MAX_NUM_HOPS returns a positive value, or a call throws,
						// hopCount keeps its earlier value, null on a fresh instance, and the
						// report prints that.
						if(returnVal > 0) {
							// end of traceroute, record the hop count
							hopCount = "" + i;
							break doneloop;
						}
					}
					
					catch (Exception e) {
						Log.i(TAG, "Error testing : " + domainName + "@" + server);
						break doneloop;
					}
				}
			}
	        return TEST_SUCCESS;
		} 
		catch (Exception e) {
			Log.i(TAG, "Couldn't parse port in String format"); //$NON-NLS-1$
		}

		return TEST_SUCCESS;
	}
	
	@Override
	public String getPostResults() {
		return "\n" + "DNSHopCounts=" + this.hopCount + "\n";
	}
}
