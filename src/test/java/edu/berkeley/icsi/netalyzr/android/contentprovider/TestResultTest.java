/*
 * Checks that a TestResult survives a toString/fromString round trip with all five fields intact,
 * including an empty error log, a JSON string with quotes and a debug log with an embedded
 * newline, none of which the string form may mangle.
 */
package edu.berkeley.icsi.netalyzr.android.contentprovider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestResultTest {

  @Test
  public void aResultComesBackWholeFromItsString() {
    TestResult back = TestResult.fromString(new TestResult(1700000000000L,
        "http://node1.backend.example/summary/id=abc123", "{\"url\":\"http://a/b\"}", "", "line 1\nline 2").toString());
    assertEquals(1700000000000L, back.getTimestamp());
    assertEquals("http://node1.backend.example/summary/id=abc123", back.getResultUrl());
    assertEquals("{\"url\":\"http://a/b\"}", back.getJSONString());
    assertEquals("", back.getErrorLog());
    assertEquals("line 1\nline 2", back.getDebugLog());
  }
}
