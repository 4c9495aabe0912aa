package edu.berkeley.icsi.netalyzr.android.model;

/**
 * State shown by a view; the model tells its views through a broadcast when it changed.
 */
public interface Model {
  /**
   * Sent after a change, so listening views can read the state again.
   */
  void broadcastModelChanged();
}
