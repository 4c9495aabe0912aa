/*
 * Repeats the entropy check over TCP: it queries the test server for a name whose CNAME reply
 * encodes the source address and query ID the server saw, then compares them with the client
 * address and the sent ID. On a mismatch or unparseable reply, it queries a second name to get the
 * server-side address directly. The outcome goes into dnsTCPStatus and dnsChanges, which
 * getPostResults emits after runImpl.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;

public class RawTCPDNSTest extends Test
{

	public RawTCPDNSTest(String name)
	{
		super(name);
	}
	
	boolean dnsProxy;
	String dnsChanges="";
	/**
	 * Ends as "none" with no reply, "reply" when the first answer is a CNAME and both checks pass,
	 * and "corrupted" otherwise.
	 */
	String dnsTCPStatus="none";
	
	@Override
	public void init()
	{
		this.idleMsg=Localization.getLocalString(this.testName);
		timeout=30000;
	}
	@Override
	public int runImpl() throws IOException
	{
		//OK.  Now try a TCP fetch.  Do we get a proper entropy response via that port?
		//Build entropy TCP packet to contact server at the given port
                Debug.debug("Checking raw access to TCP DNS by querying for entropy");
		DNSMessage msg;
		// Built in the same try as the first fetch, so a DNSError from building either query or
		// from the fetch ends the test as not executed.
		DNSMessage server; //In case we need to do an additional query, fill this out now
		DNSMessage reply;
		try
		{
			msg=new DNSMessage("entropy.rawtest.tcp."  + TestState.custDnsName, 1, 1);
			msg.rd=true;
			server=new DNSMessage("server.rawtest.tcp."  + TestState.custDnsName, 1, 1);
			server.rd=true;
			reply=DnsUtils.checkDNSFetchTCP(TestState.serverName,msg);
			
			
		}
		catch(DNSMessage.DNSError e)
		{
			Debug.debug("Caught exception "+e);
			return TEST_NOT_EXECUTED;
		}
		Debug.debug("DNS reply "+reply);
		if(reply!=null)
		{
			reply.print();
			String s="";
			for(int i=0;i<reply.answer.length;i++){
				Debug.debug("Reply "+i+ " is "+reply.answer[i]);
				Debug.debug("type "+reply.answer[i].rtype);
			}
			// Preset to corrupted and raised only for a CNAME (type 5) first answer; otherwise s
			// stays empty, the split yields one part, and no further check runs.
			dnsTCPStatus="corrupted";
			if(reply.answer.length>0 && reply.answer[0].rtype==5)
			{
				Debug.debug("First answer is the right format");
				
				s=((DNSMessage.DNSRdataReference)reply.answer[0].rdata).rdata;
				dnsTCPStatus="reply";
			}
		

			
			Debug.debug("Status info is " + s);
			String []	statusParts=s.split("status");
			boolean addrOK=false;
			boolean idOK=false;
			if (statusParts.length >= 2) {
				String res = statusParts[1].split("done")[0];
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
						Debug.debug("The DNS request came to our server from "+ addr + ", but we expected it to come from "+TestState.globalClientAddr);
					}
					String id=res.split("id=")[1].split("-end")[0];
					Debug.debug("ID from DNS is "+id);
					if(Integer.parseInt(id)==msg.id){
						Debug.debug("ID matches OK");
						idOK=true;
					}
					else {
						Debug.debug("This is not the expected ID.");
						this.dnsChanges+="\ndnsTCPChangedID="+id;
					}

				}
				catch(Exception e)
				{
					Debug.debug("Failure to parse status line "+res);
				}


				//If status line was corrupted and/or something changed, fetch the server address directly
				if(!idOK || !addrOK)
				{
					// Overrides a "reply" status whenever either check failed, including a parse
					// failure that leaves both false.
					dnsTCPStatus="corrupted";
					dnsChanges+="\ndnsTCPMangled=True";
					Debug.debug("Mangled DNS, so fetching server directly rather than relying on parsing the CNAME");
					server=DnsUtils.checkDNSFetchTCP(TestState.serverName,server);	

					Debug.debug("Got server string");
					if(server !=null)server.print();
					if(server !=null && server.answer.length>=1 && server.answer[0].rtype==1){
						if(!((DNSMessage.DNSRdataIP)server.answer[0].rdata).rdata.getHostAddress().equals(TestState.globalClientAddr)) {
							dnsChanges+="\ndnsTCPChangedIP="+((DNSMessage.DNSRdataIP)server.answer[0].rdata).rdata.getHostAddress()+"\n";
							Debug.debug("Changed IP, got"+((DNSMessage.DNSRdataIP)server.answer[0].rdata).rdata.getHostAddress());
						} else Debug.debug("IP not changed");
					}
					dnsChanges+="\n";
				}

			}
			
		}
		// Returns success whenever the queries could be built, whether or not a reply arrived; the
		// findings are carried only in the posted results.
		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults()
	{
		return "\n" + dnsChanges+"\ndnsRawTCPStatus="+dnsTCPStatus+"\n" ;
		
		
	}
	
}
