/*
 * Checks that ConnectivityReceiver appends one comma-separated entry per connectivity broadcast to
 * TestState.arrayNetworkEvents: the time in milliseconds, the network type name and its state, or
 * NONE and DISCONNECTED when no network is active.
 */
package edu.berkeley.icsi.netalyzr.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The network is set before the broadcast so the receiver reads the new one, and the looper is
	 * idled so the receiver has run before the next change.
	 */
	private void changeNetwork(NetworkInfo active) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(active);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordsTimeTypeAndStateOfEachChange() {
		// A fresh list, since the receiver appends to this static field and earlier entries would
		// throw off the count.
		TestState.arrayNetworkEvents = new ArrayList<String>();
		// registered as TestManagerService.startTest does
		app.registerReceiver(new ConnectivityReceiver(),
				new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		// Taken before the first change, so the first entry's timestamp must be no earlier than
		// this.
		final long before = System.currentTimeMillis();

		final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// the shadow leaves out the type's name, which a device's NetworkInfo carries
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		changeNetwork(wifi);
		changeNetwork(null);

		assertEquals(2, TestState.arrayNetworkEvents.size());
		// An entry such as 1700000000000,WIFI,CONNECTED splits into time, type name and state.
		final String[] first = TestState.arrayNetworkEvents.get(0).split(",");
		assertTrue(Long.parseLong(first[0]) >= before);
		assertEquals("WIFI,CONNECTED", first[1] + "," + first[2]);
		// With no active network the entry still records a change, ending in NONE,DISCONNECTED.
		assertTrue(TestState.arrayNetworkEvents.get(1).endsWith(",NONE,DISCONNECTED"));
	}
}
