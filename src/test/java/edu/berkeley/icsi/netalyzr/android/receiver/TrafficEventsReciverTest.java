/*
 * Checks that TrafficEventsReciver's onDataActivity sets the static TestState.hasTraffic true for
 * the IN, OUT and INOUT data activity values and false for NONE and DORMANT, and stamps
 * TestState.lastTrafficEvent with the current time on every call.
 */
package edu.berkeley.icsi.netalyzr.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficEventsReciverTest {

	/** Each change of data activity stamps lastTrafficEvent; only IN/OUT/INOUT count as traffic. */
	@Test
	public void dataActivitySetsTrafficFlagAndTime() {
		final TrafficEventsReciver listener = new TrafficEventsReciver();
		final int[] activity = { TelephonyManager.DATA_ACTIVITY_IN, TelephonyManager.DATA_ACTIVITY_OUT,
				TelephonyManager.DATA_ACTIVITY_INOUT, TelephonyManager.DATA_ACTIVITY_NONE,
				TelephonyManager.DATA_ACTIVITY_DORMANT };
		final boolean[] traffic = { true, true, true, false, false };
		for (int i = 0; i < activity.length; i++) {
			// Preset to the opposite of the expected flag so each call must actively write it, and
			// the stamp to 0 so a stale time cannot pass.
			TestState.hasTraffic = !traffic[i];
			TestState.lastTrafficEvent = 0;
			final long before = System.currentTimeMillis();
			listener.onDataActivity(activity[i]);
			assertEquals("activity " + activity[i], traffic[i], TestState.hasTraffic);
			// The stamp must lie between the times taken just before and just after the call.
			assertTrue(TestState.lastTrafficEvent >= before
					&& TestState.lastTrafficEvent <= System.currentTimeMillis());
		}
	}
}
