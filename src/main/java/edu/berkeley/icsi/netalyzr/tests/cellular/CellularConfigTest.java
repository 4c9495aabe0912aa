package edu.berkeley.icsi.netalyzr.tests.cellular;

import android.os.Build;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.android.AndroidUtils;

/**
 * Collects handset, OS and cellular network details once and reports them as newline-separated
 * key=value lines through getPostResults.
 */
public class CellularConfigTest extends Test {

	private static final String TAG = "NETALYZR";
	// Mobile network operator in use
	String mobileOperator = "na";
	String operatorName = "na";
	String extraCarrierInfo = "na";
	// Country code
	String country = "na";
	// Neighbour CIDs
	String neighbourBS = "na";
	// Location information
	String location = "na";
	// Mobile network type
	String networkType = "na";
	// APN settings parameters
	String apn = "";
	// Access technology (WiFi/cell)
	String accessTech = "na";
	// Handset model and OS version
	String handsetModel = "na";
	String imei = "na";
	String osVersion = "na";
	String appVersion = "na";
	Boolean isRooted = false;
	Boolean isRoaming = false;
	String radioFirmwareVersion = "na";
	String hardwareInfo = "na";
	// hold all the configuration information, various items are separated by newlines
	String configurationInfo = "";

	public CellularConfigTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		// The test name doubles as the localization key for the idle message.
		idleMsg = Localization.getLocalString(testName);
	}

	@Override
	public int runImpl() {
		// Retrieving handset model and OS version
		try {
			// Each probe is wrapped on its own so a failure in one leaves that field at its "na"
			// default and does not stop the rest.
			isRooted = AndroidUtils.isRooted();
		} catch (Exception e) {
			isRooted = false;
		}
		try {
			handsetModel = AndroidUtils.getDeviceName();
		} catch (Exception e) {
		}
		try {
			osVersion = AndroidUtils.getSoftwareVersion();
		} catch (Exception e) {
		}
		try {
			appVersion = AndroidUtils.getAppVersion();
		} catch (Exception e) {
		}
		try {
			hardwareInfo = AndroidUtils.getHardwareInfo();
		} catch (Exception e) {
		}
		// radio version is only queried on API 11+
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			try {
				radioFirmwareVersion = AndroidUtils.getRadioVersion();
			} catch (Exception e) {
			}
		}
		try {
			// The IMEI is only read when TestState.reportIMEI is set; otherwise "na" is reported.
			if (TestState.reportIMEI)
				imei = AndroidUtils.getImei();
			else
				imei = "na";
		} catch (Exception e) {
			imei = "na";
		}

		try {
			// Devices on API 16 and up take the projection-based query; older ones read every
			// column of the preferred APN.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				apn = CellularUtils.getAPNSettingsKitKat();
			} else {
				apn = CellularUtils.getAPNSettingsHoneycomb();
			}
		} catch (Exception e) {
		}

		try {
			accessTech = CellularUtils.getAccessTechnology();
		} catch (Exception e) {
		}
		//retrieving type of mobile network currently used
		try {
			networkType = CellularUtils.getNetworkType();
		} catch (Exception e) {
		}
		// Retrieve operator name
		try {
			operatorName = CellularUtils.getNetworkOperatorName();
		} catch (Exception e) {
		}
		// no point to query cellular database (roaming, neighbour BS,
		// location) if we are on WiFi
		if (!accessTech.equalsIgnoreCase("wifi")) {
			// Skipped on WiFi, so roaming, carrier, country, location and neighbour fields keep
			// their defaults there.
			try {
				isRoaming = CellularUtils.isRoaming();
			} catch (Exception e) {
			}

			try {
				extraCarrierInfo = CellularUtils.getExtraInfo();
				// A null extra info is reported as an empty value instead of the text "null".
				if (extraCarrierInfo == null)
					extraCarrierInfo = "";
			} catch (Exception e) {
			}
			// Retrieving mobile operator
			try {
				mobileOperator = CellularUtils.getNetworkOperator();
			} catch (Exception e) {
			}
			try {
				country = CellularUtils.getNetworkCountry();
			} catch (Exception e) {
			}

			// getting location
			try {
				location = AndroidUtils.getLocation();
			} catch (Exception e) {
				// Any failure reading location is reported as "userdisabled".
				location = "userdisabled";
			}

			// Neighbour CIDs, can be disabled by the user
			try {
				if (TestState.reportCIDs)
					neighbourBS = CellularUtils.getNeighbouringBaseStations();
				else
					neighbourBS = "userdisabled";
			} catch (Exception e) {
				// A failure here also overwrites location, even if it was read successfully above.
				neighbourBS = "userdisabled";
				location = "userdisabled";
			}
		}
		// The field order and key names form the report consumed from getPostResults; the leading
		// newline means the text always starts with an empty line.
		configurationInfo = "\nANDROIDVERSION=1" + "\nhandsetModel=" + handsetModel
				+ "\nOSVersion=" + osVersion + "\nAPPVersion=" + appVersion
				+ "\nradioFirmwareVersion=" + radioFirmwareVersion
				+ "\nhardwareInfo=" + hardwareInfo
				+ "\nisRooted=" + isRooted
				+ "\naccessTech=" + accessTech
				+ "\ncountry=" + country
				+ "\nimei=" + imei
				+ "\nroaming=" + isRoaming
				+ "\nmobOperator=" + mobileOperator
				+ "\nextraCarrierInfo=" + extraCarrierInfo
				+ "\nmobOperatorName=" + operatorName
				+ "\ninitialCellNetType=" + networkType
				+ "\nlocation=" + location
				+ "\nneighbouringBS=" + neighbourBS;

		/* if we were not able to obtain apn settings */
		if (apn == "")
			configurationInfo += "\n";
		else
			configurationInfo += "\n" + apn;

		Debug.debug("\nhandsetModel=" + handsetModel + "\nisRooted=" + isRooted
				+ "\naccessTech=" + accessTech
				+ "\nroaming=" + isRoaming
				+ "\nextraCarrierInfo=" + extraCarrierInfo
				+ "\nmobOperatorName=" + operatorName
				+ "\ninitialCellNetType=" + networkType);
		Debug.debug(apn);

		// Fixed status code returned whatever the individual probes produced.
		return TEST_SUCCESS;
	}
	
	@Override
	public String getPostResults() {
		// Empty until runImpl has completed.
		return configurationInfo;
	}
}
