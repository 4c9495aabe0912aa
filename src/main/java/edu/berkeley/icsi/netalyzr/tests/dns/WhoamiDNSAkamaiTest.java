/*
 * Asks several resolvers what whoami.akamai.net resolves to and what TXT reply
 * o-o.myaddr.l.google.com gives, storing each answer as a string for upload. runImpl first
 * resolves through the system resolver, then queries fixed IPv4 and IPv6 server addresses with the
 * check helpers, which follow CNAMEs and return "error" on failure. It then collects TXT replies
 * through checkPublicIPAddressAsSeenByGoogle and getEDNSHint. All results live in static fields
 * that getPostResults concatenates, so values persist across instances; when runImpl returns
 * early, the fields keep whatever an earlier run stored, or their initial empty strings.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WhoamiDNSAkamaiTest extends Test {
	private static final String DNS_QUERY = "whoami.akamai.net";
	
	private static final String TAG = "NETA_WHOMAIDNS";
	
	private static final boolean debug = false;
	
	/**
	 * Static, like every result field below: runImpl sets it and getPostResults reads it, with no
	 * reset in between.
	 */
	private static String defaultLocalResolverIP = "";
	
	/**
	 * The ARecord and AAAARecord variants query the same IPv6 server addresses, once for type 1
	 * and once for type 28.
	 */
	private static String ipv4GooglePublicDNS1 = "";
	private static String ipv4GooglePublicDNS2 = "";
	private static String ipv6GooglePublicDNS1ARecord = "";
	private static String ipv6GooglePublicDNS2ARecord = "";
	private static String ipv6GooglePublicDNS1AAAARecord = "";
	private static String ipv6GooglePublicDNS2AAAARecord = "";
	
	private static String ipv4OpenDNS1 = "";
	private static String ipv4OpenDNS2 = "";
	private static String ipv6OpenDNS1ARecord = "";
	private static String ipv6OpenDNS2ARecord = "";
	private static String ipv6OpenDNS1AAAARecord = "";
	private static String ipv6OpenDNS2AAAARecord = "";
	
	private static String publicIPAddressByGoogle = "";
	
	/**
	 * Each holds the comma-joined TXT strings from getEDNSHint for one resolver, "error" for an
	 * empty answer, or an empty string if no reply message came back.
	 */
	private static String ednsHintDefaultDNS = "";
	
	private static String ednsHintGoogle = "";
	private static String ednsHintGoogle2 = "";
	private static String ednsHintGoogleIPv6 = "";
	private static String ednsHintGoogleIPv62 = "";
	
	private static String ednsHintOpenDNS = "";
	private static String ednsHintOpenDNS2 = "";
	private static String ednsHintOpenDNSIPv6 = "";
	private static String ednsHintOpenDNSIPv62 = "";

	public WhoamiDNSAkamaiTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		int result = TEST_SUCCESS;
		//skip if GPRS or EDGE and On Cellular
		if(CellularUtils.isCellular() && ("GPRS".equals(CellularUtils.getNetworkType()) || "EDGE".equals(CellularUtils.getNetworkType()))){
			// Returns before any field is written, so getPostResults then reports earlier values.
			result = TEST_NOT_EXECUTED;
			return result;
		}
		
		//resolve whoami.akamai.net through the default resolver
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(DNS_QUERY);
			defaultLocalResolverIP = addr.getHostAddress();
			
		} catch (UnknownHostException e) {
			Log.i(TAG, "Error: " + e.getMessage());
			// A failed system lookup aborts the whole test, so none of the other queries are sent.
			return TEST_ERROR;
		}
		
		ipv4GooglePublicDNS1 = checkDomainIPv4(DNS_QUERY, "8.8.8.8");
		ipv4GooglePublicDNS2 = checkDomainIPv4(DNS_QUERY, "8.8.4.4");
		ipv6GooglePublicDNS1ARecord = checkDomainIPv6ARecord(DNS_QUERY, "2001:4860:4860::8888");
		ipv6GooglePublicDNS2ARecord = checkDomainIPv6ARecord(DNS_QUERY,"2001:4860:4860::8844");
		ipv6GooglePublicDNS1AAAARecord = checkDomainIPv6AAAARecord(DNS_QUERY, "2001:4860:4860::8888");
		ipv6GooglePublicDNS2AAAARecord = checkDomainIPv6AAAARecord(DNS_QUERY,"2001:4860:4860::8844");
		
		ipv4OpenDNS1 = checkDomainIPv4(DNS_QUERY, "208.67.222.222");
		ipv4OpenDNS2 = checkDomainIPv4(DNS_QUERY, "208.67.222.220");
		ipv6OpenDNS1ARecord = checkDomainIPv6ARecord(DNS_QUERY, "2620:0:ccc::2");
		ipv6OpenDNS2ARecord = checkDomainIPv6ARecord(DNS_QUERY,"2620:0:ccd::2");
		ipv6OpenDNS1AAAARecord = checkDomainIPv6AAAARecord(DNS_QUERY, "2620:0:ccc::2");
		ipv6OpenDNS2AAAARecord = checkDomainIPv6AAAARecord(DNS_QUERY,"2620:0:ccd::2");
		
		

		//check what comes back as real source IP address from ns1.google.com using TXT entry ofr o-o.myaddr.l.google.com		
		publicIPAddressByGoogle = checkPublicIPAddressAsSeenByGoogle();
		// TestState.default_dns_resolver is passed as the server address, in the same way as the
		// fixed addresses below.
		ednsHintDefaultDNS = getEDNSHint(TestState.default_dns_resolver);
		ednsHintGoogle = getEDNSHint("8.8.8.8");
		ednsHintGoogle2 = getEDNSHint("8.8.4.4");
		ednsHintGoogleIPv6 = getEDNSHint("2001:4860:4860::8888");
		ednsHintGoogleIPv62 = getEDNSHint("2001:4860:4860::8844");
		ednsHintOpenDNS = getEDNSHint("208.67.222.222");
		ednsHintOpenDNS2 = getEDNSHint("208.67.222.220");
		ednsHintOpenDNSIPv6 = getEDNSHint("2620:0:ccc::2");
		ednsHintOpenDNSIPv62 = getEDNSHint("2620:0:ccd::2");		
		
		return result;
	}

	@Override
	public String getPostResults() {
		// Every key is preceded by a newline and the string ends with one; empty or "error" values
		// are sent as they are.
		return "\nan_whoamiAkamaiDefaultDns=" + defaultLocalResolverIP +
				"\nan_whoamiAkamaiGoogleDns=" + ipv4GooglePublicDNS1 +
				"\nan_whoamiAkamaiGoogleDns2=" + ipv4GooglePublicDNS2 +
				"\nan_whoamiAkamaiGoogleIPv6DnsARecord=" + ipv6GooglePublicDNS1ARecord +
				"\nan_whoamiAkamaiGoogleIPv6Dns2ARecord=" + ipv6GooglePublicDNS2ARecord +
				"\nan_whoamiAkamaiGoogleIPv6DnsAAAARecord=" + ipv6GooglePublicDNS1AAAARecord +
				"\nan_whoamiAkamaiGoogleIPv6Dns2AAAARecord=" + ipv6GooglePublicDNS2AAAARecord +
				"\nan_whoamiAkamaiOpenDns=" + ipv4OpenDNS1 +
				"\nan_whoamiAkamaiOpenDns2=" + ipv4OpenDNS2 +
				"\nan_whoamiAkamaiOpenIPv6DnsARecord=" + ipv6OpenDNS1ARecord +
				"\nan_whoamiAkamaiOpenIPv6Dns2ARecord=" + ipv6OpenDNS2ARecord +
				"\nan_whoamiAkamaiOpenIPv6DnsAAAARecord=" + ipv6OpenDNS1AAAARecord +
				"\nan_whoamiAkamaiOpenIPv6Dns2AAAARecord=" + ipv6OpenDNS2AAAARecord +
				"\nan_terminalPublicIPByGoogle=" + publicIPAddressByGoogle +
				"\nan_ednsHintForDefaultDNS=" + ednsHintDefaultDNS +
				"\nan_ednsHintForGoogleDNS=" + ednsHintGoogle +
				"\nan_ednsHintForGoogleDNS2=" + ednsHintGoogle2 +
				"\nan_ednsHintForGoogleDNSIPv6=" + ednsHintGoogleIPv6 +
				"\nan_ednsHintForGoogleDNSIPv62=" + ednsHintGoogleIPv62 +
				"\nan_ednsHintForOpenDNS=" + ednsHintOpenDNS +
				"\nan_ednsHintForOpenDNS2=" + ednsHintOpenDNS2 +
				"\nan_ednsHintForOpenDNSIPv6=" + ednsHintOpenDNSIPv6 + 
				"\nan_ednsHintForOpenDNSIPv62=" + ednsHintOpenDNSIPv62 + "\n";
	}
	
	/**
	 * Looks up ns1.google.com through the system resolver and asks that address for the TXT (type
	 * 16) record. Returns the first string of the first answer, or "error" when the name does not
	 * resolve, no message comes back, the answer is empty, or the first answer is not TXT.
	 */
	public String checkPublicIPAddressAsSeenByGoogle(){
		// Check what Google's DNS server sees as our IP address
		
		//make the query to get public IP from google
		try {
			InetAddress serverNS1Addr = InetAddress.getByName("ns1.google.com");
			DNSMessage msg = DnsUtils.checkDNSFetch(serverNS1Addr.getHostAddress(), "o-o.myaddr.l.google.com", 16, true, 1000);
			if(msg != null){
				try {
					if (msg.answer.length > 0){
						String reply[] = ((DNSMessage.DNSRdataTXT)msg.answer[0].rdata).txt;
						return "" + reply[0];
					} else {
						return "error";
					}
				} catch(Exception e){
					Log.i(TAG, "Got Error " + e.getMessage());
					return "error";
				}
			}
		} catch (UnknownHostException e) {
			Log.i(TAG, "Error: " + e.getMessage());
		}
		
		return "error";
	}	
	
	/**
	 * Queries dnsProvider for type 28 and walks the answers in order: the first AAAA record's
	 * address is returned, and a CNAME (type 5) met first restarts the lookup on its target with
	 * the same server. Null replies, replies whose rcode is not 0 (NOERROR), answers with neither
	 * type, and cast failures all give "error".
	 */
	public String checkDomainIPv6AAAARecord(String query, String dnsProvider){
		String retVal = "";
		
		DNSMessage resp = DnsUtils.checkDNSFetch(dnsProvider,
				query, 28, true, 1000);
		
		if(resp != null && resp.rcode == 0) {
			try{
				DNSMessage.DNSAnswer[] answers = resp.answer;
				for(int i = 0; i < answers.length; i++) {
					if(answers[i].rtype == 28) {
						retVal = retVal + ((DNSMessage.DNSRdataIP)resp.answer[i].rdata).rdata.getHostAddress();
						return retVal;
					} else if (answers[i].rtype == 5) {
						// follow the CNAME
						DNSMessage.DNSRdataReference ref = (DNSMessage.DNSRdataReference) answers[i].rdata;
						return checkDomainIPv6AAAARecord(ref.rdata, dnsProvider);
					}
				}
			}catch(Exception e){
				Log.e(TAG, "Exception " + e.getMessage());
				return "error";
			}
		}
		return "error";
	}
	
	/**
	 * Same walk as checkDomainIPv6AAAARecord but for type 1; its body matches checkDomainIPv4, and
	 * runImpl calls it with the IPv6 server addresses.
	 */
	public String checkDomainIPv6ARecord(String query, String dnsProvider){
		String retVal = "";
		
		DNSMessage resp = DnsUtils.checkDNSFetch(dnsProvider,
				query, 1, true, 1000);
		
		if(resp != null && resp.rcode == 0) {
			try{
				DNSMessage.DNSAnswer[] answers = resp.answer;
				for(int i = 0; i < answers.length; i++) {
					if(answers[i].rtype == 1) {
						retVal = retVal + ((DNSMessage.DNSRdataIP)resp.answer[i].rdata).rdata.getHostAddress();
						return retVal;
					} else if (answers[i].rtype == 5) {
						// follow the CNAME
						DNSMessage.DNSRdataReference ref = (DNSMessage.DNSRdataReference) answers[i].rdata;
						return checkDomainIPv6ARecord(ref.rdata, dnsProvider);
					}
				}
			}catch(Exception e){
				Log.e(TAG, "Exception " + e.getMessage());
				return "error";
			}
		}
		return "error";
	}
	
	
	
	public String checkDomainIPv4(String domain, String dnsProvider){
		String retVal = "";
		
		DNSMessage resp = DnsUtils.checkDNSFetch(dnsProvider,
				domain, 1, true, 1000);
		
		if(resp != null && resp.rcode == 0) {
			try{
				DNSMessage.DNSAnswer[] answers = resp.answer;
				for(int i = 0; i < answers.length; i++) {
					if(answers[i].rtype == 1) {
						retVal = retVal + ((DNSMessage.DNSRdataIP)resp.answer[i].rdata).rdata.getHostAddress();
						return retVal;
					} else if (answers[i].rtype == 5) {
						// follow the CNAME
						DNSMessage.DNSRdataReference ref = (DNSMessage.DNSRdataReference) answers[i].rdata;
						return checkDomainIPv4(ref.rdata, dnsProvider);
					}
				}
			}catch(Exception e){
				Log.e(TAG, "Exception " + e.getMessage());
				return "error";
			}
		}
		return "error";
	}
	
	/**
	 * Collects the first string of every TXT answer, comma-separated, so answers "a" then "b" give
	 * "a,b". An empty answer section or any non-TXT answer gives "error", while a null reply
	 * returns the empty buffer as an empty string.
	 */
	public String getEDNSHint(String dnsProvider){
		StringBuffer retVal = new StringBuffer();

		DNSMessage msg = DnsUtils.checkDNSFetch(dnsProvider, "o-o.myaddr.l.google.com", 16, true, 1000);
		if(msg != null){
			try {
				if (msg.answer.length > 0){
					for(int i = 0; i < msg.answer.length; i++){
						String reply[] = ((DNSMessage.DNSRdataTXT)msg.answer[i].rdata).txt;
						if (retVal.length() > 0){
							retVal.append(",");
						}
						retVal.append(reply[0]);
					}
				} 
				
				if (msg.answer.length == 0){
					return "error";
				}
			} catch(Exception e){
				Log.i(TAG, "Got Error " + e.getMessage());
				return "error";
			}
		}
		
		return retVal.toString();
	}
}
