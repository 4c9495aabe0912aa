/*
 * Records device, radio and network settings from Android system properties. runImpl first copies
 * a fixed list of property keys into static string fields. It then runs getprop, drops lines that
 * match a few identifying substrings and uploads the rest under key "an_systemprop" for
 * TestState.agentID. getPostResults formats a selection of those fields as "an_" key lines.
 * Because the fields are static, it shows the last run's values, or "" before any run or when the
 * SDK check stopped the run.
 */
package edu.berkeley.icsi.netalyzr.tests.android;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class ParseSystemPropertiesTest extends Test {

	private static final String TAG = "NETA_GETPROP";
	public static final boolean debug = false;
	
	/**
	 * Each field holds the raw string read for one property key in runImpl. They start as "" and
	 * keep their values across instances and runs.
	 */
	private static String bluetoothStatus = "";
	private static String dhcpWlanDNS1 = "";
	private static String dhcpWlanDNS2 = "";
	private static String dhcpWlanDomain  = "";
	private static String dhcpWlanGW= "";
	private static String dhcpWlanIPAddress = "";
	private static String dhcpWlanLeasetime = "";
	private static String dhcpWlanMTU= "";
	private static String dhcpWlanServer= "";
	private static String dhcpVendorInfo= "";
	private static String drmServiceEnable= "";
	private static String phoneType = "";
	private static String isDefaultPdpContextActive = ""; 
	private static String gsmOperatorAlphabetic= "";
	private static String gsmOperatorISOCountry= "";
	private static String gsmOperatorNumeric= "";
	private static String gsmOperatorIsRoaming= "";
	private static String gsmSimOperatorAlphabetic = "";
	private static String gsmSimOperatorISOCountry= "";
	private static String gsmSimOperatorNumeric= "";
	private static String gsmSimState= "";
	private static String gsmBasebandVersion = "";
	private static String rilImplementation= "";
	private static String noSimRequired= "";
	private static String rmnetUsbDns1= "";
	private static String rmnetUsbDns2= "";
	private static String rmnetUsbGw= "";
	private static String rmnetDns1= "";
	private static String rmnetDns2= "";
	private static String rmnetGw = "";
	private static String ppp0Dns1= "";
	private static String ppp0Dns2= "";
	private static String ppp0Gw= "";
	private static String tcpBuffersizeDefault= "";
	private static String tcpBuffersizeEdge= "";
	private static String tcpBuffersizeEvdo= "";
	private static String tcpBuffersizeGprs= "";
	private static String tcpBuffersizeHsdpa= "";
	private static String tcpBuffersizeHsupa= "";
	private static String tcpBuffersizeHspa= "";
	private static String tcpBuffersizeHspap= "";
	private static String tcpBuffersizeLte= "";
	private static String tcpBuffersizeUmts= "";
	private static String tcpBuffersizeWifi= "";
	private static String hardware = "";
	private static String dataRoamingEnabled ="";
	private static String roCarrier = ""; //carrier
	private static String timeZone  = ""; //carrier
	private static String wifiChannels = ""; //wifi
	private static String lteOnCDMA = "";
	private static String wifiSuplicantScanInterval  = ""; //wifi
	private static String lteOn = "";
	private static String powerControlLte = ""; //radio

	public ParseSystemPropertiesTest(String name){
		super(name);
	}

	/**
	 * The test name also serves as the localization key for the idle message.
	 */
	public void init(){
		idleMsg = Localization.getLocalString(testName);
		timeout = 10000;
	}

	public int runImpl() {

		//Do this test only if supported by the SDK
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { //earlier than v4.0
			// Below API level 14 nothing is read or uploaded, so the fields keep any earlier
			// values.
			return TEST_ERROR;

		} else {

			String output = "";
			String command = "getprop";

			// The fields are filled before getprop runs, so getPostResults still has them when
			// starting getprop or the upload fails.
			bluetoothStatus 			= SystemProperties.get("bluetooth.status");

			// These DHCP keys all refer to interface wlan0; no other Wi-Fi interface name is read.
			dhcpWlanDNS1			= SystemProperties.get("dhcp.wlan0.dns1");
			dhcpWlanDNS2			= SystemProperties.get("dhcp.wlan0.dns2");
			dhcpWlanDomain  		= SystemProperties.get("dhcp.wlan0.domain");
			dhcpWlanGW 				= SystemProperties.get("dhcp.wlan0.gateway");
			dhcpWlanIPAddress 		= SystemProperties.get("dhcp.wlan0.ipaddress");
			dhcpWlanLeasetime 		= SystemProperties.get("dhcp.wlan0.leasetime");
			dhcpWlanMTU 			= SystemProperties.get("dhcp.wlan0.mtu");
			dhcpWlanServer 			= SystemProperties.get("dhcp.wlan0.server");
			dhcpVendorInfo 			= SystemProperties.get("dhcp.wlan0.vendorInfo");
			drmServiceEnable 		= SystemProperties.get("drm.service.enabled");
			// This phone-type value is later reported under the key an_gsmEnabled.
			phoneType 				= SystemProperties.get("gsm.current.phone-type");
			
			isDefaultPdpContextActive = SystemProperties.get("gsm.defaultpdpcontext.active");
			gsmOperatorAlphabetic = SystemProperties.get("gsm.operator.alpha");

			gsmOperatorISOCountry = SystemProperties.get("gsm.operator.iso-country");
			gsmOperatorNumeric = SystemProperties.get("gsm.operator.numeric");
			gsmOperatorIsRoaming = SystemProperties.get("gsm.operator.isroaming");

			gsmSimOperatorAlphabetic = SystemProperties.get("gsm.sim.operator.alpha");
			gsmSimOperatorISOCountry = SystemProperties.get("gsm.sim.operator.iso-country");
			gsmSimOperatorNumeric = SystemProperties.get("gsm.sim.operator.numeric");
			gsmSimState = SystemProperties.get("gsm.sim.state");

			gsmBasebandVersion = SystemProperties.get("gsm.version.baseband");
			rilImplementation = SystemProperties.get("gsm.version.ril-impl");

			noSimRequired = SystemProperties.get("keyguard.no_require_sim");

			// Three cellular links are read, rmnet_usb0, rmnet and ppp0, each with two DNS servers
			// and a gateway.
			rmnetUsbDns1 = SystemProperties.get("net.rmnet_usb0.dns1");
			rmnetUsbDns2= SystemProperties.get("net.rmnet_usb0.dns2");
			rmnetUsbGw= SystemProperties.get("net.rmnet_usb0.gw");
			rmnetDns1= SystemProperties.get("net.rmnet.dns1");
			rmnetDns2= SystemProperties.get("net.rmnet.dns2");
			rmnetGw = SystemProperties.get("net.rmnet.gw");
			ppp0Dns1= SystemProperties.get("net.ppp0.dns1");
			ppp0Dns2= SystemProperties.get("net.ppp0.dns2");
			ppp0Gw= SystemProperties.get("net.ppp0.gw");

			// The buffer-size strings are stored unparsed, one per radio technology plus default
			// and Wi-Fi. Only default, edge, evdo and gprs appear in getPostResults.
			tcpBuffersizeDefault= SystemProperties.get("net.tcp.buffersize.default");
			tcpBuffersizeEdge= SystemProperties.get("net.tcp.buffersize.edge");
			tcpBuffersizeEvdo = SystemProperties.get("net.tcp.buffersize.evdo");
			tcpBuffersizeGprs	= SystemProperties.get("net.tcp.buffersize.gprs");
			tcpBuffersizeHsdpa	= SystemProperties.get("net.tcp.buffersize.hsdpa");
			tcpBuffersizeHsupa = SystemProperties.get("net.tcp.buffersize.hsupa");
			tcpBuffersizeHspa	= SystemProperties.get("net.tcp.buffersize.hspa");
			tcpBuffersizeHspap= SystemProperties.get("net.tcp.buffersize.hspap");
			tcpBuffersizeLte	= SystemProperties.get("net.tcp.buffersize.lte");
			tcpBuffersizeUmts	= SystemProperties.get("net.tcp.buffersize.umts");
			tcpBuffersizeWifi	= SystemProperties.get("net.tcp.buffersize.wifi");

			hardware = SystemProperties.get("ro.boot.hardware");

			dataRoamingEnabled =SystemProperties.get("ro.com.android.dataroaming");
			roCarrier  = SystemProperties.get("ro.carrier");//carrier

			timeZone = SystemProperties.get("persist.sys.timezone");

			wifiChannels  = SystemProperties.get("ro.wifi.channels");//wifi

			lteOnCDMA= SystemProperties.get("telephony.lteOnCdmaDevice");

			wifiSuplicantScanInterval = SystemProperties.get("wifi.supplicant_scan_interval");//wifi

			lteOn = SystemProperties.get("persist.radio.lteon");

			powerControlLte = SystemProperties.get("ril.modem.lte.powercontrol"); //radio

			// getprop
			
			try {
				// getprop without arguments prints every property, one per line.
				Process process = Runtime.getRuntime().exec(command);

				BufferedReader stdout  = new BufferedReader(new InputStreamReader(process.getInputStream()));
				BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				// Nothing is written to stdin; it is opened only so it can be closed with the
				// other streams.
				DataOutputStream stdin = new DataOutputStream(process.getOutputStream());

				String line;

				// Skip properties that may identify the device
				while ((line = stdout.readLine()) != null) {
					// Matching is by substring anywhere in the line, key or value, so any line
					// containing "serial" is dropped whatever its key.
					if (!line.contains("persist.service.bdroid.") &&
							!line.contains("ril.official_cscver") &&
							!line.contains("ril.product_code") &&
							!line.contains("serial")) {
						output += line  + "\n";
					}
				}

				// Error output is read only after stdout is fully drained, and it is appended
				// unfiltered after the kept property lines.
				while ((line = error.readLine()) != null) {
					output += line  + "\n";
				}

				try {
					// Waited for only once its pipes are drained, so a long listing cannot fill
					// them and block getprop.
					process.waitFor();
				} catch (InterruptedException e) {
					// Restoring the interrupt flag lets callers further up see the interruption;
					// the output collected so far is still uploaded.
					Thread.currentThread().interrupt();
				}

				stdout.close();
				error.close();
				stdin.close();

				//Upload the collected output
				try {
					String url = "http://" + HTTPUtils.getHTTPServerName()
							+ "/upload/id=" + TestState.agentID + "/key=an_systemprop";
					// An upload error is printed and the result stays TEST_SUCCESS.
					HTTPUtils.doHTTPPost(url, output);
				} catch(Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				// Failing to start getprop or to read its output skips the upload, but the test
				// still returns TEST_SUCCESS.
				Log.i(TAG, "Error parsing system properties from OS");
			}
		}

		return TEST_SUCCESS;
	}

	@Override
	public String getPostResults() {
		// Each entry is "\nan_<name>=<value>", and the string ends with a final "\n". Bluetooth
		// status "on" gives "\nan_bluetoothStatus=on" as the first entry, and a field still ""
		// gives a key with nothing after the equals sign.
		String retVal = 

		"\nan_bluetoothStatus="			+bluetoothStatus+

		"\nan_dhcpWlanDNS1="				+dhcpWlanDNS1+
		"\nan_dhcpWlanDNS2="				+dhcpWlanDNS2+
		"\nan_dhcpWlanMTU="				+dhcpWlanMTU+

		"\nan_gsmEnabled="				+phoneType+
		"\nan_isDefaultPdpContextActive=" +isDefaultPdpContextActive+
		"\nan_gsmOperatorAlphabetic="		+gsmOperatorAlphabetic+
		"\nan_gsmOperatorNumeric="		+gsmOperatorNumeric+
		"\nan_gsmOperatorISOCountry="		+gsmOperatorISOCountry+
		"\nan_gsmOperatorIsRoaming="		+gsmOperatorIsRoaming+

		"\nan_gsmSimOperatorAlphabetic="	+gsmSimOperatorAlphabetic+
		"\nan_gsmSimOperatorNumeric="		+gsmSimOperatorNumeric+
		"\nan_gsmSimOperatorISOCountry="	+gsmSimOperatorISOCountry+
		"\nan_gsmSimState="				+gsmSimState+
		"\nan_gsmBasebandVersion="			+gsmBasebandVersion+
		"\nan_rilImplementation="			+rilImplementation+

		"\nan_rmnetUsbDns1="				+rmnetUsbDns1+
		"\nan_rmnetUsbDns2="				+rmnetUsbDns2+
		"\nan_rmnetUsbGw="				+rmnetUsbGw+
		"\nan_rmnetDns1="				+rmnetDns1+
		"\nan_rmnetDns2="				+rmnetDns2+
		"\nan_rmnetGw="					+rmnetGw+
		"\nan_ppp0Dns1="					+ppp0Dns1+
		"\nan_ppp0Dns2="					+ppp0Dns2+
		"\nan_ppp0Gw="					+ppp0Gw+

		"\nan_tcpBuffersizeDefault="		+tcpBuffersizeDefault+
		"\nan_tcpBuffersizeEdge="			+tcpBuffersizeEdge+
		"\nan_tcpBuffersizeEvdo="			+tcpBuffersizeEvdo+
		"\nan_tcpBuffersizeGprs="			+tcpBuffersizeGprs+

		"\nan_lteOn="						+lteOn+
		"\nan_powerControlLte="			+powerControlLte+
		"\n";
		return retVal;
	}
}
