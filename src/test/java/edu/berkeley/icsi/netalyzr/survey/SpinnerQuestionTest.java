/*
 * Checks that SpinnerQuestion, built from a question's JSON with a name, text and two choices,
 * renders an answer view holding exactly one Spinner with one entry per choice and the first
 * choice's label selected by default.
 */
package edu.berkeley.icsi.netalyzr.survey;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpinnerQuestionTest {

  @Test
  public void theDropDownWithTheChoicesIsInTheAnswerView() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    SpinnerQuestion question = new SpinnerQuestion(new JSONObject("{\"name\":\"where\",\"text\":\"Where are you?\","
        + "\"choices\":[{\"value\":\"home\",\"label\":\"At home\"},{\"value\":\"work\",\"label\":\"At work\"}]}"), context);
    ViewGroup view = (ViewGroup) question.createView(context);

    assertEquals(1, view.getChildCount());
    Spinner spinner = (Spinner) view.getChildAt(0);
    assertEquals(2, spinner.getCount());
    // The selected item shows the choice's label, not its value home.
    assertEquals("At home", spinner.getSelectedItem().toString());
  }
}
