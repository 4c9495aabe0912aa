/*
 * Looks for a gateway that answers DNS queries. runImpl builds a list of candidate addresses from
 * TestState.foundNatAddrs. If that list is empty and NATUtils still reports NAT, it guesses .1 and
 * .254 in the local /24 instead. Each candidate is probed in order. A live resolver marks the
 * candidate as a DNS proxy and triggers a 2wire-specific lookup. getPostResults emits indexed keys
 * for each candidate, so it relies on runImpl having filled the list.
 */
package edu.berkeley.icsi.netalyzr.tests.nat;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.dns.DNSMessage;
import edu.berkeley.icsi.netalyzr.tests.dns.DnsUtils;
import edu.berkeley.icsi.netalyzr.tests.dns.ResolverData;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class DNSNatTest extends Test
{
    /**
     * Holds NatDevice objects; a candidate's list position is the index used in its resolver tag
     * and its output keys.
     */
    ArrayList candidateNats = new ArrayList();

    public DNSNatTest(String name)
    {
        super(name);
    }


    public void init()
    {
        idleMsg = Localization.getLocalString(testName);
        timeout = 2000;
        // The result stays ignored unless some candidate answers DNS, which probeNat signals by
        // clearing this flag.
        ignoreResult = true;
    }


    public int runImpl()
         throws java.io.IOException
    {
        if ((TestState.foundNatAddrs.size() == 0) &&
            !NATUtils.isNatted())
        {
            this.ignoreResult = true;
            Debug.debug("Probably not NATted, ignoring");
            return TEST_NOT_EXECUTED;
        }

        if (TestState.foundNatAddrs.size() == 0)
        {
            Debug.debug("Global/local address discrepancy suggests NAT, but UPnP did not find it. Guessing.");

            String[] addrs = TestState.localClientAddr.split("\\.");

            String addrPrefix = addrs[0] + "."+addrs[1] + "."+addrs[2];

            candidateNats.add(new NatDevice(addrPrefix+".1"));
            candidateNats.add(new NatDevice(addrPrefix+".254"));
        }
        else
        {
            Debug.debug("Using UPnP-determined address(es)");

            for (int i = 0; i < TestState.foundNatAddrs.size(); i++)
            {
                candidateNats.add(new NatDevice(TestState.foundNatAddrs.get(i)));
            }
        }

        // An IOException from one probe propagates out of runImpl and skips the remaining
        // candidates.
        for (int i = 0; i < candidateNats.size(); i++)
        {
            probeNat((NatDevice)candidateNats.get(i),i);
        }

        return TEST_SUCCESS;
    }


    public void probeNat(NatDevice nat, int idx)
	throws java.io.IOException
    {
        // resData is assigned before any check, so every probed device has one; getPostResults
        // reads it only for devices marked as DNS proxies.
        nat.resData = new ResolverData(nat.addr, "Nat"+idx);

        nat.resData.collectData();

        if (!nat.resData.live)
        {
            Debug.debug("No live NAT found at "+nat.addr+" via DNS");
        }
        else
        {
            nat.isDnsProxy = true;

            this.ignoreResult = false;

            Debug.debug("Checking for 2wire behavior");

            // A true result from this lookup, sent to the gateway with its own address as the last
            // argument, marks a 2wire device; only then is the second name queried and its RCODE
            // kept.
            if (DnsUtils.checkDNSFetch(nat.addr, "gateway.2wire.net",
					1, true, InetAddress.getByName(nat.addr)))
            {
                Debug.debug("Gateway "+nat.addr+" is 2wire device");

                DNSMessage response = DnsUtils.checkDNSFetch(nat.addr, "netalyzr.gateway.2wire.net", 1, true, 0);
                if (response != null)
                {
                    Debug.debug("Got response data");
                    Debug.debug("RCODE is "+response.rcode);

                    nat.twoWireRCode = response.rcode;
                }
            }
        }
    }


    public String getPostResults()
    {
        StringBuffer res = new StringBuffer();

        for (int i = 0; i < candidateNats.size(); i++)
        {
            NatDevice nat = (NatDevice)candidateNats.get(i);
            String idx = Integer.toString(i);

            res.append("\ndnsNat"+idx+"Addr="+nat.addr);

            res.append("\ndnsNat"+idx+"IsDnsProxy="+nat.isDnsProxy);

            if (nat.isDnsProxy)
            {
                // Also drag along resolver data
                res.append("\ndnsNat"+idx+"TwoWireRCode="+nat.twoWireRCode);
                res.append(nat.resData.getPostResults());
            }
        }

        return res.toString();
    }


    class NatDevice
    {
        String addr;
        boolean isDnsProxy = false;
        /**
         * Keeps -1 when no 2wire response was recorded.
         */
        int twoWireRCode = -1;

        ResolverData resData;

        NatDevice(String addr)
        {
            this.addr = addr;
        }
    }
}
