/*
 * Classifies the local NAT or firewall type by running a jstun DiscoveryTest against the public
 * STUN server stun.ekiga.net on port 3478. The result is mapped to one label string, and any
 * public IP found is kept. getPostResults reports status, result and public IP as key=value lines.
 * Each field stays "none" until runImpl sets it.
 */
package edu.berkeley.icsi.netalyzr.tests.nat;

import de.javawi.jstun.test.DiscoveryInfo;
import de.javawi.jstun.test.DiscoveryTest;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class STUNTest  extends Test {

	public static final String TAG = "STUN";
	private static final boolean debug = false;

	@Override
	public void init() {
         idleMsg = Localization.getLocalString(testName);
         timeout = 10 * 1000;
	}

	@Override
	public int runImpl() {
		try {
	    	// Port 0 on InetSocketAddress yields the wildcard address. Passing port 0 again to
	    	// DiscoveryTest lets the system pick a local port.
	    	InetAddress	wildcard = new InetSocketAddress(0).getAddress();	    	
	    	DiscoveryTest test = new DiscoveryTest(wildcard, 0, "stun.ekiga.net", 3478);
	    	DiscoveryInfo res = test.test();
	    	
	    	if (res.isError()) {
	    		an_stun_status = "error";
	    		an_stun_result = "stunerror";
	    	} else {
	    		an_stun_status = "ok";
	                // The checks run in a fixed order and the first flag that is true names the
	                // result. "unknown" is used only when none of them is set.
	                if (res.isOpenAccess()) {
	                	an_stun_result = "openAccess";
	                } else if(res.isBlockedUDP()) {
	                	an_stun_result = "blockedUDP";
	                } else if (res.isFullCone()) {
	                	an_stun_result = "fullCone";
	                } else if (res.isRestrictedCone()) {
	                	an_stun_result = "restrictedCone";
	                } else if(res.isPortRestrictedCone()) {
	                	an_stun_result = "portRestrictedCone";
	                } else if(res.isSymmetric()) {
	                	an_stun_result = "symmetric";
	                } else if(res.isSymmetricUDPFirewall()) {
	                	an_stun_result = "symmetricUDPFirewall";
	                } else {
	                	an_stun_result = "unknown";
	                }	                	
	            // When no public IP is reported, an_stun_public_ip keeps its default "none".
	            if (res.getPublicIP() != null) {
	            	an_stun_public_ip = res.getPublicIP().getHostAddress();
	            }
	        }
		} catch (Exception e) {
			// On any exception the result field carries the exception's message instead of a NAT
			// label.
			an_stun_status = "error";
			an_stun_result = e.getMessage();
			return TEST_ERROR; 
		}
		return TEST_SUCCESS; 	
	}
	
	private String an_stun_status = "none";
    private String an_stun_result = "none";
    private String an_stun_public_ip = "none";

    
    /**
     * Return a copy of the results obtained in this object
     * @return a copy of the results obtained in this object
     */
    @Override
    public String getPostResults() {

        StringBuffer res = new StringBuffer();
    	res.append("\nan_stun_status="+an_stun_status+"\nan_stun_result="+an_stun_result+
                   "\nan_stun_public_ip="+an_stun_public_ip);

        return res.toString();

    }

	
	public STUNTest(String name) {
		super(name);
	}

}
