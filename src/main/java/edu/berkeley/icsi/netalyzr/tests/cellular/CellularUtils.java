package edu.berkeley.icsi.netalyzr.tests.cellular;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Telephony;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class CellularUtils {

	private static final String TAG = "NETALYZR_CELLUTILS";
	private static final boolean debug = false;
	
	// Used to retrieve apn database parameters
	private static final String apnDbStructure[] = { "an_apn_id", "an_apn_name",
			"an_apn_numeric", "an_apn_mcc", "an_apn_mnc", "an_apn_apn",
			"an_apn_user", "an_apn_server", "an_apn_password", "an_apn_proxy",
			"an_apn_port", "an_apn_mmsproxy", "an_apn_mmsport", "an_apn_mmsc",
			"an_apn_authtype", "an_apn_type", "an_apn_current",
			"an_apn_protocol", "an_apn_roaming_protocol",
			"an_apn_carrier_enabled", "an_apn_bearer", "an_apn_mvno_type",
			"an_apn_mvno_match_data" };

	// Used to retrieve apn database parameters in Android 4.4+
	  private static final String[] APN_PROJECTION = {
		  Telephony.Carriers.APN,                //0
		  Telephony.Carriers.TYPE,               //1
		  Telephony.Carriers.MMSPROXY,           //2
		  Telephony.Carriers.MMSPORT,            //3
		  Telephony.Carriers.MMSC,               //4
	  };
	
	/**
	 * Report keys matching APN_PROJECTION entry by entry.
	 */
	private static final String[] apnDbStructureKitKat = { 
			"an_apn_apn", "an_apn_type",
			"an_apn_mmsproxy", "an_apn_mmsport", "an_apn_mmsc" };

	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getAPNSettingsKitKat() {
		
		// getNetworkOperator returns "[mcc,mnc]" or "-1"; the brackets are stripped before
		// splitting on the comma, e.g. "[310,260]" gives {"310","260"}, and "-1" gives -1 for both.
		String networkOperator = getNetworkOperator();
		
		// get mobile country code and mobile network code
		String[] mcc_mnc = networkOperator.equals("-1") ? new String[] { "-1", "-1" }
				: networkOperator.substring(1, networkOperator.length() - 1).split(",");
		
		String result = "an_apn_mcc=" + mcc_mnc[0] + "\n";
		result +=   "an_apn_mnc=" + mcc_mnc[1] + "\n";
		
		try {
			// Queries the "current" carriers rows with a five-column projection.
			Cursor c = SqliteWrapper.query(
					TestState.context,
					TestState.context.getContentResolver(),   
					Uri.withAppendedPath(
							Telephony.Carriers.CONTENT_URI,
							"current"), 
					APN_PROJECTION, 
					null, 
					null,
					null);
			
			if (c != null) {
				// every column of each row, named by its place in the projection
				while (c.moveToNext()) {
					for (int i = 0; i < APN_PROJECTION.length; i++) {
						String data = c.getString(i);
						// if parameter was not set, do not retrieve it
						if (!"".equals(data)) {
							result += apnDbStructureKitKat[i] + "="
									+ data + "\n";
						}
					}
				}
				c.close();
				// The MCC/MNC lines are added first, so result is never empty at this point.
				if (result == "") {
					result = "";
				}
			} else {
				result = "";
			}
		} catch (Exception e) {
			Debug.debug("Error. APN settings couldn't be retrieved - Android permissions do not allow it");
			Log.e(TAG, e.getMessage());
		}
		return result;
	}
	
	/**
	 * Reads every column of every row of the preferred APN and reports the non-empty ones as
	 * an_apn_<field>=value lines; any failure gives an empty string.
	 */
	public static String getAPNSettingsHoneycomb() {
		String result;

		try {
			Uri apnUri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor c = TestState.context.getContentResolver().query(apnUri,
					null, null, null, null);

			// Null values are kept and printed as "null", since only the empty string is skipped.
			result = "";
			if (c != null) {
				// Extract all attributes/values we are interested in
				while (c.moveToNext()) {
					int columns = c.getColumnCount();
					for (int i = 0; i < columns; i++) {
						String data = c.getString(i);
						// if parameter was not set, do not retrieve it
						if (!"".equals(data)) {
							result += apnDbStructure[i] + "=" + data + "\n";
							Debug.debug("APN [" + apnDbStructure[i] + "] : "
									+ data);
						}
					}
				}
				c.close();
			}
		} catch (Exception e) {
			Debug.debug("Error. APN settings couldn't be retrieved - Android permissions do not allow it");
			result = "";
		}
		return result;
	}

	
	/**
	 * @return APN settings used by the device for access to the internet,
	 * 	one an_apn_&lt;field&gt;=value pair per line
	 */
	public static String getAPNSettings() {

		String result = null;

		// Building search query
		try {
			Uri apnUri = Uri.parse("content://telephony/carriers/preferapn");
			Cursor c = TestState.context.getContentResolver().query(apnUri,
					null, null, null, null);

			result = "";
			if (c != null) {
				// Extract all attributes/values we are interested in
				while (c.moveToNext()) {
					int columns = c.getColumnCount();
					for (int i = 0; i < columns; i++) {
						String data = c.getString(i);
						// if parameter was not set, do not retrieve it
						if (!"".equals(data)) {
							result += apnDbStructure[i] + "=" + data + "\n";
							Debug.debug("APN [" + apnDbStructure[i] + "] : "
									+ data);
						}
					}
				}
				c.close();
			}
		} catch (Exception e) {
			Debug.debug("Error. APN settings couldn't be retrieved - Android permissions do not allow it");
			result = "";
		}

		return result;
	}

	/**
	 * Tells whether the connection to the Internet is up
	 * 
	 * @return True if an interface is currently up, False otherwise
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) TestState.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Detects if the connection is being roamed
	 * 
	 * @return True of the device is under roaming conditions, false otherwise
	 * */
	public static boolean isRoaming() {
		ConnectivityManager cm = (ConnectivityManager) TestState.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// With no active network, reports not roaming.
		return ni != null ? ni.isRoaming() : false;
	}

	/**
	 * Gets detailed info of the network, e.g., APN used
	 * 
	 * @return extra info of the active network, or an empty string
	 */
	public static String getExtraInfo() {
		ConnectivityManager cm = (ConnectivityManager) TestState.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// May still return null when the network has no extra info; callers map that to "".
		return ni != null ? ni.getExtraInfo() : "";
	}

	/**
	 * Gets if we are currently using the cellular interface (this includes 3G, LTE, etc).
	 * It is not considered Wireless LAN
	 * 
	 * @return True if we are currently using the cellular interface, False
	 *         otherwise
	 */
	public static boolean isCellular() {
		ConnectivityManager cm = (ConnectivityManager) TestState.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected()
				&& netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Gets if we are currently using WiFi
	 * 
	 * @return True if we are currently using Wireless LAN, False otherwise
	 */
	public static boolean isWiFi() {
		ConnectivityManager cm = (ConnectivityManager) TestState.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected()
				&& netInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Gets UMTS/3G UE access technology: UMTS, EDGE, etc.
	 * 
	 * @return accessTech AccessTechnology used: 2G, 3G, Wi-FI
	 */
	public static String getAccessTechnology() {
		// Returns "WIFI" on WiFi, "MOBILE/<SUBTYPE>" for "celullar" or "mobile2" types,
		// "<TYPE>/<SUBTYPE>" otherwise, all upper-cased, and "na" when not connected, e.g.
		// "MOBILE/LTE". runImpl matches "wifi" against this value ignoring case.
		ConnectivityManager cm = (ConnectivityManager) TestState.context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected() ? netInfo.getTypeName()
				.equalsIgnoreCase("wifi") ? netInfo.getTypeName()
				.toUpperCase() : netInfo.getTypeName().equalsIgnoreCase(
				"celullar") ? "MOBILE/" + netInfo.getSubtypeName().toUpperCase() :
						netInfo.getTypeName().equalsIgnoreCase("mobile2") ? 
								"MOBILE/" + netInfo.getSubtypeName().toUpperCase()	:
						netInfo.getTypeName().toUpperCase() + "/"
						+ netInfo.getSubtypeName().toUpperCase() : "na";
	}

	/**
	 * Gets details about the active Internet connection
	 * 
	 * @return extra info of the connected network, or "na"
	 */
	public static String getConnectivityState() {
		ConnectivityManager cm = (ConnectivityManager) TestState.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected() ? netInfo
				.getExtraInfo() : "na";
	}

	/**
	 * Retrieve the used network type
	 * 
	 * @return The network used 
	 */
	public static String getNetworkType() {
		TelephonyManager tel = (TelephonyManager) TestState.context.
				getSystemService(Context.TELEPHONY_SERVICE);
		String networkType;
		// Codes not listed, including ones added after these constants, fall through to "UNKNOWN".
		switch (tel.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_GPRS : networkType = "GPRS";		break;
			case TelephonyManager.NETWORK_TYPE_EDGE : networkType = "EDGE"; 	break;
			case TelephonyManager.NETWORK_TYPE_UMTS : networkType = "UMTS"; 	break;
			case TelephonyManager.NETWORK_TYPE_HSDPA: networkType = "HSDPA"; 	break;
			case TelephonyManager.NETWORK_TYPE_HSUPA: networkType = "HSUPA"; 	break;
			case TelephonyManager.NETWORK_TYPE_HSPA	: networkType = "HSPA"; 	break;
			case TelephonyManager.NETWORK_TYPE_CDMA	: networkType = "CDMA"; 	break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0: networkType = "EVDO_0"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A: networkType = "EVDO_A"; break;
			case TelephonyManager.NETWORK_TYPE_1xRTT : networkType = "1xRTT"; break;
			case TelephonyManager.NETWORK_TYPE_IDEN	: networkType = "IDEN"; 	break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B	: networkType = "EVDO_B";	break;
			case TelephonyManager.NETWORK_TYPE_LTE		: networkType = "LTE";		break;
			case TelephonyManager.NETWORK_TYPE_EHRPD	: networkType = "eHRPD";break;
			case TelephonyManager.NETWORK_TYPE_HSPAP	: networkType = "HSPA+";break;
		/*	Unknown */
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default : networkType = "UNKNOWN"; break;
		}
		return networkType;
	}

	/**
	 * Return the ISO country code of the current registered network operator.
	 *  
	 * @return The ISO country code
	 */
	public static String getNetworkCountry() {
		TelephonyManager tel = (TelephonyManager) TestState.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tel.getNetworkCountryIso();
	}

	/**
	 * Returns the name of the network operator
	 * 
	 * @return operators name
	 */
	public static String getNetworkOperatorName() {
		TelephonyManager tel = (TelephonyManager) TestState.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tel.getNetworkOperatorName();
	}

	/**
	 * Returns the MCC and MNC of the network operator
	 * 
	 * @return [mcc,mnc] of the network operator
	 */
	public static String getNetworkOperator() {
		TelephonyManager tel = (TelephonyManager) TestState.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Expected as MCC (first three digits) followed by MNC, e.g. "310260" gives "[310,260]".
		String networkOperator = tel
				.getNetworkOperator();
		String result = "-1";
		// Empty when no network is registered (no SIM, airplane mode); the MNC keeps its leading
		// zeros, e.g. "310004" gives "[310,004]".
		if (networkOperator != null && !networkOperator.isEmpty()) {
			String mcc = networkOperator.substring(0, 3);
			String mnc = networkOperator.substring(3);
			result = "[" + mcc + "," + mnc + "]";
		}
		return result;
	}

	/**
	 * Returns the list of neighbouring base stations for the network type currently used
	 * NOTE: OEMs may choose to not return values
	 * 
	 * @return List of neighbouring base stations for the network type currently used
	 */
	public static String getNeighbouringBaseStations() {
		StringBuilder listOfBS = new StringBuilder();
		TelephonyManager tm = (TelephonyManager) TestState.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Each cell becomes a "COUNTER:n/CID:../LAC:../PSC:../RSSI:..||" entry numbered from 0;
		// with no neighbours, or no list at all, the result is empty.
		List<NeighboringCellInfo> neighbors = tm.getNeighboringCellInfo();
		int baseStationCounter = 0;
		if (neighbors != null) {
			for (NeighboringCellInfo n : neighbors) {
				listOfBS.append("COUNTER:" + baseStationCounter + "/CID:" + n.getCid() + "/LAC:" + n.getLac()
								+ "/PSC:" + n.getPsc() + "/RSSI:" + n.getRssi() + "||");
				baseStationCounter++;
			}
		}
		return listOfBS.toString();
	}

	/**
	 * Checks if IPv6 is supported 
	 * 
	 * @return True if IPv6 is supported, False otherwise
	 */
	public static boolean supportsIPv6() {
		// stores first DNS address
		String dnsStr1 = SystemProperties.get("net.dns1");
		// build inet representation
		try {
			InetAddress dnsRes = InetAddress.getByName(dnsStr1);
			// if first dns address is ipv6, we have to use network over ipv6 (dns over ipv6)
			if (getIPVersion(dnsRes) == 6) 
				return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Gets the version of IP used (IPv4 or IPv6).
	 * 
	 * @param domainIP The IP the IP check
	 * @return The version, 4 for IPv4 and 6 for IPv6
	 */
	public static int getIPVersion(final InetAddress domainIP) {
		// Anything that is not a dotted IPv4 literal counts as 6.
		return InetAddressUtils.isIPv4Address(domainIP.getHostAddress()) ? 4 : 6;
	}

	/**
	 * Reads the number of bytes received and sent on the rmnet0 and ppp0 interfaces.
	 * 
	 * @return Number of bytes, or -1 on error
	 */
	public static long readBytes() {
		long ret = 0;
		String line;
		String[] items = null;
		long rx = 0, tx = 0;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					"/proc/net/dev"));

			while ((line = reader.readLine()) != null) {
				// Lines are trimmed first, as the kernel pads the interface names with spaces.
				items = line.trim().split("\\s+");
				if (items != null && items[0].startsWith("rmnet0")
						| items[0].startsWith("ppp0")) {
					// With the interface name at index 0, index 1 is received bytes and index 9
					// transmitted bytes.
					rx = Long.parseLong(items[1]);
					tx = Long.parseLong(items[9]);
					ret += rx + tx;
				}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			return -1;
		} catch (Exception e) {
			return -1;
		}
		return ret;
	}
}
