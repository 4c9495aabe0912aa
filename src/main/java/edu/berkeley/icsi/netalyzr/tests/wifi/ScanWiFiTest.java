/*
 * Reads the current Wi-Fi connection from the system WifiManager in runImpl, keeps the values in
 * fields, and getPostResults later formats them as key=value lines.
 */
package edu.berkeley.icsi.netalyzr.tests.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.TimerTask;

/**
 * Records details of the current wireless connection (state, SSID, BSSID,
 * signal strength and link speed).
 */
public class ScanWiFiTest extends Test {

	private static final String TAG = "NETALYZR";
	
	TimerTask scanTask = null;
	
	/**
	 * Placeholder defaults, "na" or -1, are what getPostResults reports when runImpl never ran or
	 * failed before a value was read.
	 */
	private String wifiState = "na";
    private String ssid = "na";
    private int rssi = -1;
    private String bssid = "na";
    private int linkSpeed = -1;
	
	public ScanWiFiTest(final String testName) {
		super(testName);
	}
	
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}
	
	/**
	 * Any exception is caught and turned into TEST_ERROR, so failures never escape to the caller.
	 */
	public int runImpl() {
		int result = TEST_SUCCESS;
		
		try {
    			WifiManager wifiManager = (WifiManager) TestState.context.getSystemService(Context.WIFI_SERVICE);
          WifiInfo wi = wifiManager.getConnectionInfo();
          // Fields are assigned one by one, so a failure partway keeps the earlier ones; if wi is
          // null this first call throws and every field keeps its default.
          wifiState = wi.toString();
         	ssid = wi.getSSID();
          rssi = wi.getRssi();
          bssid = wi.getBSSID();
          linkSpeed = wi.getLinkSpeed();
          Debug.debug("WIFI SSID: " + ssid);
          Debug.debug("WIFI LinkSpeed: " + linkSpeed);
		} catch (Exception e) {
			Debug.debug("Error obtaining SSID: " + e.getMessage());
			result = TEST_ERROR;
		}

		return result;
	}
	
	/**
	 * The output starts with a newline and ends each key=value pair with '\n', e.g. "rssi=-1"
	 * after a failed run.
	 */
	public String getPostResults() {
		StringBuilder result = new StringBuilder();
		result.append("\nwifiState="); result.append(wifiState); result.append('\n');
		result.append("ssid="); result.append(ssid); result.append('\n');
		result.append("bssid="); result.append(bssid); result.append('\n');
		result.append("rssi="); result.append(rssi); result.append('\n');
		result.append("linkSpeed="); result.append(linkSpeed); result.append('\n');
		return result.toString();
	}
}
