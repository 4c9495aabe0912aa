/*
 * Sleeps for a random few seconds and reports success, or TEST_ERROR if the sleep step throws. Its
 * uploaded result is a fixed string.
 */
package edu.berkeley.icsi.netalyzr.tests;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;

import java.util.Random;

public class DumbTest extends edu.berkeley.icsi.netalyzr.tests.Test {
  private static final String TAG = "NETALYZR_DUMBTEST";

  public DumbTest(String name) {
    super(name);
  }

  @Override
  public void init() {
    // Takes the idle message from Localization, using the test name as the key.
    idleMsg = Localization.getLocalString(testName);
  }

  @Override
  public int runImpl() {

    // 4000 ms plus a random remainder under 2000 ms, so roughly four to six seconds.
    long timeToSleep = 4000 + Math.abs(new Random().nextLong()) % 2000;

    try {
      Thread.sleep(timeToSleep);
      Debug.debug("DumbTest Thread slept: " + timeToSleep);
    } catch (Exception e) {
      Log.i(TAG, "ERROR", e);
      Debug.debug("DumbTest TEST_ERROR");
      return TEST_ERROR;
    }
    Debug.debug("DumbTest TEST_SUCCESS");
    return TEST_SUCCESS;
  }

  @Override
  public String getPostResults() {
    return "BLABLA\n";
  }
}
