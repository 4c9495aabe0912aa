package edu.berkeley.icsi.netalyzr.android.model;

import android.app.Activity;
import android.content.Intent;

import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;

/**
 * Start screen state: whether the device is online. Views hear of a change through CHANGE.
 */
public class StartModel implements Model {
  public static final String CHANGE = "edu.berkeley.icsi.netalyzr.android.model.StartModel.change";

  private final Activity activity;
  private final SynchronizedValue<Boolean> hasConnectivity;

  public StartModel(Activity activity) {
    this.activity = activity;
    // The first reading is taken here and is not broadcast.
    hasConnectivity = new SynchronizedValue<Boolean>(isOnline());
  }

  /**
   * Reads the connectivity again and broadcasts CHANGE if it differs from the last reading.
   */
  public void updateConnectivity() {
    // Broadcasts only on a change, so repeated events with the same state send nothing.
    if (hasConnectivity.setIfDifferent(isOnline())) {
      broadcastModelChanged();
    }
  }

  public boolean hasConnectivity() {
    return hasConnectivity.get();
  }

  @Override
  public void broadcastModelChanged() {
    activity.sendBroadcast(new Intent(CHANGE));
  }

  private boolean isOnline() {
    // CellularUtils reads the context a test run sets; before the first run it is not set yet.
    if (TestState.context == null) {
      // The application context outlives this activity.
      TestState.context = activity.getApplicationContext();
    }
    return CellularUtils.isOnline();
  }
}
