/*
 * Resolves a domain's A record through a given DNS server and renders the first A or CNAME answer
 * as a JSON object, following CNAME targets by recursion; runImpl itself does no work.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;

public class BenchmarkDNSLibrary extends Test{

	private static boolean debug = false;

	public BenchmarkDNSLibrary(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 2000;
	}

	@Override
	public int runImpl() {
		return TEST_SUCCESS;
	}
	public String checkDomain(String domain, String dnsProvider) {
		// query type 1 = A record
		DNSMessage resp = DnsUtils.checkDNSFetch(dnsProvider, domain, 1, true, 1000);
		String result = "";
		if ((resp != null) && resp.rcode == 0) {
			if (debug)
				Log.i("NETALYZR", "There was a response. ");
			try{
				 DNSMessage.DNSAnswer[] answers = resp.answer;
			     // Only the first answer of type A or CNAME is rendered; answers of other types
			     // are skipped.
			     for (int i = 0; i < answers.length; i++) {
			        if (answers[i].rtype == 1) {
				        DNSMessage.DNSRdataIP r = (DNSMessage.DNSRdataIP)resp.answer[i].rdata;
				        String address = r.rdata.getHostAddress();
				        long ttl = resp.answer[i].ttl;
				        result += "{\"rtype\":\"A\", \"ttl\":\""+ttl+"\", \"answer\":\""+ address+ "\"}";
				        return result;
			        }else if (answers[i].rtype == 5){
			        	DNSMessage.DNSRdataReference r = (DNSMessage.DNSRdataReference)answers[i].rdata;
			        	long ttl = resp.answer[i].ttl;
			        	result += "{\"rtype\":\"CNAME\", \"ttl\":\""+ttl+"\", \"answer\":\""+ r.rdata+ "\", " +
			        			"\"response\":"+ checkDomain(r.rdata, dnsProvider) +"}";
			        	return result;
			        }else{
			        	if (debug)
							Log.i("NETALYZR", "IGNORE");
			        }
			     }
			} catch (Exception e){
				Log.e("NETALYZR", "Exception " + e.getMessage());
				return "\"\"";
			}	     
		} else{
			return "\"\"";
		}
		return "\"\"";
	}
}
