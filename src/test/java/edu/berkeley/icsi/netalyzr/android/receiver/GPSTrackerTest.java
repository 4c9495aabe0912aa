/*
 * Checks how GPSTracker, used as a LocationListener, fills the static TestState location fields
 * from one network fix: latitude, longitude and provider directly, then city, state, zip code and
 * country from a geocoder lookup that finishes off the main thread. Each test primes the tracker's
 * geocoder shadow with one address, delivers the fix through deliverFix and waits for the country
 * to appear. The cases cover a full address, an address with only a country code, and a device
 * without a geocoder.
 */
package edu.berkeley.icsi.netalyzr.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private GPSTracker tracker;

	@Before
	public void setUp() {
		// All location fields are blanked because TestState is static and the assertions compare
		// against empty strings.
		TestState.latitude = TestState.longitude = TestState.locationProvider = "";
		TestState.city = TestState.state = TestState.zipCode = TestState.country = "";
		tracker = new GPSTracker(app);
	}

	/** Delivers one fix the way TestManagerService asks for it, then waits for the geocoder thread. */
	private void deliverFix() throws InterruptedException {
		final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Registers the tracker for a single update delivered on the main looper, which is idled
		// below so onLocationChanged runs.
		lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, tracker, Looper.getMainLooper());
		final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.875);
		fix.setLongitude(-122.25);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// Waits up to 50 × 20 ms = 1 s for the geocoder thread to set the country; when nothing
		// sets it the loop just runs out.
		for (int i = 0; i < 50 && TestState.country.isEmpty(); i++)
			Thread.sleep(20);
	}

	@Test
	public void fixFillsCoordinatesProviderAndAddress() throws Exception {
		final Address a = new Address(Locale.US);
		a.setLocality("Berkeley");
		a.setAdminArea("CA");
		a.setPostalCode("94704");
		a.setCountryCode("US");
		// The country name is set but not expected: the country field takes the code, US.
		a.setCountryName("United States");
		shadowOf(tracker.geocoder).setFromLocation(Arrays.asList(a));

		deliverFix();

		// The coordinates come back as the decimal strings of the doubles, and the provider as
		// network, the value of NETWORK_PROVIDER.
		assertEquals("37.875,-122.25,network",
				TestState.latitude + "," + TestState.longitude + "," + TestState.locationProvider);
		assertEquals("Berkeley,CA,94704,US",
				TestState.city + "," + TestState.state + "," + TestState.zipCode + "," + TestState.country);
	}

	@Test
	public void missingAddressPartsStayEmpty() throws Exception {
		final Address a = new Address(Locale.US);
		a.setCountryCode("US");
		shadowOf(tracker.geocoder).setFromLocation(Arrays.asList(a));

		deliverFix();

		// Parts the address lacks stay empty strings rather than null, so only the separators
		// show.
		assertEquals(",,,US",
				TestState.city + "," + TestState.state + "," + TestState.zipCode + "," + TestState.country);
	}

	@Test
	public void withoutGeocoderOnlyCoordinatesAreSet() throws Exception {
		final Address a = new Address(Locale.US);
		a.setCountryCode("US");
		shadowOf(tracker.geocoder).setFromLocation(Arrays.asList(a));
		// With the geocoder reported absent, the primed address is never used and only the
		// coordinates are filled.
		ShadowGeocoder.setIsPresent(false);

		deliverFix();

		assertEquals("37.875", TestState.latitude);
		assertEquals(",,,", TestState.city + "," + TestState.state + "," + TestState.zipCode + ","
				+ TestState.country);
	}
}
