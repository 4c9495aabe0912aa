/*
 * Runs ErrorActivity under Robolectric and checks the connectivity, DNS and diagnosis text it
 * shows, both with the default network and with none.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import edu.berkeley.icsi.netalyzr.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pings 8.8.8.8: run inside stubs/netns.sh, where that address is on lo. */
@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

  /**
   * Reads a TextView's text by id; the cast fails if the id names some other kind of view.
   */
  private static String text(ErrorActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Polls up to 300 times at 100 ms, about 30 s, idling the main looper each round so that results
   * posted to it reach the view. It returns the view even if it is still empty, so the caller's
   * assertion reports the actual text.
   */
  private static TextView awaitDiagnosis(ErrorActivity activity) throws InterruptedException {
    TextView diagnosis = (TextView) activity.findViewById(R.id.diagnosisValue);
    for (int i = 0; i < 300 && diagnosis.getText().length() == 0; i++) {
      Thread.sleep(100);
      shadowOf(activity.getMainLooper()).idle();
    }
    return diagnosis;
  }

  @Test
  public void diagnosisOfTheDefaultNetworkIsShownAndOkReturnsToMain() throws Exception {
    ErrorActivity activity = Robolectric.setupActivity(ErrorActivity.class);
    TextView diagnosis = awaitDiagnosis(activity);
    // Robolectric's default network is connected mobile data with no resolver property set;
    // the ping of 8.8.8.8 answers, so the server is the one blamed.
    assertEquals("Mobile", text(activity, R.id.connectivityValue));
    assertEquals("No DNS server is configured.", text(activity, R.id.dnsValue));
    assertEquals("Your network looks fine. The Netalyzr server may be busy; please try again later.",
        diagnosis.getText().toString());

    // The click helper fails unless exactly one view carries the text OK.
    FirstLaunchTest.click(activity, "OK");
    assertEquals(MainActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void diagnosisIsShownWithNoActiveNetwork() throws Exception {
    // Clears the active network before the activity is created, so its first check already finds
    // none.
    shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    ErrorActivity activity = Robolectric.setupActivity(ErrorActivity.class);
    // 8.8.8.8 is on lo all the same
    assertEquals("Your network looks fine. The Netalyzr server may be busy; please try again later.",
        awaitDiagnosis(activity).getText().toString());
    // With no active network, no network type is shown.
    assertEquals("", text(activity, R.id.connectivityValue));
  }
}
