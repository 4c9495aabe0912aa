/*
 * Using Robolectric's application as TestState.context, checks that AndroidUtils.getLocation gives
 * "na" with no cell location and the location's toString once a CDMA location is set.
 */
package edu.berkeley.icsi.netalyzr.tests.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

	@Test
	public void locationOfAnyPhoneTypeOrNone() {
		Application app = RuntimeEnvironment.getApplication();
		TestState.context = app;
		// No cell location has been set on the telephony manager yet.
		assertEquals("na", AndroidUtils.getLocation());
		CdmaCellLocation cdma = new CdmaCellLocation();
		cdma.setCellLocationData(12, 34, 56);
		// The location is set on Robolectric's shadow of the application's TelephonyManager, which
		// getLocation reads through TestState.context.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cdma);
		assertEquals(cdma.toString(), AndroidUtils.getLocation());
	}
}
