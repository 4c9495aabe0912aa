/*
 * Sends a fixed series of DNS queries to one server address and turns the answers into
 * newline-separated key=value lines for upload. run must be called before getPostResults, because
 * run fills every field that getPostResults reads. These are the CHAOS-class hostname, the raw DS,
 * DNSKEY and nonexistent-name messages, and the comma-joined A answers for two names. live records
 * whether any of the three queries that check for a reply got a non-null message.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.UnsupportedEncodingException;

public class RootData {

	DNSMessage dnskey;
	DNSMessage ds;
	DNSMessage nxrecord;
	
	String name = "";
	String ip = "";
	String hostname = "";
	String facebook = "";
	String nxdomain = "";
	
	boolean live = false;
	
	
	void  run(String name,String ip){
		this.name= name;
		this.ip = ip;
		
		Debug.debug("Probing root authority "+name+" at IP address " + ip);
		
		// TXT query in the CHAOS class
		DNSMessage m = DnsUtils.checkDNSFetch(ip, "hostname.bind", 16, 3, true, 0);
		
		if (m != null){
			live = true;
		}
		
		if (m != null && m.answer.length>0){
			hostname = ((DNSMessage.DNSRdataTXT)m.answer[0].rdata).txt[0];
			Debug.debug("hostname.bind: "+hostname);
		}
		
		Debug.debug("Querying root for DS (Domain Signature) for .com");	
		
		ds = DnsUtils.checkDNSFetch(ip, "com", 43, 1, false, 1024, true);
		
		Debug.debug("Got result for DS to root");
		
		
		Debug.debug("Querying root for DNSKEY");	
		dnskey = DnsUtils.checkDNSFetch(ip, "", 48, 1, false, 1024, true);
		Debug.debug("Got DNSKEY result");
		
		Debug.debug("Querying root for a guarenteed NXDOMAIN");	
		Debug.debug("To get NSEC records");
		nxrecord = DnsUtils.checkDNSFetch(ip, "oanetuhaonetuha.apenutahoeut", 1, 1, false, 1024, true);
		Debug.debug("Got NXRECORD result");
		
		if (nxrecord!= null){
			for(int i=0;i<nxrecord.authority.length;i++){
				Debug.debug("Authority record: "+ nxrecord.authority[i].repr());
			}
		}
		
		m = DnsUtils.checkDNSFetch(ip, "www.facebook.com", 1, 1, true, 0);
		
		
		
		if (m != null){
			live = true;
		}
		Debug.debug("Returned value is "+ m);
		
		if (m!= null && m.answer.length>0){
			for(int i=0;i<m.answer.length;i++){
				if (m.answer[i].rtype == 1){
					facebook +=  ((DNSMessage.DNSRdataIP)m.answer[i].rdata).rdata.getHostAddress();
				}
				if (i<m.answer.length-1){
					facebook += ",";
				}
			}
		}
		
		
		String queryDomain = "www.aoentauhoneth" + TestState.rng.nextInt() + "aoeauoet"+ TestState.rng.nextInt()+"aoeu.com";
		m = DnsUtils.checkDNSFetch(ip, queryDomain , 1, 1, true, 0);
		
		if (m != null){
			live = true;
		}
		Debug.debug("Returned value is "+ m);
		
		if (m!= null && m.answer.length>0){
			for(int i=0;i<m.answer.length;i++){
				if (m.answer[i].rtype == 1){
					nxdomain +=  ((DNSMessage.DNSRdataIP)m.answer[i].rdata).rdata.getHostAddress();
				}
				if (i<m.answer.length-1){
					nxdomain += ",";
				}
			}
		}
		
	}


	public String getPostResults(){
		if(name==null) return "";
		// With name "a", every key is a newline followed by dnsRoota, so a dead server yields only
		// a newline and dnsRootaLive=False.
		String prefix = "\n"+"dnsRoot"+this.name;
		if(!live){
			return prefix+"Live=False";
		}
	
		try{
			// Records are joined with ..#.. and the queried name is appended after ..?... A null
			// nxrecord, ds or dnskey throws here and falls into the generic catch, so the method
			// returns an empty string.
			String nxauth="";
			for(int i=0;i<nxrecord.authority.length;i++){
				nxauth += nxrecord.authority[i].repr();
				if (i<nxrecord.authority.length -1) nxauth +="..#..";
			}
			nxauth += "..?.."+nxrecord.question[0].qname;
			String dsanswer="";
			for(int i=0;i<ds.answer.length;i++){
				dsanswer += ds.answer[i].repr();
				if (i<ds.answer.length-1) dsanswer += "..#..";
			}
		
		
			String dnskeyanswer="";
			for(int i=0;i<dnskey.answer.length;i++){
				dnskeyanswer += dnskey.answer[i].repr();
				if (i<dnskey.answer.length-1) dnskeyanswer += "..#..";
			}
			// Only the NSEC, DS, DNSKEY and Hostname values are URL-encoded; IP, Nxdomain and
			// Facebook are appended as they are.
			return prefix+"Live=True" + prefix + "NSEC=" + Utils.safeUrlEncode(nxauth,"UTF-8") + prefix+"DS="+Utils.safeUrlEncode(dsanswer,"UTF-8") + 
				prefix+ "DNSKEY="+ Utils.safeUrlEncode(dnskeyanswer,"UTF-8") + 
				prefix+"IP="+ip +
				prefix+"Hostname="+Utils.safeUrlEncode(hostname,"UTF-8") +
				prefix+"Nxdomain="+nxdomain+
				prefix+"Facebook="+facebook;
		} catch (UnsupportedEncodingException e) {
			Debug.debug("Got unsupported IO Exception");
		} catch (Exception e){
			Debug.debug("Caught exception in rendering");
			Debug.debugStackTrace(e);
		}
		return "";
	}
	
}
