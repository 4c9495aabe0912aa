package edu.berkeley.icsi.netalyzr.android.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SynchronizedValueTest {

  /** TestManagerService.updateConnectivity: a first reading from null is a change, equal values are not. */
  @Test
  public void setIfDifferentReportsChangesByValueAndIsNullSafe() {
    SynchronizedValue<Integer> type = new SynchronizedValue<Integer>(null);
    // From null to null is no change. The first non-null value is one.
    assertFalse(type.setIfDifferent(null));
    assertTrue(type.setIfDifferent(1));
    // Another Integer object with the same value is no change (equals, not identity).
    assertFalse(type.setIfDifferent(new Integer(1)));
    assertTrue(type.setIfDifferent(2));
    // Going back to null counts as a change, and get() returns null after it.
    assertTrue(type.setIfDifferent(null));
    assertNull(type.get());
  }
}
