package edu.berkeley.icsi.netalyzr.android.receiver;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;
import java.util.List;

/**
 * Receives the single location fix TestManagerService asks for and fills the TestState location
 * fields the results upload reports. The address is looked up with the Geocoder, when the device
 * has one, on a thread of its own because the lookup may go over the network.
 */
public class GPSTracker implements LocationListener {
	private static final String TAG = "NETALYZR_GPS";

	final Geocoder geocoder;

	public GPSTracker(Context context) {
		geocoder = new Geocoder(context);
	}

	@Override
	public void onLocationChanged(Location location) {
		final double lat = location.getLatitude();
		final double lon = location.getLongitude();
		// The coordinates are stored at once. The address fields come later from the lookup
		// thread, or not at all.
		TestState.latitude = Double.toString(lat);
		TestState.longitude = Double.toString(lon);
		TestState.locationProvider = location.getProvider();

		if (!Geocoder.isPresent())
			return;
		new Thread(new Runnable() {
			public void run() {
				try {
					// Asks for at most one address.
					final List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
					if (addresses == null || addresses.isEmpty())
						return;
					final Address a = addresses.get(0);
					// Missing address parts become empty strings rather than null.
					TestState.city = orEmpty(a.getLocality());
					TestState.state = orEmpty(a.getAdminArea());
					TestState.zipCode = orEmpty(a.getPostalCode());
					// The code, not the name: the upload joins the address parts with commas.
					TestState.country = orEmpty(a.getCountryCode());
				} catch (IOException e) {
					// A failed lookup leaves the address fields as they were.
					Log.i(TAG, "Geocoder failed: " + e.getMessage());
				} catch (IllegalArgumentException e) {
					Log.i(TAG, "Geocoder failed: " + e.getMessage());
				}
			}
		}).start();
	}

	private static String orEmpty(String s) {
		return (s == null) ? "" : s;
	}

	// Abstract in LocationListener before API 30.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
