/*
 * Checks that StartModel sends its change broadcast only when the connectivity it reads differs
 * from what it last saw. The model starts on a connected Wi-Fi network; an update with that same
 * network sends nothing, switching to no active network sends one broadcast, and a repeat with the
 * network still gone sends nothing more, so exactly one broadcast is recorded.
 */
package edu.berkeley.icsi.netalyzr.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartModelTest {

  @Test
  public void broadcastsOnlyWhenConnectivityChanges() {
    // TestState.context is static; it is cleared so a context left by another test does not carry
    // into this one.
    TestState.context = null;
    Application app = RuntimeEnvironment.getApplication();
    ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    StartModel model = new StartModel(Robolectric.buildActivity(Activity.class).create().get());
    assertTrue(model.hasConnectivity());

    model.updateConnectivity();
    // A null active network is how ConnectivityManager reports being offline.
    network.setActiveNetworkInfo(null);
    model.updateConnectivity();
    model.updateConnectivity();

    assertFalse(model.hasConnectivity());
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    assertEquals(1, sent.size());
    assertEquals("edu.berkeley.icsi.netalyzr.android.model.StartModel.change", sent.get(0).getAction());
  }
}
