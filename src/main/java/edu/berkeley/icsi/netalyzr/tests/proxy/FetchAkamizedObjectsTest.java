/*
 * Times downloads of a fixed set of objects from CDN hosts over plain HTTP and over HTTPS, and
 * reports, for each fetch, its size, elapsed time, connection type and resolved address. runImpl
 * makes four passes over the parallel URL and tag arrays: CDNFetch with cached false and then
 * true, then CDNFetchHTTPS with false and then true. Each pass appends comma-separated entries to
 * a static buffer. CDNFetch also keeps the first resolved address for the fbstatic-a and
 * google.com hosts, in static fields and in TestState. init must run before runImpl because all
 * state is static and shared across instances, and getPostResults reads it afterwards.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.util.InetAddressUtils;

public class FetchAkamizedObjectsTest extends Test {
	
    private static final String TAG = "NETA_AKAOBJ";

    /**
     * Applied to both the connect and the read of every fetch, so one stalled read ends that fetch
     * after 2000 ms with "error".
     */
    private static final int CONN_TIMEOUT = 2000;    // ms
    private static final int READ_TIMEOUT = 2000;    // ms

    private static final Boolean debug = false;
    
    private static final String domainGoogleObject = "www.google.com";
    private static final String domainFbIcon = "fbstatic-a.akamaihd.net";
    
    private static final String[] objectDomains = {"multipath1.edgesuite.net", "multipath1.edgesuite.net", domainGoogleObject, domainFbIcon};
    /**
     * objectUrls, objectUrlsSecure, objectTag and objectTagSecure are parallel: index i names the
     * same object in each. runImpl loops to objectUrls.length, so the secure arrays must be at
     * least as long.
     */
    private static final String[] objectUrls = {"http://multipath1.edgesuite.net/test/netalyzr/1m.blob", "http://multipath1.edgesuite.net/test/netalyzr/100k.blob", "http://www.google.com/images/srpr/logo11w.png", "http://fbstatic-a.akamaihd.net/rsrc.php/yl/r/H3nktOa7ZMg.ico"};
    private static final String[] objectUrlsSecure = {"https://multipath1.edgesuite.net/test/netalyzr/1m.blob", "https://multipath1.edgesuite.net/test/netalyzr/100k.blob", "https://www.google.com/images/srpr/logo11w.png", "https://fbstatic-a.akamaihd.net/rsrc.php/yl/r/H3nktOa7ZMg.ico"};
   
    private static final String[] objectTag = {"1MObj", "100KObj", "googleIcon", "fbIcon"};
    private static final String[] objectTagSecure = {"1MObjSecure", "100KObjSecure", "googleIconSecure", "fbIconSecure"};
    
    private static final int[] ports = {80, 443};
    /**
     * Set by CDNFetch after its first completed fetch of a URL containing fbstatic-a, and null
     * until then.
     */
    private static InetAddress domainIPAkamai = null;
    private static InetAddress domainIPGoogle = null;
    private static String akamaiIP = "";
    private static String googleIP = "";
    
    /**
     * StringBuffer is used for appends. A new buffer is assigned in init, so results from an
     * earlier run are dropped.
     */
    private static volatile StringBuffer outputAkamizedObjects = new StringBuffer();
    private static volatile StringBuffer outputAkamizedObjectsSecure = new StringBuffer();
    
    /**
     * Milliseconds for the fbstatic-a fetch in the first plain pass; it stays 0 if that fetch
     * failed.
     */
    private static long  fetchFBIconTime = 0;
    
    public FetchAkamizedObjectsTest(String testname) {
        super(testname);
    }

    @Override
    public void init() {
        // Resets all per-run state, so results from a previous run never carry into this one.
        idleMsg = Localization.getLocalString(testName);    
        // Covers all sixteen fetches, four objects times four passes, each bounded by the 2000 ms
        // timeouts per connect and read.
        timeout = 35 * 1000;
        outputAkamizedObjects = new StringBuffer();
        outputAkamizedObjectsSecure = new StringBuffer();
        domainIPAkamai = null;
        domainIPGoogle = null;
        fetchFBIconTime = 0;
    }
    
    /**
     * Builds the upload text from the static fields filled during runImpl. Called before runImpl
     * or after a failed run, it gives fbIconFetchTime=0, empty IP values and empty performance
     * lists.
     */
    public String getPostResults() {
    	        
        if (FetchAkamizedObjectsTest.debug) {
            Log.i(FetchAkamizedObjectsTest.TAG, "printing results");
      
        }
        
        
        // domainIPAkamai and domainIPGoogle are set only when CDNFetch fetched the fbstatic-a and
        // the google.com object, and init() sets them back to null; an address no fetch found is
        // sent empty. Both plain passes write into outputAkamizedObjects, and both HTTPS passes
        // write into outputAkamizedObjectsSecure.
        String retVal = "\nfbIconFetchTime=" + fetchFBIconTime +
        "\nfbCDNIP=" + (domainIPAkamai == null ? "" : domainIPAkamai.getHostAddress()) +
        "\ngoogleCDNTestIP=" + (domainIPGoogle == null ? "" : domainIPGoogle.getHostAddress()) +
        "\nfecthingPerformance=" + outputAkamizedObjects + 
        "\nfecthingPerformanceSecure=" + outputAkamizedObjectsSecure + "\n";


        if (FetchAkamizedObjectsTest.debug) {
            Log.i(FetchAkamizedObjectsTest.TAG, "Akamai test resutls: " + retVal);
            
        }
        
        return retVal;
    }

    
    /**
     * Returns TEST_SUCCESS whenever the cellular check passes, even if every fetch fails. Failures
     * show up only as "error" entries in the output lists.
     */
    public int runImpl() throws IOException{

        
        // Skip the test on slow cellular links
        if(CellularUtils.isCellular() && (CellularUtils.getNetworkType() == "GPRS" || CellularUtils.getNetworkType() == "EDGE" || CellularUtils.getNetworkType() == "CDMA"  ))
            return TEST_NOT_EXECUTED;        

        long startTestTimestamp = System.currentTimeMillis();
        
        // First plain pass, with cached=false. This is the only pass in which CDNFetch stores
        // fetchFBIconTime.
        for (int i = 0; i < objectUrls.length; ++i) {
        	 if (FetchAkamizedObjectsTest.debug) {
        	 Log.i(FetchAkamizedObjectsTest.TAG, "Trying object: " + objectUrls[i]);
             }
        	 try {        		 
                 String results = CDNFetch(objectUrls[i], objectTag[i], false);
                 if (FetchAkamizedObjectsTest.debug) {
                 Log.i(FetchAkamizedObjectsTest.TAG, "Test Result for "+objectUrls[i] +" : " + results);
                 }
                 // A comma goes only before entries after the first, so the list never starts with
                 // a comma. "error" results are appended too, keeping one entry per attempt in
                 // array order.
                 if (outputAkamizedObjects.length() > 0)
                	 outputAkamizedObjects.append(",");
             outputAkamizedObjects.append(results);             
        	 } catch(Exception e){
             Log.i(FetchAkamizedObjectsTest.TAG, "Error fetching object: " + objectUrls[i] + " " + e.getMessage());
             e.printStackTrace();
        }
        }
       
        // Repeats the same URLs with cached=true. Entries go into the same buffer after the first
        // pass's entries, so position tells the two passes apart along with the cached field.
        for (int i =0; i < objectUrls.length; ++i) {
        	try {
                String results = CDNFetch(objectUrls[i], objectTag[i], true);
                if (FetchAkamizedObjectsTest.debug) {
                Log.i(FetchAkamizedObjectsTest.TAG, "Test Result: " + results);
                }
                if (outputAkamizedObjects.length() > 0)
               	 outputAkamizedObjects.append(",");
                outputAkamizedObjects.append(results);
           } catch(Exception e){
                Log.i(FetchAkamizedObjectsTest.TAG, "Error fetching object: " + objectUrls[i]+ e.getMessage());
                e.printStackTrace();
           }
        }
        
        // HTTPS passes use objectUrlsSecure and objectTagSecure, but their log messages print the
        // plain URL at the same index.
        for (int i = 0; i < objectUrls.length; ++i) {
       	 try {        		 
                String results = CDNFetchHTTPS(objectUrlsSecure[i], objectTagSecure[i], false);
                if (FetchAkamizedObjectsTest.debug) {
                Log.i(FetchAkamizedObjectsTest.TAG, "Test Result for "+objectUrls[i] +" : " + results);
                }
                if (outputAkamizedObjectsSecure.length() > 0)
               	 outputAkamizedObjectsSecure.append(",");
            outputAkamizedObjectsSecure.append(results);             
       	 } catch(Exception e){
            Log.i(FetchAkamizedObjectsTest.TAG, "Error fetching object: " + objectUrls[i] + " " + e.getMessage());
            e.printStackTrace();
       }
       }
      
       for (int i =0; i < objectUrls.length; ++i) {
       	try {
               String results = CDNFetchHTTPS(objectUrlsSecure[i], objectTagSecure[i], true);
               if (FetchAkamizedObjectsTest.debug) {
               Log.i(FetchAkamizedObjectsTest.TAG, "Test Result: " + results);
               }
               if (outputAkamizedObjectsSecure.length() > 0)
              	 outputAkamizedObjectsSecure.append(",");
               outputAkamizedObjectsSecure.append(results);
          } catch(Exception e){
               Log.i(FetchAkamizedObjectsTest.TAG, "Error fetching object: " + objectUrls[i]+ e.getMessage());
               e.printStackTrace();
          }
       }
        
        if (FetchAkamizedObjectsTest.debug) {
        	Log.i(FetchAkamizedObjectsTest.TAG, "Total test exec time: " + (System.currentTimeMillis()-startTestTimestamp));
        }
        
    return TEST_SUCCESS;
            
    }

	 /**
	  * Works like CDNFetch but over HTTPS, and stores no addresses and no fbstatic-a time. The
	  * timer starts just before the URL is parsed and the connection opened, so it includes the
	  * TLS handshake and the whole body read, and it stops before disconnect.
	  */
	 public String CDNFetchHTTPS(String urlObject, String objectTag, boolean cached) {
	        if (FetchAkamizedObjectsTest.debug) {
	        Log.i(FetchAkamizedObjectsTest.TAG, "CheckCDNFetch : " + urlObject + " " + objectTag
	        + " " + cached);
	        }

            // Scratch buffer for each read call. The body itself is collected in buf, which can
            // grow past 1,200,000 bytes if Content-Length requires it.
            byte[] dest = new byte[1200000];
            long fetchTime, responseSize;
            String remoteIP;
            // Connection type is sampled before and after the fetch. A switch, for example from
            // WIFI to a cellular type, shows as two different values in the result.
            String firstTypeConnectivity = getConnType();

            try {

                // This is a JVM-wide system property, so it also affects other HttpURLConnection
                // users in the process. It is set before the connection is opened.
                System.setProperty("http.keepAlive", "false");

                fetchTime = System.currentTimeMillis();
                URL url = new URL(urlObject);
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();                                
                conn.setConnectTimeout(CONN_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                // Asking for identity encoding keeps Content-Length equal to the number of bytes
                // read from the stream, which the loop below compares against.
                conn.setRequestProperty("Accept-Encoding","identity");
                conn.setRequestProperty("connection", "close");
                
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);

                // This sends the request. For a 4xx or 5xx status, getInputStream on the next
                // lines throws an IOException, which the catch turns into "error".
                int responseCode = conn.getResponseCode();
                if (FetchAkamizedObjectsTest.debug) {
                    Log.i(FetchAkamizedObjectsTest.TAG, "Response code: " + responseCode);
                }
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();

                // A length of -1, for example on a chunked response, makes the fetch count as
                // "error" instead of being timed.
                int len = conn.getContentLength();
                if (len >= 0) {

                	responseSize = 0;

                    // Reads until buf holds len bytes. For len 102400 and reads of 16384 bytes,
                    // this takes six full reads (98304) plus one of 4096. A read of -1 before then
                    // aborts with "error". With len 0 the loop is skipped and responseSize stays
                    // 0.
                    while (buf.size() < len) {
                        int res = is.read(dest);
                        responseSize += res;
                        if (res >= 0) {
                            buf.write(dest, 0, res);
                        } else {
                            if (FetchAkamizedObjectsTest.debug) {
                                Log.i(FetchAkamizedObjectsTest.TAG, "Error while reading document. Empty response (?)");
                            }
                            return "error";
                        }
                    }
                } else {
                    if (FetchAkamizedObjectsTest.debug) {
                        Log.i(FetchAkamizedObjectsTest.TAG, "No content length received.");
                    }
                    return "error";
                }

                fetchTime = System.currentTimeMillis() - fetchTime;

                conn.disconnect();
         
                	
                 // The address comes from a separate name lookup after the fetch, not from the
                 // socket, so it is whatever the resolver returns at that moment.
                 InetAddress address = InetAddress.getByName(url.getHost());
                 
                 remoteIP = address.getHostAddress();

                 
            } catch (MalformedURLException e) {
                if (FetchAkamizedObjectsTest.debug) {
                    Log.i(FetchAkamizedObjectsTest.TAG, "Error! MalformedURLException " + e.getMessage());
                }
                e.printStackTrace();
                return "error";
            } catch (Exception e) {
                if (FetchAkamizedObjectsTest.debug) {
                    Log.i(FetchAkamizedObjectsTest.TAG, "Error checking version " + e.getMessage());
                }
                e.printStackTrace();
                return "error";
            }
           String lastTypeConnectivity = getConnType();
            // The entry format is tag/cached/bytes/ms/firstConn/lastConn/ip, for example
            // "100KObjSecure/true/102400/540/WIFI/WIFI/" followed by the address.
            return  objectTag + "/" + cached + "/" + responseSize + "/" + fetchTime + "/" + firstTypeConnectivity +"/"+lastTypeConnectivity+ "/" + remoteIP;

	        
	 }

    /**
     * Plain HTTP fetch that returns the same slash-separated entry as CDNFetchHTTPS, or "error".
     * Unlike the HTTPS version, the timer here starts before the try and stops after disconnect.
     */
    public String CDNFetch(String url, String objectTag, boolean cached) {
        // This log is not gated by the debug flag, so it is written on every call.
        Log.i(FetchAkamizedObjectsTest.TAG, "CheckCDNFetch : " + url + " " + objectTag
        		+ " " + cached);
        byte[] dest = new byte[1200000];
        long fetchTime;
        int responseSize;
        String remoteIP;
        String lastTypeConnectivity;
        String firstTypeConnectivity = getConnType();
        fetchTime = System.currentTimeMillis();
        try {

            // Disable persistent connections
            System.setProperty("http.keepAlive", "false");

            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setConnectTimeout(CONN_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Accept-Encoding","identity");
            conn.setRequestProperty("connection", "close");
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);

            int responseCode = conn.getResponseCode();
            if (FetchAkamizedObjectsTest.debug) {
                Log.i(FetchAkamizedObjectsTest.TAG, "Response code: " + responseCode);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();

            int len = conn.getContentLength();
            if (len >= 0) {

            	responseSize = 0;

                while (buf.size() < len) {
                    int res = is.read(dest);
                    responseSize += res;
                    if (res >= 0) {
                        buf.write(dest, 0, res);
                    } else {
                        if (FetchAkamizedObjectsTest.debug) {
                            Log.i(FetchAkamizedObjectsTest.TAG, "Error while reading document. Empty response (?)");
                        }
                        return "error";
                    }
                }
            } else {
                if (FetchAkamizedObjectsTest.debug) {
                    Log.i(FetchAkamizedObjectsTest.TAG, "No content length received.");
                }
                return "error";
            }
                        
            conn.disconnect();
            
            fetchTime = System.currentTimeMillis() - fetchTime;
            
            // Only the first-pass fetch (cached=false) of the fbstatic-a URL sets fetchFBIconTime.
            // A cached=true fetch never overwrites it.
            if (url.contains("fbstatic-a") && !cached) {
            	fetchFBIconTime = fetchTime;
            }
            lastTypeConnectivity = getConnType();
            if (FetchAkamizedObjectsTest.debug) {
            Log.i(FetchAkamizedObjectsTest.TAG, "Bytes: " + responseSize + " . Time: " + fetchTime);
            }
       
            // The address is taken from a separate lookup of the host after the fetch, as in
            // CDNFetchHTTPS.
            InetAddress address = InetAddress.getByName(new URL(url).getHost());
            remoteIP = address.getHostAddress();

            // set first response IP for Akamai
            if (url.contains("fbstatic-a") && domainIPAkamai == null) {
            	
            	// The textual form decides the family. Anything that is not a dotted IPv4 string
            	// goes to the V6 slot, so only one of the two TestState fields is set per run.
            	if (InetAddressUtils.isIPv4Address(address.getHostAddress())) {
            		TestState.akamaiDefDNSV4 = address;
            	}
            	else {
            		TestState.akamaiDefDNSV6 = address;
            	}
            	
            	domainIPAkamai = address;
            }

            // The google.com host is handled the same way: the first completed fetch fills
            // domainIPGoogle and one of the googleDefDNS fields.
            if (url.contains("google.com") && domainIPGoogle == null) {
            	
            	if (InetAddressUtils.isIPv4Address(address.getHostAddress())) {
            		TestState.googleDefDNSV4 = address;
            	}
            	else {
            		TestState.googleDefDNSV6 = address;
            	}
            	
            	domainIPGoogle = address;            	
            }
            
        } catch (MalformedURLException e) {
            if (FetchAkamizedObjectsTest.debug) {
                Log.i(FetchAkamizedObjectsTest.TAG, "Error! MalformedURLException " + e.getMessage());
            }
            e.printStackTrace();
            return "error";
        } catch (Exception e) {
            if (FetchAkamizedObjectsTest.debug) {
                Log.i(FetchAkamizedObjectsTest.TAG, "Error checking version " + e.getMessage());
            }
            e.printStackTrace();
            return "error";
        }
        
        return  objectTag + "/" + cached + "/" + responseSize + "/" + fetchTime + "/" + firstTypeConnectivity +"/"+lastTypeConnectivity+ "/" + remoteIP;
    }
    
    /**
     * Resolves domain through the system resolver and returns its textual address, or "error" when
     * the name does not resolve. Exceptions other than UnknownHostException propagate to the
     * caller.
     */
    public String getIP(String domain){
    		
		String defaultLocalResolverIP = "error";
    	try{ 
    		
        	InetAddress addr = InetAddress.getByName(domain);
    
    	defaultLocalResolverIP =addr.getHostAddress();
        if(debug){   
    	Log.i(FetchAkamizedObjectsTest.TAG, "dig +short whoami.akamai.net ->"+ defaultLocalResolverIP);
        }
    }

        catch (UnknownHostException e) {
    		Log.i(FetchAkamizedObjectsTest.TAG, "Error: "+ e.getMessage());    		
    }
        return ""+defaultLocalResolverIP;
    }

    /**
     * Returns the cellular network type name when on cellular, otherwise "WIFI" or "OTHER". The
     * fetch methods embed this string twice in each result entry, once before and once after the
     * fetch.
     */
    public String getConnType() {
        return CellularUtils.isCellular() ? CellularUtils.getNetworkType() :
                                            CellularUtils.isWiFi() ? "WIFI" : "OTHER";
    }
    
}
