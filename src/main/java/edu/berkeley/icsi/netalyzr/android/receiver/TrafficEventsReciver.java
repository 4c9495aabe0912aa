package edu.berkeley.icsi.netalyzr.android.receiver;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import edu.berkeley.icsi.netalyzr.tests.TestState;

/**
 * Listens to the radio's data activity for the cellular tests, which wait until there has been no
 * traffic for 12 s: hasTraffic says whether data is flowing, lastTrafficEvent (ms) when that last
 * changed.
 */
public class TrafficEventsReciver extends PhoneStateListener {

	@Override
	public void onDataActivity(int direction) {
		// NONE and DORMANT count as idle; any other direction counts as traffic.
		TestState.hasTraffic = direction != TelephonyManager.DATA_ACTIVITY_NONE
				&& direction != TelephonyManager.DATA_ACTIVITY_DORMANT;
		// Stamped on every callback, whether or not hasTraffic changed.
		TestState.lastTrafficEvent = System.currentTimeMillis();
	}
}
