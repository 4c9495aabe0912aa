/*
 * Probes the path to the test server's own DNS service with raw UDP queries. It records whether
 * large, medium and small padded replies, truncation, TXT and custom record types, and an IPv6
 * record arrive intact. It then queries a random name to detect in-path NXDOMAIN wildcarding and
 * uploads any page served from the returned address. It also sends an entropy query whose reply
 * echoes the source address and query ID the server saw, and compares them with the known client
 * address and the sent ID. A final bare UDP probe to the DNS port decides the return code, and
 * getPostResults serializes the fields runImpl filled.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.connectivity.UDPTestArgs;
import edu.berkeley.icsi.netalyzr.tests.connectivity.UDPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HttpResponse;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;

public class RawDNSTest extends Test
{
	public RawDNSTest(String name)
	{
		super(name);
	}

	/**
	 * Set when a probe shows the query or reply was altered in transit; it switches getPostResults
	 * to the format that starts with dnsProxyDetected=true.
	 */
	boolean dnsProxy=false;
	
	/**
	 * Each result field stays "Unknown" unless runImpl reaches the probe that sets it, for example
	 * when raw UDP is unavailable.
	 */
	String largeDNS="Unknown";
	String mediumDNS="Unknown";
	String smallDNS="Unknown";
	
	/**
	 * Accumulates newline-prefixed key=value lines for changed IDs, mangled replies and changed
	 * server addresses, and is appended verbatim to the posted results.
	 */
	String dnsChanges="";
	
	String dnsDirectText="Unknown";
	String dnsDirectIcsi="Unknown";
	String dnsDirectIcsi2="Unknown";
	String dnsDirectIpv6="Unknown";
	String dnsDirectRecursiveOnly="Unknown";
	String dnsDirectNxdomain="Unknown";
	String dnsDirectTruncation="Unknown";
	
	@Override
	public void init()
	{
		this.idleMsg=Localization.getLocalString(this.testName);
		timeout=30000;
	}

	@Override
	public int runImpl() throws IOException
	{
		// Without raw UDP none of the probes can run, so the result is marked to be ignored and
		// every field keeps its default.
		if(!TestState.canDoRawUDP)
		{
			ignoreResult=true;
			return TEST_NOT_EXECUTED;
		}

		boolean gotDNSOK=false;
		
		byte []data=new byte[1];
		UDPTestArgs t=new UDPTestArgs(1,5,data);
		
		//First, do some fetches to see if large size requests work okay 

		String udpServer=TestState.serverName;
		// fetch appropriately sized records to make sure large packets work
		DNSMessage resp=DnsUtils.checkDNSFetch(udpServer, "ednspadding-1800.edns1." + TestState.custDnsName, 1, true, 4000);//4K should be a fine replysize to expect...
		// The large probe has three outcomes: a reply whose datagramSize is exactly 1800, the
		// padding named in the query, is intact; any other reply was altered; no reply means
		// blocked. The medium and small probes below only check for rcode 0.
		if(resp!=null && resp.datagramSize==1800){Debug.debug("Able to do large packets fine");largeDNS="True";}
		else if (resp!=null){Debug.debug("Large DNS packets were manipulated!");largeDNS="Manipulated";}
		else{Debug.debug("Large DNS requests are blocked.  Grr"); largeDNS="False";}
		
		
		resp=DnsUtils.checkDNSFetch(udpServer, "ednspadding-1100.edns2."  + TestState.custDnsName,  1, true,4000); 
		if(resp!=null && resp.rcode==0){Debug.debug("Able to do medium sized packets fine");mediumDNS="True";}
		else{Debug.debug("Medium sized DNS requests are blocked.  Grr"); mediumDNS="False";}
		
		resp=DnsUtils.checkDNSFetch(udpServer, "ednspadding-300.edns3."  + TestState.custDnsName,  1, true,4000);
		if(resp!=null && resp.rcode==0){Debug.debug("Able to do small sized packets fine"); smallDNS="True";}
		else{Debug.debug("Small sized DNS requests are blocked.  Grr"); smallDNS="False";}
		
		// Recorded as True only for a non-null reply with rcode 0; a missing or error reply is
		// logged as a failed TCP fallback.
		resp=DnsUtils.checkDNSFetch(udpServer, "truncate.tcpfailover."  + TestState.custDnsName,  1, false,0);
		if(resp!=null && resp.rcode==0){Debug.debug("Able to do truncation"); dnsDirectTruncation="True";}
		else{Debug.debug("Not able to failover to TCP"); dnsDirectTruncation="False";}
		
		Debug.debug("Checking if TXT records are received OK");
		// The same two expected strings are checked for the TXT (type 16) query and both
		// custom-type queries, so the server must return identical content for all three names.
		String [] query=new String[]{"this is a test","of two TXT records"};
		dnsDirectText=DnsUtils.checkDNSFetch(udpServer, "txt.direct1."  + TestState.custDnsName, 16,  true,query) ?"True":"False";
		Debug.debug("Checking if ICSI records are received OK");
		Debug.debug("Keeping it as a meta test (TYPE169)");
		dnsDirectIcsi=DnsUtils.checkDNSFetch(udpServer, "txt.direct2." +  TestState.custDnsName,  169,  true,query)?"True":"False";
		Debug.debug("Non-meta (TYPE1169)");
		dnsDirectIcsi2=DnsUtils.checkDNSFetch(udpServer, "txt.directicsi." +  TestState.custDnsName,  1169,  true,query)?"True":"False";
		Debug.debug("Checking if IPv6 records are received OK");
		// Type 28 is AAAA; the expected address is resolved from TestState.ipv6Server, which must
		// resolve to an IPv6 address or the cast throws.
		dnsDirectIpv6=DnsUtils.checkDNSFetch(udpServer, "ipv6-node.direct3."  + TestState.custDnsName, 28,  true,(Inet6Address)InetAddress.getByName(TestState.ipv6Server)) ?"True":"False";
		
		
		
		
		// Two random integers make it practically certain the name does not exist, so any A record
		// in the reply means something on the path answers for nonexistent names.
		String nxquery="www.atestofnx"+TestState.rng.nextInt() + "aoeuaoe"+ TestState.rng.nextInt() + "aoe.com";
		Debug.debug("Checking for in-path NXDOMAIN wildcarding via direct query for "+nxquery);
		DNSMessage m=DnsUtils.checkDNSFetch(udpServer, nxquery,  1,  true,0);
		// Cleared here so it stays empty when no wildcarding is found, and otherwise holds the
		// substituted address.
		dnsDirectNxdomain="";
		if(m!=null && m.answer.length>0 && m.answer[0].rtype==1)
		{
			Debug.debug("In-path wildcarding detected");
			dnsDirectNxdomain+=((DNSMessage.DNSRdataIP)m.answer[0].rdata).rdata.getHostAddress();		
		
			try
			{
				Debug.debug("Attempting to fetch the page");
				InetAddress dnsNxAddr=((DNSMessage.DNSRdataIP)m.answer[0].rdata).rdata;
				// Requests the random hostname from the wildcard address, as a browser following
				// the bogus answer would, using the client's own browser headers.
				String request=
				"GET " + "http://" + nxquery+"/" + " HTTP/1.1" + "\r\n" + 
				"Host: " + nxquery + "\r\n" +
				"User-Agent: " + TestState.userAgent + "\r\n" +
				"Accept: " + TestState.accept + "\r\n" +
				"Accept-Language: " + TestState.acceptLanguage + "\r\n" +
				"Accept-Encoding: " + TestState.acceptEncoding + "\r\n" +
				"Accept-Charset: " + TestState.acceptCharset + "\r\n" +
				"Connection: close" + "\r\n\r\n";
				HttpResponse response=new HttpResponse();
				Debug.debug("Fetching http://"+nxquery+" ...");
				int result=HTTPUtils.checkRawHTTP(dnsNxAddr,80,request,response);
				byte[] raw= response.getRawContent();
				int raw_len;
				if (raw != null) {
					raw_len = raw.length;
				} else {
					raw_len = 0;
				}
				// Codes 4 and 66 only select the log message; the body is uploaded whenever any
				// raw content came back, whatever the code.
				if (result == 4) {
					Debug.debug("Fetch succeeded: " + raw_len + " bytes retrieved.");
				} else if(result == 66) {
					Debug.debug("Fetch failed with HTTP format violation: " + raw_len + " bytes retrieved.");
				} else {
					Debug.debug("Fetch failed with unknown error: " + raw_len + " bytes retrieved.");
				}
				if(raw!=null)
				{
					// Uploads the wildcard page under key directnxpage for this agent; any
					// exception during the fetch or upload is logged and the test continues.
					HTTPUtils.doHTTPPost("http://"+ HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID + "/key=directnxpage",new String(raw));
					Debug.debug("Successfully posted NXDOMAIN content");
				}
				
			}
			catch(Exception e)
			{
				Debug.debug("Failed to fetch URL: exception "+e);
			}
			
		}
		else Debug.debug("no in-path wildcarding detected");

		
		//OK.  Now try a UDP fetch.  Do we get a proper entropy response?
		//Build entropy UDP packet to contact server at the given port
		DNSMessage entropy=null;
		try
		{
			// Entropy query with recursion desired; its ID is later compared with the ID the
			// server reports having received.
			entropy=new DNSMessage("entropy.rawtest."  + TestState.custDnsName, 1);
		}
		catch(DNSMessage.DNSError e){
            Debug.debug("Caught DNS error "+e);
        }
		entropy.rd=true;
		
		data= entropy.pack();
		t=new UDPTestArgs(1,5,data);
		
		udpServer=TestState.serverName;
		Debug.debug("Sending DNS request with known expected result");
		byte []proxyData=UDPUtils.getUDPData(udpServer,DnsUtils.DNS_PORT,t);
		if (proxyData!=null)
		{
			// The reply is scanned as text for the status markers, so they are found even if the
			// packet does not parse as DNS; the DNSMessage parse below only feeds the log.
			String s=new String(proxyData);
			Debug.debug("Input is");
			entropy.print();
			try
			{
				DNSMessage resp1=new DNSMessage(proxyData);
				Debug.debug("Reply is");
				resp1.print();
			}
			catch(DNSMessage.DNSError e)
			{
				Debug.debug("DNS error");
			}
			
			String []	statusParts=s.split("status");
			Debug.debug("Split on 'status': length "+ statusParts.length);
		
			boolean addrOK=false;
			boolean idOK=false;
			
			if(statusParts.length>=2)
			{
				Debug.debug("Succesfully got status line");
				// Any reply with a status marker counts as a working DNS exchange, which later
				// lets the test succeed even if the final probe fails.
				gotDNSOK =true;
				String res=statusParts[1].split("done")[0];
				try
				{
					String addr=res.split("ad=")[1].split("-end")[0].replace('-','.');
					Debug.debug("Address from DNS is " + addr);
					if(TestState.globalClientAddr.equals("0.0.0.0") || addr.equals(TestState.globalClientAddr))
					{
						Debug.debug("Address matches OK");
						addrOK=true;
					}
					else
					{	
						Debug.debug("The DNS request came to our server from "+ addr);
						Debug.debug("But we expected it to come from "+TestState.globalClientAddr);
					}
					String id=res.split("id=")[1].split("-end")[0];
					Debug.debug("ID from DNS is "+id);
					// A different ID means the query was rewritten before reaching the server,
					// which is treated as a proxy; a non-numeric id throws into the outer catch.
					if(Integer.parseInt(id)==entropy.id)
					{
						Debug.debug("ID matches OK");
						idOK=true;
					}
					else {
						Debug.debug("This is not the expected ID.");
						this.dnsChanges+="\ndnsChangedID="+id;
						this.dnsProxy=true;
					}
					
					//Second, query again without the recursion-desired flag
					try
					{
						// The follow-up query reuses the entropy variable with recursion off; idOK
						// was already decided from the first query.
						entropy=new DNSMessage("entropy.rawtest3."  + TestState.custDnsName, 1);
					}
					catch(DNSMessage.DNSError e){
						Debug.debug("Caught DNS error "+e);
					}
					entropy.rd=false;
					data=entropy.pack();
					Debug.debug("Seeing if non-recursive requests are broken");
					t=new UDPTestArgs(1,5,data);
					udpServer=TestState.serverName;
					proxyData=UDPUtils.getUDPData(udpServer,DnsUtils.DNS_PORT,t);
					try
					{
						// A nonzero rcode is recorded with its value, so rcode 5 gives "True:5",
						// and flags a proxy; a reply that raises DNSError gives "True:-1".
						DNSMessage resp1=new DNSMessage(proxyData);
						Debug.debug("Reply is");
						resp1.print();
						if(resp1.rcode==0){Debug.debug("Got a proper reply");dnsDirectRecursiveOnly="False";}
						else {Debug.debug("Error, got RCODE "+resp1.rcode); dnsDirectRecursiveOnly="True:"+resp1.rcode; this.dnsProxy=true;}
					}
					catch(DNSMessage.DNSError e)
					{
						Debug.debug("DNS error");
						this.dnsDirectRecursiveOnly="True:-1";
					}
				}
				catch(Exception e)
				{
					Debug.debug("Failure to parse status line "+res);
				}
				
				
				
				//If status line was corrupted and/or something changed, fetch the server address directly
				if(!idOK || !addrOK)
					{
						// Reached when the status line failed to parse or either check failed. It
						// queries a separate name whose A record is compared with the client
						// address instead of parsing the CNAME text. A differing value is logged
						// as dnsChangedIP and flags a proxy.
						dnsChanges+="\ndnsMangled=True";
						Debug.debug("Mangled DNS, so fetching server directly"); 
						Debug.debug("Rather than relying on parsing the CNAME");
						DNSMessage server=DnsUtils.checkDNSFetch(udpServer, "server.mangled."  + TestState.custDnsName, 1,  true, 0);
						Debug.debug("Got server string");
						if(server !=null)server.print();
						if(server !=null
								&& server.answer.length>=1 && server.answer[0].rtype==1 
								&& !((DNSMessage.DNSRdataIP)server.answer[0].rdata).rdata.getHostAddress().equals(TestState.globalClientAddr))
								{
									Debug.debug("Unexpected server value, expected "+TestState.globalClientAddr+ " got "
											+((DNSMessage.DNSRdataIP)server.answer[0].rdata).rdata.getHostAddress());
									dnsChanges+="\ndnsChangedIP="+
										((DNSMessage.DNSRdataIP)server.answer[0].rdata).rdata.getHostAddress()+"\n";
									this.dnsProxy=true;
								}
						dnsChanges+="\n";
					}
			}
			
		}
		
		//Finally -- check to see if it's just arbitrary packets that don't work.  If this doesn't come in, nothing more is happening
		t=new UDPTestArgs(1,5);
		// Sends a packet without a DNS payload to the DNS port; a ret of 4 is treated as passing
		// and returned as the test result.
		udpServer=TestState.serverName;
		int ret=UDPUtils.checkUDP(udpServer,DnsUtils.DNS_PORT,t);
		if(ret==4)
			{
				Debug.debug("Bogus ping test passed, no DNS filtering detected");
			}
		//If they don't, broken/proxied DNS is likely going on, so check to see if the proper version works
		else 
		{
			Debug.debug("Bogus ping packet not received at client");
			Debug.debug("now checking again with a real DNS packet");
			try
			{
				// If the bare packet fails, a well-formed query getting through means the path
				// only passes DNS-shaped traffic, so a proxy is flagged.
				entropy=new DNSMessage("entropy.rawtest3."  + TestState.custDnsName, 1);
			}
			catch(DNSMessage.DNSError e){
				Debug.debug("Caught DNS exception "+ e);
			}
			entropy.rd=true;
			data=entropy.pack();
			t=new UDPTestArgs(1,5,data);
			ret=UDPUtils.checkUDP(udpServer,DnsUtils.DNS_PORT,t);
			if(ret==4)
			{
				Debug.debug("Sending legitimate DNS packet succeeded.");
				dnsProxy=true;
			}
			else if (gotDNSOK)
			{
				Debug.debug("Previous test worked even if this one didn't");
				// Both final probes failed, but the earlier entropy exchange got a status reply,
				// so the test still succeeds; otherwise the failing code from checkUDP is
				// returned.
				return TEST_SUCCESS;
			}
		}
		
		return ret;

	}
	
	@Override
	public String getPostResults()
	{
		// Both formats carry the same keys in different orders; the proxy format adds
		// dnsProxyDetected=true and places dnsChanges right after the large-packet line.
		if(dnsProxy){
			return "\ndnsProxyDetected=true"+"\ndnsLargePackets="+largeDNS+"\n"+dnsChanges+"\ndnsMediumPackets="+mediumDNS+"\ndnsSmallPackets="+smallDNS+"\ndnsDirectText="+dnsDirectText+"\ndnsDirectIcsi="+dnsDirectIcsi+"\ndnsDirectIcsi2="+dnsDirectIcsi2+"\ndnsDirectTruncation="+dnsDirectTruncation+"\ndnsDirectIpv6="+dnsDirectIpv6+"\ndnsDirectNxdomain="+this.dnsDirectNxdomain+"\ndnsDirectRecursiveOnly="+this.dnsDirectRecursiveOnly+"\n";
		}
			
		else {
			return "dnsLargePackets="+largeDNS +
			"\ndnsMediumPackets="+mediumDNS+
			"\ndnsDirectRecursiveOnly="+this.dnsDirectRecursiveOnly+
			"\ndnsDirectText="+dnsDirectText+
			"\ndnsDirectIcsi="+dnsDirectIcsi+
			"\ndnsDirectIcsi2="+dnsDirectIcsi2+
			"\ndnsDirectIpv6="+dnsDirectIpv6+
			"\ndnsDirectNxdomain="+this.dnsDirectNxdomain+
			"\ndnsDirectTruncation="+this.dnsDirectTruncation+"\ndnsSmallPackets="+smallDNS+"\n"+dnsChanges;
		}
	}
	
}
