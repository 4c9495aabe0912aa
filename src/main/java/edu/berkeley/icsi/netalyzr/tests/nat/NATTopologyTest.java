/*
 * Runs a staggered NAT topology experiment against a dedicated test server and uploads every
 * intermediate artifact under the agent's ID. It first waits for the shared traceroute output,
 * uploads it, and then runs and uploads a UDP traceroute toward the NAT test server. Next it
 * fetches a JSON configuration of test candidates, starts one NATTestProcess thread per candidate,
 * spaced by the server's offset, and joins them in list order. Finally it folds the results back
 * into that same JSON document, uploads it, and issues a save request. Any failure after the first
 * check returns TEST_ERROR.
 */
package edu.berkeley.icsi.netalyzr.tests.nat;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;
import edu.berkeley.icsi.netalyzr.tests.connectivity.ConnectivityUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NATTopologyTest extends Test {

	public static final String TAG = "NATTO";

	private static final boolean debug = false;

    /**
     * The time in seconds to wait for the traceroute test to finish.
     */
    public static final int MAX_WAITING_TIME = 5;

    private static final String local_ip = "0.0.0.0";
    private static final int local_port = 0;
    private static final double nattest_client_version_number = 1.2;
    private static final String nattest_server_name = "nattest.netprobe.example";
    private static final int nattest_server_http_port = 20002;
    private static final int nattest_server_port = 20003;

    private boolean NATFound = false;
    
	public NATTopologyTest(String visibleId) {
		super(visibleId);
	}

	@Override
	public void init() {
         idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {

        // if we are cellular, and we have either GPRS/EDGE or CDMA there is no need to run the NAT test.
        if (CellularUtils.isCellular() &&
                (CellularUtils.getNetworkType() == "GPRS" || CellularUtils.getNetworkType() == "EDGE"
                        || CellularUtils.getNetworkType() == "CDMA"))
            return TEST_NOT_EXECUTED;


        long startTraceroute = System.currentTimeMillis();
        long start_time = System.currentTimeMillis();
        int waiting_time = 0;

        // We need to wait for the traceroute test to be finished.
        while (TestState.traceroute_output == "") {
            try {
                // The loop polls every 500 ms, so MAX_WAITING_TIME * 2 = 10 counted polls gives
                // about 5 seconds. A sleep that throws is only logged and is not counted.
                if (waiting_time >= MAX_WAITING_TIME * 2) {
                    Log.i(TAG, "TRACEROUTE TEST HASN'T FINISHED IN TIME. NAT TEST WILL NOT BE EXEC");
                    return TEST_ERROR;
                }
                Thread.sleep(500);
                waiting_time++;
            } catch (Exception e) {
                Log.i(TAG, "Error sleeping thread. " + e.getMessage());
            }
        }

        // The client-side traceroute is uploaded under key traceroute_client2server before the
        // server-direction one is produced.
        HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID +
                "/key=traceroute_client2server", TestState.traceroute_output + "\n");

        // traceroute to server
        startTraceroute = System.currentTimeMillis();
        // FRAGMENT_ECHO_PORT must be a numeric shell parameter, because parseInt is not guarded
        // here.
        int udp_traceroute_port =Integer.parseInt(TestState.shell.getParameter("FRAGMENT_ECHO_PORT"));
        String server_traceroute_output = executeRemoteTraceroute(nattest_server_name,udp_traceroute_port);

        HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID +
                "/key=traceroute_server2client", server_traceroute_output + "\n");

        String for_url_access_technology= CellularUtils.getAccessTechnology();
		// Slashes are replaced so the technology stays a single URL path segment, e.g. "HSPA/UMTS"
		// becomes "HSPA_UMTS" before URL encoding.
		for_url_access_technology = for_url_access_technology.replace("/", "_");
		try {
			for_url_access_technology = Utils.safeUrlEncode(for_url_access_technology, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return TEST_ERROR;
		}
        String node = HTTPUtils.getHTTPServerName();
        // Keeps only the first DNS label, e.g. "n3.example.org" becomes "n3". This assumes the
        // server name contains a dot.
        node = node.substring(0, node.indexOf("."));
        String http_response = HTTPUtils.performHttpGet("http://" + nattest_server_name + ":" +
                nattest_server_http_port +  "/nattest-config/id=" + TestState.agentID + "/accesstech=" +
                for_url_access_technology + "/node=" + node);

        // The raw configuration is uploaded before parsing, so it is recorded even if the JSON
        // turns out to be malformed.
        HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID +
                "/key=nattest_config", http_response + "\n");

        // create an array to store all NATTest candidates from the server
        TestCandidate[] candidateList = new TestCandidate[0];
        JSONObject json_root;
        int test_offset_ms;
        int candidateIndex;

        // parse the JSON received from the server
        try {
            json_root = new JSONObject(http_response);
            // test_offset arrives in seconds and is turned into whole milliseconds, e.g. 0.25
            // becomes 250.
            test_offset_ms = (int)(json_root.getDouble("test_offset")*1000.0);
            JSONArray candidate_array = json_root.getJSONArray("test_candidates");
            // The four TTL bounds are only logged, but getInt throws if any of them is missing, so
            // they are required keys.
            Debug.debug("NAT test configuration: " + "client_ttl=[" + json_root.getInt("min_client_ttl") + "," +
                    json_root.getInt("max_client_ttl") + "], server_ttl=[" + json_root.getInt("min_server_ttl") +
                    "," +  json_root.getInt("max_server_ttl") + "]" );
            for (candidateIndex=0; candidateIndex < candidate_array.length(); candidateIndex++) {
                JSONObject json_cand = candidate_array.getJSONObject(candidateIndex);
                TestCandidate cand = new TestCandidate();
                cand.delay = json_cand.getInt("delay");
                cand.client_ttl = json_cand.getInt("client_ttl");
                cand.server_ttl = json_cand.getInt("server_ttl");
                cand.process = null;
                cand.thread = null;
                // ArrayUtils.add returns a new array one element longer, so candidateList grows
                // one candidate per JSON entry in server order.
                candidateList = ArrayUtils.add(candidateList, cand);
            }
        }
        catch (JSONException e) {
            return TEST_ERROR;
        }
        Debug.debug("We have gathered "+candidateList.length+" NAT test candidates.");

        String nattest_server_ip ;
        try {
        	// The server name is resolved once, so every candidate process targets the same IP
        	// address.
        	nattest_server_ip = InetAddress.getByName(nattest_server_name).getHostAddress();
        } catch (UnknownHostException e) {
        	return TEST_ERROR;
        }

        // now we will run all the candidate tests
        // remove the candidates from the local copy of the JSON document
        json_root.remove("test_candidates");
        try {
            // The server's configuration object is reused as the result document: its remaining
            // fields are echoed back alongside client_version and test_results.
            json_root.put("client_version",nattest_client_version_number);
            // add a new results list
            json_root.put("test_results", new JSONArray());

            // Candidates run concurrently. Each thread starts test_offset_ms after the previous
            // one, so with 4 candidates and a 250 ms offset the starts span about 750 ms.
            for (candidateIndex=0; candidateIndex < candidateList.length; candidateIndex++) {
                // start a new test
                candidateList[candidateIndex].process = new NATTestProcess(
                        candidateList[candidateIndex].delay,
                        candidateList[candidateIndex].client_ttl,
                        candidateList[candidateIndex].server_ttl,
                        local_ip,
                        local_port,
                        nattest_server_ip,
                        nattest_server_port);

                candidateList[candidateIndex].thread =
                        new Thread(candidateList[candidateIndex].process);
                candidateList[candidateIndex].thread.start();

                // start_time is recorded in epoch seconds just after the thread is started.
                candidateList[candidateIndex].start_time = System.currentTimeMillis() / 1000;

                // wait for test_offset ms before starting the next test
                Thread.sleep(test_offset_ms);
            }

            //  wait for the completion of all the candidate tests
            for (candidateIndex=0; candidateIndex < candidateList.length; candidateIndex++) {
                // Joining in list order keeps test_results in the same order as the server's
                // candidates. process.result is read only after the thread has finished.
                candidateList[candidateIndex].thread.join();
                JSONObject test_result = new JSONObject();
                test_result.put("delay", candidateList[candidateIndex].delay);
                test_result.put("client_ttl", candidateList[candidateIndex].client_ttl);
                test_result.put("server_ttl", candidateList[candidateIndex].server_ttl);
                test_result.put("start_time", candidateList[candidateIndex].start_time);

                if (candidateList[candidateIndex].process.result.charAt(0) == '-') {
                    test_result.put("result", candidateList[candidateIndex].process.result);
                } else {
                    // split the result string in its components
                    int delimiter1 = candidateList[candidateIndex].process.result.indexOf(",");
                    int delimiter2 =
                            candidateList[candidateIndex].process.result.indexOf(",", delimiter1 + 1);
                    test_result.put("result", candidateList[candidateIndex].process.result.
                            substring(0, delimiter1));
                    test_result.put("private_ep",
                            candidateList[candidateIndex].process.result.
                                    substring(delimiter1 + 1, delimiter2));
                    test_result.put("public_ep",
                            candidateList[candidateIndex].process.result.
                                    substring(delimiter2 + 1));
                }

                // add the result to the test_results array
                json_root.getJSONArray("test_results").put(test_result);
            }
        } catch (Exception e) {
            return TEST_ERROR;
        }

        HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID +
                "/key=nattest_result", json_root.toString() + "\n");

    	// The save request is sent only after all four uploads for this agent have been issued.
    	HTTPUtils.getHttpData("http://" + HTTPUtils.getHTTPServerName() + "/save/id=" + TestState.agentID);
        return TEST_SUCCESS;

	}

	/**
	 * Perform a live traceroute to a host using a specific UDP port
	 * @param dstIP destination host
	 * @param dstPort destination host port
	 * @return  the UDP traceroute output
	 */
	public String executeRemoteTraceroute (String dstIP, int dstPort) {
		
	  // The loop sends probes with TTL 1 to 25 and collects one hop address per line. It stops
	  // early when a hop equals the local client address, appending the global address tagged
	  // "/CLIENT", or when the probe returns "X", appending "ERROR".
	  String result = "";
	  int maxTTL = 25;
	  String hostAddr = "";

	  for (int ttl = 1; ttl <= maxTTL; ttl++) {
 	    hostAddr = ConnectivityUtils.getTraceroute(ttl, 128, dstPort, dstIP);
 	    
 	    if (hostAddr.equals(TestState.localClientAddr)) {
 	     result += (TestState.globalClientAddr+"/CLIENT");
 	     break;
 	    } else if (hostAddr.equals("X")) {
 	    	result += ("ERROR");
 	    	break;
 	    } else
 	      result += (hostAddr+"\n");
 	  }
 	  
	  return result;
	}

    /**
     * Return a copy of the results obtained in this object
     * @return a copy of the results obtained in this object
     */
    @Override
    public String getPostResults() {

        StringBuffer res = new StringBuffer();

        // Yields a single line, "\nan_NatFound=" followed by the flag's value.
        res.append(
                "\nan_NatFound=" + NATFound);

        return res.toString();

    }


    /**
     * Small class for easier handling of the different NATTest candidates.
     */

    class TestCandidate {
        /**
         * delay and the two TTLs are copied from one server JSON entry and passed straight to
         * NATTestProcess.
         */
        public int delay;
        public int client_ttl;
        public int server_ttl;
        /**
         * process and thread stay null until the candidate is launched in runImpl.
         */
        public NATTestProcess process;
        public Thread thread;
        public long start_time;
    };

    
}
