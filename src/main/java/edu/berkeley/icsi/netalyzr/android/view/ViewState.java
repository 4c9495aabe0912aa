/*
 * Holds test progress and survey indices in static volatile fields, so a write on one thread is
 * seen by others. Each field is written on its own, not as one unit.
 */
package edu.berkeley.icsi.netalyzr.android.view;

public class ViewState {

  // Properties for the test
  public static volatile String status;
  public static volatile String timeString;
  public static volatile String numberTestsStatus;
  public static volatile int numberOfTests;
  public static volatile int currentTest;


  // Properties for the survey
  public static volatile int displayedSurveyQuestion;
  public static volatile int selectedSurveyQuestion;
}
