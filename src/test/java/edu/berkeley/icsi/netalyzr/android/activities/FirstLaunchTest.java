/*
 * Walks the first-launch flow from the dispatcher through each intro page to the main screen, and
 * holds the view-search and click helpers that the other activity tests use. Each step builds the
 * next activity from the intent the previous one started, so the pages are checked in the order
 * the app opens them.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

  /**
   * The TestState fields are static and outlive a single test, so they are cleared before each
   * one.
   */
  @Before
  public void reset() {
    TestState.testsRunning = false;
    TestState.context = null;
  }

  /** Clicks the view in the activity's screen whose text or content description is the given one. */
  static void click(Activity activity, String text) {
    List<View> found = new ArrayList<View>();
    find(activity.getWindow().getDecorView(), text, found);
    // Fails, with the text as its message, when no view or more than one view matches, so a click
    // never lands on a guessed view.
    assertEquals(text, 1, found.size());
    found.get(0).performClick();
  }

  static void find(View v, String text, List<View> found) {
    // String.valueOf turns a missing content description into the string "null" instead of
    // throwing.
    if ((v instanceof TextView && text.contentEquals(((TextView) v).getText()))
        || text.equals(String.valueOf(v.getContentDescription()))) {
      found.add(v);
    }
    // Searches depth first in child order, so matches are collected in view-tree order.
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        find(((ViewGroup) v).getChildAt(i), text, found);
      }
    }
  }

  /**
   * Each call takes the intent off the queue, so it returns only activities started since the
   * previous call.
   */
  private static Intent startedBy(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void firstLaunchShowsTheIntroPagesInOrderThenMainWithTestAndResultsTabs() {
    List<Class<? extends Activity>> pages = Arrays.<Class<? extends Activity>>asList(
        IntroDESCRIPTIONActivity.class, IntroWORKFLOWActivity.class, IntroHELPActivity.class,
        IntroHOWLONGActivity.class, IntroPRIVACYActivity.class);
    Intent next = startedBy(Robolectric.setupActivity(DispatcherActivity.class));
    for (Class<? extends Activity> page : pages) {
      assertEquals(page.getName(), next.getComponent().getClassName());
      Activity shown = Robolectric.buildActivity(page, next).setup().get();
      click(shown, "Next");
      next = startedBy(shown);
    }
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    // The last page ended the first launch: the next launch opens main directly.
    assertEquals(MainActivity.class.getName(),
        startedBy(Robolectric.setupActivity(DispatcherActivity.class)).getComponent().getClassName());

    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    List<View> tabs = new ArrayList<View>();
    View indicator = main.findViewById(R.id.main_pager_indicator);
    find(indicator, "Test", tabs);
    find(indicator, "Results", tabs);
    assertEquals(2, tabs.size());
  }
}
