/*
 * Measures how two public DNS resolvers answer a fixed list of names. runImpl allocates per-name
 * answer and timing arrays, starts one CheckDomain thread per name, then waits a fixed five
 * seconds. Each thread sends A and AAAA queries to both resolvers and stores a JSON-like answer
 * string and the elapsed milliseconds at its own index. For two particular names it also stores
 * parsed addresses in TestState. getPostResults relies on the arrays runImpl allocated: it uploads
 * the four answer arrays and returns statistics for the four timing arrays, and since all arrays
 * are static each run replaces the previous one's data.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.android.MathUtils;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class CheckDNSProvidersTest extends Test {

  /**
   * Answer strings indexed like Names.names; the IPv4/IPv6 suffix names the record type queried (A
   * or AAAA), not the address family of the resolver address used.
   */
  public static String[] resultsOpenDnsIPv4;
  public static String[] resultsOpenDnsIPv6;
  public static String[] resultsGoogleDnsIPv4;
  public static String[] resultsGoogleDnsIPv6;

  /**
   * Elapsed milliseconds per name, indexed like Names.names and preset to -1 by runImpl.
   */
  public static long[] lookupTimeOpenDnsIPv4;
  public static long[] lookupTimeOpenDnsIPv6;
  public static long[] lookupTimeGoogleDnsIPv4;
  public static long[] lookupTimeGoogleDnsIPv6;

  public static boolean debug = false;
  public static String TAG = "NETA_CHECKPROV";

  public static final int NUM_DOMAINS_TO_CHECK = Names.names.length;
  public static final String OPEN_DNS = "208.67.222.222", OPEN_DNS_IPV6 = "2620:0:ccc::2", GOOGLE_DNS = "8.8.8.8", GOOGLE_DNS_IPV6 = "2001:4860:4860::8888";

  public CheckDNSProvidersTest(String testName) {
    super(testName);
  }

  public void init() {
    idleMsg = Localization.getLocalString(testName);
  }

  public int runImpl() throws IOException {
    // When this check holds, no arrays are allocated and no threads start, so the static arrays
    // keep whatever an earlier run left in them.
    if(CellularUtils.isCellular() && (CellularUtils.getNetworkType() == "GPRS" || CellularUtils.getNetworkType() == "EDGE" || CellularUtils.getNetworkType() == "CDMA")) {
      return TEST_NOT_EXECUTED;
    } else {
      resultsOpenDnsIPv4 = new String[NUM_DOMAINS_TO_CHECK];
      resultsOpenDnsIPv6 = new String[NUM_DOMAINS_TO_CHECK];
      resultsGoogleDnsIPv4 = new String[NUM_DOMAINS_TO_CHECK];
      resultsGoogleDnsIPv6 = new String[NUM_DOMAINS_TO_CHECK];
      
      lookupTimeOpenDnsIPv4 = new long[NUM_DOMAINS_TO_CHECK];
      lookupTimeOpenDnsIPv6 = new long[NUM_DOMAINS_TO_CHECK];
      lookupTimeGoogleDnsIPv4 = new long[NUM_DOMAINS_TO_CHECK];
      lookupTimeGoogleDnsIPv6 = new long[NUM_DOMAINS_TO_CHECK];

      // The -1 preset lets a name whose lookup has not finished by upload time be told apart from
      // a measured time.
      for(int i = 0; i < NUM_DOMAINS_TO_CHECK; i++) {
        lookupTimeOpenDnsIPv4[i] = -1;
        lookupTimeOpenDnsIPv6[i] = -1;
        lookupTimeGoogleDnsIPv4[i] = -1;
        lookupTimeGoogleDnsIPv6[i] = -1;
      }

      // Threads are never joined; each writes only the array entries at its own index, so no two
      // threads touch the same slot.
      for(int i = 0; i < NUM_DOMAINS_TO_CHECK; i++) {
        Thread t = new Thread(new CheckDomain(i));
        t.start();
      }
      try {
        // runImpl returns TEST_SUCCESS after this fixed wait whether or not every thread has
        // finished; a name still being looked up keeps a null answer and a -1 time at that point.
        Thread.sleep(5000);
      } catch(Exception e) {
        Log.i(TAG, "Error sleeping thread: " + e.getMessage());
      }
      return TEST_SUCCESS;
    }
  }

  public void uploadResult(String[] results, String dnsProvider, int ipVersion) {
    try {
      String dataToUpload = "";
      for(int i = 0; i < NUM_DOMAINS_TO_CHECK; i++) {
        dataToUpload += "{\"domain\":\"" + Names.names[i] + "\", \"ipv\":\"" + ipVersion + "\", \"resolver\":\"" + dnsProvider + "\", \"response\":" + results[i] + "}\n";
      }
      String resolver = "GOOGLEDNS";
      // A reference comparison against the constant; every caller passes the constants themselves,
      // so OPEN_DNS maps to OPENDNS and anything else to GOOGLEDNS, giving keys such as
      // OPENDNS_IPv6.
      if(dnsProvider == OPEN_DNS) {
        resolver = "OPENDNS";
      }
      String completePostString = ("http://" + HTTPUtils.getHTTPServerName() + "/upload/id="+TestState.agentID+"/key="+resolver+"_IPv"+ipVersion);
      HTTPUtils.doHTTPPost(completePostString, dataToUpload + "\n");
      if(debug)Log.i(TAG, "http://" + HTTPUtils.getHTTPServerName() + "/uploaded/id="+TestState.agentID+"/key="+resolver+"_IPv"+ipVersion);
    } catch(Exception e) {
      Log.i(TAG, "Error uploading " + dnsProvider + " resolutions: " + e.getMessage());
    }
  }

  /**
   * Performs the four uploads as a side effect before building the returned key=value lines; A and
   * AAAA timing stats come from the arrays suffixed IPv4 and IPv6 respectively.
   */
  public String getPostResults() {
    uploadResult(resultsOpenDnsIPv4, OPEN_DNS, 4);
    uploadResult(resultsOpenDnsIPv6, OPEN_DNS, 6);
    uploadResult(resultsGoogleDnsIPv4, GOOGLE_DNS, 4);
    uploadResult(resultsGoogleDnsIPv6, GOOGLE_DNS, 6);
    String retVal = "" +
      "\nan_googleDnsLookupTime_A=" + MathUtils.getFullStats(lookupTimeGoogleDnsIPv4) + 
      "\nan_googleDnsLookupTime_AAAA=" + MathUtils.getFullStats(lookupTimeGoogleDnsIPv6) + 
      "\nan_openDnsLookupTime_A=" + MathUtils.getFullStats(lookupTimeOpenDnsIPv4) + 
      "\nan_openDnsLookupTime_AAAA=" + MathUtils.getFullStats(lookupTimeOpenDnsIPv6) + 
      "\nan_altdns_ip6=" + CellularUtils.supportsIPv6() + 
      "\n";
    if(debug)Log.i(TAG, "Lookup times");
    if(debug)Log.i(TAG, retVal);
    return retVal;
  }

  /**
   * Runs all lookups for one name; the index is fixed at construction and selects both the name
   * and the array slots this thread writes.
   */
  private static class CheckDomain implements Runnable {
    private final int domain_index;

    public CheckDomain(int index) {
      domain_index = index;
    }

    public void run() {
      try {
        if(debug)Log.i(TAG, "Checking domain " + (domain_index+1) + "/" + NUM_DOMAINS_TO_CHECK + " : " + Names.names[domain_index]);
        // With IPv6 support, both A and AAAA queries go to the resolvers' IPv6 addresses;
        // otherwise both go to their IPv4 addresses. The four queries run one after another, so
        // each time covers only its own query plus any CNAME follow-up queries it triggers.
        if(CellularUtils.supportsIPv6()) {
          if(debug)Log.i(TAG, "Supports v6, using v6 servers");
          long startTime = System.currentTimeMillis();
          resultsOpenDnsIPv4[domain_index] = checkDomain(Names.names[domain_index], OPEN_DNS_IPV6);
          lookupTimeOpenDnsIPv4[domain_index] = System.currentTimeMillis() - startTime;

          startTime = System.currentTimeMillis();
          resultsOpenDnsIPv6[domain_index] = checkDomainIPv6(Names.names[domain_index], OPEN_DNS_IPV6);
          lookupTimeOpenDnsIPv6[domain_index] = System.currentTimeMillis() - startTime;

          startTime = System.currentTimeMillis();
          resultsGoogleDnsIPv4[domain_index] = checkDomain(Names.names[domain_index], GOOGLE_DNS_IPV6);
          lookupTimeGoogleDnsIPv4[domain_index] = System.currentTimeMillis() - startTime;

          startTime = System.currentTimeMillis();
          resultsGoogleDnsIPv6[domain_index] = checkDomainIPv6(Names.names[domain_index], GOOGLE_DNS_IPV6);
          lookupTimeGoogleDnsIPv6[domain_index] = System.currentTimeMillis() - startTime;
        } else {
          if(debug)Log.i(TAG, "Supports v4, using v4 servers");
          long startTime = System.currentTimeMillis();
          resultsOpenDnsIPv4[domain_index] = checkDomain(Names.names[domain_index], OPEN_DNS);
          lookupTimeOpenDnsIPv4[domain_index] = System.currentTimeMillis() - startTime;

          startTime = System.currentTimeMillis();
          resultsOpenDnsIPv6[domain_index] = checkDomainIPv6(Names.names[domain_index], OPEN_DNS);
          lookupTimeOpenDnsIPv6[domain_index] = System.currentTimeMillis() - startTime;
          startTime = System.currentTimeMillis();
          resultsGoogleDnsIPv4[domain_index] = checkDomain(Names.names[domain_index], GOOGLE_DNS);
          lookupTimeGoogleDnsIPv4[domain_index] = System.currentTimeMillis() - startTime;

          startTime = System.currentTimeMillis();
          resultsGoogleDnsIPv6[domain_index] = checkDomainIPv6(Names.names[domain_index], GOOGLE_DNS);
          lookupTimeGoogleDnsIPv6[domain_index] = System.currentTimeMillis() - startTime;
        }

        // For these two names the first answer address from each provider and record type is
        // copied into TestState, or null where the provider gave none. A failure in any one
        // getByName skips the remaining assignments through the outer catch.
        if(Names.names[domain_index] == "www.google.com") {
          if(debug)Log.i(TAG, "Saving INET Address for: " + Names.names[domain_index]);
          TestState.googleGoogleDNSV4 = parseResponse(resultsGoogleDnsIPv4[domain_index]);
          TestState.googleGoogleDNSV6 = parseResponse(resultsGoogleDnsIPv6[domain_index]);
          TestState.googleOpenDNSV4 = parseResponse(resultsOpenDnsIPv4[domain_index]);
          TestState.googleOpenDNSV6 = parseResponse(resultsOpenDnsIPv6[domain_index]);

          if(debug)Log.i(TAG, "Google GoDNSV4 " + TestState.googleGoogleDNSV4.getHostAddress());
          if(debug)Log.i(TAG, "Google GoDNSV6 " + TestState.googleGoogleDNSV6.getHostAddress());
          if(debug)Log.i(TAG, "Google OpDNSV4 " + TestState.googleOpenDNSV4.getHostAddress());
          if(debug)Log.i(TAG, "Google OpDNSV6 " + TestState.googleOpenDNSV6.getHostAddress());
        }

        if(Names.names[domain_index] == "fbstatic-a.akamaihd.net") {
          if(debug)Log.i(TAG, "Saving INET Address for: " + Names.names[domain_index]);
          TestState.akamaiGoogleDNSV4 = parseResponse(resultsGoogleDnsIPv4[domain_index]);
          TestState.akamaiGoogleDNSV6 = parseResponse(resultsGoogleDnsIPv6[domain_index]);
          TestState.akamaiOpenDNSV4 = parseResponse(resultsOpenDnsIPv4[domain_index]);
          TestState.akamaiOpenDNSV6 = parseResponse(resultsOpenDnsIPv6[domain_index]);

          if(debug)Log.i(TAG, "Akamai GoDNSV4 " + TestState.akamaiGoogleDNSV4.getHostAddress());
          if(debug)Log.i(TAG, "Akamai GoDNSV6 " + TestState.akamaiGoogleDNSV6.getHostAddress());
          if(debug)Log.i(TAG, "Akamai OpDNSV4 " + TestState.akamaiOpenDNSV4.getHostAddress());
          if(debug)Log.i(TAG, "Akamai OpDNSV6 " + TestState.akamaiOpenDNSV6.getHostAddress());
        }
      } catch(Exception e) {
        Log.e(TAG, "Error fetching domain: " + e.getMessage());
      }
    }

    public InetAddress parseResponse(String result) throws UnknownHostException {
        String[] answers = result.split("answer\":\"");
        String ipAddrssSubstring = answers[answers.length - 1];
        String address = "";
        try {
          // Subtracting one drops the closing quote. For the empty answer "" there is no }, so
          // endIndex is -2, substring throws, and null is returned.
          int endIndex = ipAddrssSubstring.indexOf("}") - 1;
          address = ipAddrssSubstring.substring(0, endIndex);
        } catch (Exception e) {
          Log.i(TAG, "Error parsing IP address from DNS resolution " + result);
          Log.i(TAG, "Exception : " + e.getMessage());
          return null;
        }
        return InetAddress.getByName(address);
    }

    /**
     * Queries the given resolver for AAAA records and returns one JSON-like object, nesting a
     * further object for each CNAME followed, or "" when nothing usable came back.
     */
    public String checkDomainIPv6(String domain, String dnsProvider) {
      // 28 = AAAA record
      DNSMessage resp = DnsUtils.checkDNSFetch(dnsProvider, domain, 28, true, 1000);
      String result = "";
      // rcode 0 is the DNS no-error code; a null response or any other code falls through to the
      // empty answer.
      if (resp != null && resp.rcode == 0) {
        if(debug)Log.i(TAG, "There was a response. ");
        try {
          DNSMessage.DNSAnswer[] answers = resp.answer;
          // Answers are examined in order and the first AAAA or CNAME decides the result; other
          // record types are skipped, and if none match the loop ends with the empty answer.
          for(int i = 0; i < answers.length; i++) {
            if(debug)Log.i(TAG, "Response TYPE: " + answers[i].rtype);
            if(answers[i].rtype == 28) {
              String address = ((DNSMessage.DNSRdataIP)resp.answer[i].rdata).rdata.getHostAddress();
              if(debug)Log.i(TAG, "IP: " + address);
              long ttl = resp.answer[i].ttl;
              result += "{\"rtype\":\"AAAA\", \"ttl\":\"" + ttl + "\", \"answer\":\"" + address + "\"}";
              return result;
            } else if(answers[i].rtype == 5) {
              // 5 = CNAME record, follow the reference
              DNSMessage.DNSRdataReference dnsDomain = ((DNSMessage.DNSRdataReference)resp.answer[i].rdata);
              long ttl = resp.answer[i].ttl;
              if(debug)Log.i(TAG, "CNAME Rdata: " + dnsDomain.rdata);
              // Follows the CNAME target with a fresh query to the same resolver and embeds its
              // result, e.g. {"rtype":"CNAME", "ttl":"300", "answer":"x.example",
              // "response":{"rtype":"AAAA", ...}}; the follow-up query's time counts toward this
              // name's measurement.
              result += "{\"rtype\":\"CNAME\", \"ttl\":\"" + ttl + "\", \"answer\":\"" + dnsDomain.rdata + "\", \"response\":" + checkDomainIPv6(dnsDomain.rdata, dnsProvider) + "}";
              return result;
            } else {
              if(debug)Log.i(TAG, "IGNORE");
            }
          }
        } catch(Exception e) {
          Log.e(TAG, "Exception " + e.getMessage());
          // Any failure while reading answers, such as rdata of an unexpected class, yields the
          // same empty answer as no response.
          return "\"\"";
        }
      }
      return "\"\"";
    }

    /**
     * Same walk as checkDomainIPv6 but for A records (type 1), following CNAMEs by re-querying the
     * same resolver for A records.
     */
    public String checkDomain(String domain, String dnsProvider) {
      // 1 = A record
      DNSMessage resp = DnsUtils.checkDNSFetch(dnsProvider, domain, 1, true, 1000);
      String result = "";
      if (resp != null && resp.rcode == 0) {
        if(debug)Log.i(TAG, "There was a response. ");
        try {
          DNSMessage.DNSAnswer[] answers = resp.answer;
          for(int i = 0; i < answers.length; i++) {
            if(answers[i].rtype == 1) {
              String address = ((DNSMessage.DNSRdataIP)resp.answer[i].rdata).rdata.getHostAddress();
              long ttl = resp.answer[i].ttl;
              result += "{\"rtype\":\"A\", \"ttl\":\"" + ttl + "\", \"answer\":\"" + address + "\"}";
              return result;
            } else if(answers[i].rtype == 5) {
              // 5 = CNAME record, follow the reference
              DNSMessage.DNSRdataReference dnsDomain = ((DNSMessage.DNSRdataReference)resp.answer[i].rdata);
              long ttl = resp.answer[i].ttl;
              result += "{\"rtype\":\"CNAME\", \"ttl\":\"" + ttl + "\", \"answer\":\"" + dnsDomain.rdata + "\", \"response\":" + checkDomain(dnsDomain.rdata, dnsProvider) + "}";
              return result;
            } else {
              if(debug)Log.i(TAG, "IGNORE");
            }
          }
        } catch(Exception e) {
          Log.e(TAG, "Exception " + e.getMessage());
          return "\"\"";
        }
      }
      return "\"\"";
    }
  }
}
