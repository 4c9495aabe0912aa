package edu.berkeley.icsi.netalyzr.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.ArrayList;

/**
 * Registered by TestManagerService for CONNECTIVITY_CHANGE while tests run. Each change adds
 * "<ms since epoch>,<network type>,<state>" (e.g. "1700000000000,WIFI,CONNECTED", or
 * "...,NONE,DISCONNECTED" without an active network) to TestState.arrayNetworkEvents, which the
 * results upload reports as wireless_net_events.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final ArrayList<String> events = TestState.arrayNetworkEvents;
		// When no list is set, the change is dropped.
		if (events == null)
			return;
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		final String network = (info == null) ? "NONE," + NetworkInfo.State.DISCONNECTED
				: info.getTypeName() + "," + info.getState();
		// Locks on the list itself; anyone reading it needs the same lock to see a consistent
		// list.
		synchronized (events) {
			events.add(System.currentTimeMillis() + "," + network);
		}
	}
}
