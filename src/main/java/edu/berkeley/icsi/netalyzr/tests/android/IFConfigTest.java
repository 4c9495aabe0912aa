/*
 * Collects interface and kernel network data in one run. The interface dump and four /proc reads
 * go into static fields. Then /proc/net/dev is gzipped and uploaded, and both routing tables are
 * uploaded as text, each under its own key for TestState.agentID. getPostResults reports the
 * backlog value and the interface dump, so it shows whichever run last filled the shared static
 * fields.
 */
package edu.berkeley.icsi.netalyzr.tests.android;

import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.IOException;

public class IFConfigTest extends Test {

    private static final String TAG = "IFCONFIG";
    private static final boolean DEBUG = false;

    private static String ifConfig = "";
    private static String netDevInfo = "";
    private static String queueInfo = "";
    private static String routeInfov4 = "";
    private static String routeInfov6 = "";

    public IFConfigTest(String name) {
        super(name);
        timeout = 500;
    }

    @Override
    public int runImpl() throws IOException {

        ifConfig = AndroidUtils.getInterfaces();

        netDevInfo = AndroidUtils.readFile("/proc/net/dev");

        queueInfo = AndroidUtils.readFile("/proc/sys/net/core/netdev_max_backlog");

        routeInfov4 = AndroidUtils.readFile("/proc/net/route");

        routeInfov6 = AndroidUtils.readFile("/proc/net/ipv6_route");

        //Then upload the collected data
        try {
            // An empty read makes compress return null, and that null is passed on as is.
            byte[] netdev = AndroidUtils.compress(netDevInfo);
            uploadBinary(netdev, "an_netdev");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            uploadTextFile(routeInfov4, "an_routingtablev4");
        } catch (Exception e) {
            e.printStackTrace();
        } 

        try {
            uploadTextFile(routeInfov6, "an_routingtablev6");
        } catch (Exception e) {
            e.printStackTrace();
        } 
      
        // Upload failures are only printed, so the test reports success whatever happened.
        return TEST_SUCCESS;
    }

    public void uploadBinary(byte[] gzipData, String key) {
        try {
            String url = "http://" + HTTPUtils.getHTTPServerName()
                    + "/upload/id=" + TestState.agentID + "/key=" + key;
            HTTPUtils.doHTTPPost(url, gzipData, "application/gzip");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a newline to the text and drops any exception without output.
     */
    public void uploadTextFile(String data, String key) {
        try {
            String url = "http://" + HTTPUtils.getHTTPServerName()
                    + "/upload/id=" + TestState.agentID + "/key=" + key;
            HTTPUtils.doHTTPPost(url, data+"\n");
        } catch (Exception e) {
        }
    }

    @Override
    public String getPostResults() {
        // queueInfo already ends in "\n" from readFile, so a backlog value N gives
        // "\nan_queue_size=N\n\n" before the interface lines.
        String retVal = "\n"+"an_queue_size="+queueInfo+"\n";
        retVal += ifConfig+"\n";
        return retVal;
    }
}
