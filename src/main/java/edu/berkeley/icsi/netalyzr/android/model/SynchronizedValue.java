package edu.berkeley.icsi.netalyzr.android.model;

/**
 * A value shared between threads; every access holds this object's lock.
 */
public class SynchronizedValue<T> {
  private T value;

  public SynchronizedValue(T value) {
    this.value = value;
  }

  public synchronized T get() {
    return value;
  }

  public synchronized void set(T value) {
    this.value = value;
  }

  /**
   * Stores the value and returns true if it differs (by equals; null counts as a value) from the
   * one held before.
   */
  public synchronized boolean setIfDifferent(T value) {
    // The compare and the store happen under one lock, so two callers cannot both report the same
    // change.
    final boolean different = (this.value == null) ? value != null : !this.value.equals(value);
    this.value = value;
    return different;
  }
}
