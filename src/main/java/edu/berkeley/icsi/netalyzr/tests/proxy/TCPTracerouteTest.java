package edu.berkeley.icsi.netalyzr.tests.proxy;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * For each hidden proxy port, finds the hop count at which a TCP connection to the nonresponsive
 * host first succeeds, using native code.
 */
public class TCPTracerouteTest extends Test {

  private static final String  TAG = "NETA_TCPTRACEROUTE";
  private static final int  TIMEOUT_SECS = 2;
  private static final int  MAX_NUM_HOPS = 20;
  private static final boolean debug = false;
  private static final long TIMEOUT = 2000L;

  /**
   * These fields are static, so every instance shares the last resolved address and IP version.
   */
  private static String nonResponsiveName = "";
  private static InetAddress hostAddress;
  private static int ipVersion = 4;
  
  StringBuffer proxiedPorts = new StringBuffer();

  static {
    // The native library must load before tcpTraceroute4 or tcpTraceroute6 can be called; if it
    // fails, loading the class throws.
    System.loadLibrary("tcpTraceroute");
  }

	public TCPTracerouteTest(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
        timeout = 30000L;
	}

	@Override
	public int runImpl() {

	  int status = TEST_NOT_EXECUTED;
	  
	  if ( TestState.canDoUnrestrictedLookup ) {
      // If we do not know of any hidden proxy ports, there is no need
      // to run this test.
	  
      if (TestState.hiddenProxy.size() != 0) {
        nonResponsiveName = "nonresponsive." + TestState.custDnsName;
        status = TEST_ERROR;

        try {
          // The IP version of the resolved address decides which native call is used. A failed
          // lookup returns status 2.
          hostAddress = InetAddress.getByName(nonResponsiveName);
          if (InetAddressUtils.isIPv4Address(hostAddress.getHostAddress())) {
            ipVersion = 4;
          } else {
            ipVersion = 6;
          }
        } catch (UnknownHostException ex) {
          return status;
        }

        // Attempt to reach each of the ports in the hidden list
        for (int portIndex = 0; portIndex < TestState.hiddenProxy.size(); portIndex++) {
          try {
            int port = TestState.hiddenProxy.get(portIndex);

            // run the hop count search for this port on a separate thread
            Debug.debug("Attempting to check port " + port);
            try {
              ExecutorService executor = Executors.newCachedThreadPool();
              // Only one task runs per port, so ports are checked one after another because
              // invokeAll blocks until it finishes.
              List<ProxyThread> threads = Arrays.asList(new ProxyThread(hostAddress.getHostAddress(), port));
              List<Future<String>> results = executor.invokeAll(threads);
              for (Future<String> result : results) {
                if(proxiedPorts.length() > 0)
                  proxiedPorts.append(",");
                proxiedPorts.append(result.get());
              }
              executor.shutdown();
            } catch (Exception ex) {
              Log.i(TAG, "Error testing port: " + TestState.hiddenProxy.get(portIndex));
            }
          } catch ( Exception ex) {
            Log.i( TAG, "Couldn't start Executor: " + ex.getMessage());
          }
        }
        status = TEST_SUCCESS;
	    } else {
	      status = TEST_SUCCESS;
	    }
	  }
	  
    return status;
  }
	
  @Override
  public String getPostResults() {
    // Each entry is "port/hops", with -1 meaning not reached, for example "8080/3,3128/-1".
    return "\nProxiedPortHopCounts=" + proxiedPorts +"\n";
  }
	
	public class ProxyThread implements Callable<String> {
	  
	  private int port = 0;
	  private String ipAddress = null;
	  
	  public ProxyThread( String ipAddress, int port) {
	    this.port      = port;
	    this.ipAddress = ipAddress;
	  }
	  
		@Override
		public String call() throws Exception {
      int returnVal = 0;
      
  	  // Try on incrementing hop counts.  Once we get a successful return code from the call
      // we know we have reached the proxy host.
	    for ( int hops = 1; hops <= MAX_NUM_HOPS ; hops++) {
	      if ( ipVersion == 4 ) {
	        returnVal = tcpTraceroute4( this.ipAddress, port, hops, TIMEOUT_SECS);
	      } else {
	        returnVal = tcpTraceroute6( this.ipAddress, port, hops, TIMEOUT_SECS);
	      }

	      if ( returnVal == 0 ) {
	        Log.i( TAG, "Proxy found on hop: " + hops);
	        return "" + port + "/" + hops;
	      } else {
	        // wait before trying the next hop count
	        try {
	          // The pause between attempts is 2 s, separate from the native connect timeout.
	          Thread.sleep( TIMEOUT);
	        } catch ( Exception ex) {
	          Log.i(TAG, "Error : " + ex.getMessage());
	        }
	      }
	    }
	    return "" + port + "/" + -1;
		}
	}
	
	/**
	 * Returns 0 when a connection with the given hop count succeeds.
	 */
  public native int tcpTraceroute4( String hostname, int port, int hops, int timeoutSecs);

  /**
   * Returns 0 when a connection with the given hop count succeeds.
   */
  public native int tcpTraceroute6( String hostname, int port, int hops, int timeoutSecs);

}
