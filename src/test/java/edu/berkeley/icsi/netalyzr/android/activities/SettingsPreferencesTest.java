/*
 * Checks that the settings screen and MainActivity agree on preference keys and defaults. Toggles
 * made on the screen must reach TestState the next time main starts, and opening the screen must
 * store each key with the expected default.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {

  @Before
  public void reset() {
    TestState.testsRunning = false;
    TestState.context = null;
  }

  /**
   * Clicks the preference through its position in the screen's root adapter, the same path a user
   * tap takes, so the checkbox flips and its new value is saved.
   */
  @SuppressWarnings("deprecation")
  private static void tap(SettingsPreferences settings, String key) {
    PreferenceScreen screen = settings.getPreferenceScreen();
    Preference preference = screen.findPreference(key);
    for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
      if (screen.getRootAdapter().getItem(i) == preference) {
        screen.onItemClick(settings.getListView(), null, i, i);
        return;
      }
    }
    throw new AssertionError("no preference " + key);
  }

  @Test
  public void settingsChangedOnTheScreenAreReadByMainOnItsNextStart() {
    // Starting main copies the stored settings into TestState; before any change, bandwidth is off
    // and latency is on.
    Robolectric.setupActivity(MainActivity.class);
    assertFalse(TestState.runBwTest);
    assertTrue(TestState.runLatencyTest);

    SettingsPreferences settings = Robolectric.setupActivity(SettingsPreferences.class);
    tap(settings, "checkBoxBW");
    tap(settings, "checkBoxLatency");
    settings.finish();

    // A fresh main start rereads the settings, which the two taps have now flipped.
    Robolectric.setupActivity(MainActivity.class);
    assertTrue(TestState.runBwTest);
    assertFalse(TestState.runLatencyTest);
  }

  /** The screen's keys and defaults are the ones MainActivity and TestActivity read. */
  @Test
  public void theScreenStoresEveryKeyTheCodeReadsWithTheCodesDefault() {
    Robolectric.setupActivity(SettingsPreferences.class);
    Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll();
    // The bandwidth test defaults to off, and every other listed checkbox defaults to on.
    assertEquals(Boolean.FALSE, stored.get("checkBoxBW"));
    for (String key : new String[] {"checkBoxLatency", "checkBoxCID", "checkBoxWifiAP", "checkBoxGPS",
        "checkBoxIMEI", "checkBoxWarnings", "checkBoxKillApps"}) {
      assertEquals(key, Boolean.TRUE, stored.get(key));
    }
  }
}
