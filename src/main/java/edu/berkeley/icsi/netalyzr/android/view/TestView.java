/*
 * Draws the progress screen for a running test and, once a survey starts, the current survey
 * question below it. The constructor inflates the test layout and makes it the activity's content.
 * updateView is then called again and again with the latest status strings, counts and survey
 * indices. The hosting activity must be a TestActivity, because updateView asks it to destroy the
 * old answer view, create the new one and record the question now displayed. On the next call the
 * two indices then match and the rebuild is skipped.
 */
package edu.berkeley.icsi.netalyzr.android.view;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.activities.TestActivity;

public class TestView {

  public static final String TAG = "NETALYZR_VIEW";
  private final Activity activity;
  private final TextView timeView;
  private final TextView numTestsView;
  private final TextView statusView;
  private final ProgressBar progressBar;
  private final LinearLayout linearLayout;

  public TestView(Activity activity) {
    this.activity = activity;
    linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.test_layout, null);
    activity.setContentView(linearLayout);

    numTestsView = (TextView) linearLayout.findViewById(R.id.test_num_tests);
    timeView = (TextView) linearLayout.findViewById(R.id.test_time);
    statusView = (TextView) linearLayout.findViewById(R.id.test_status);
    progressBar = (ProgressBar) linearLayout.findViewById(R.id.test_progressBar);
  }

  public void updateView(
          // General test view properties
          String status, String numberTestsStatus, String timeString, int numberOfTests, int currentTest,
          // Properties for handling the survey
          int numberSurveryQuestions, int selectedSurveyQuestion, int displayedSurveyQuestion,
          String selectedSurveyQuestionText, String displayedSurveyQuestionText) {
    // Fill the test progress view with life
    statusView.setText(status);
    numTestsView.setText(numberTestsStatus);
    timeView.setText(timeString);
    // The maximum is one more than the test count, so with 10 tests and currentTest at 10 the bar
    // shows 10 of 11.
    progressBar.setMax(numberOfTests+1);
    progressBar.setProgress(currentTest);

    // Prepare the layout of the screen when data is collected from the survey.
    if(displayedSurveyQuestion < -1) {
      // Fill in the layout to support the surveys
      activity.getLayoutInflater().inflate(R.layout.survey_layout, linearLayout);
    }

    // The answer view is rebuilt only when the two indices differ, so progress updates do not
    // recreate it or discard typed input.
    if(selectedSurveyQuestion != displayedSurveyQuestion) {
      // Get a handle for the layout objects.
      TextView surveyQuestionTextView = (TextView) linearLayout.findViewById(R.id.survey_question_textview);
      ScrollView surveyAnswerScrollView = (ScrollView) linearLayout.findViewById(R.id.survey_answer_scrollview);
      ImageButton surveyAnswerPreviousButton = (ImageButton) linearLayout.findViewById(R.id.survey_answer_previous);
      ImageButton surveyAnswerNextButton = (ImageButton) linearLayout.findViewById(R.id.survey_answer_next);

      // Update the text and button view
      surveyQuestionTextView.setText(Html.fromHtml(selectedSurveyQuestionText));
      surveyQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());
      surveyAnswerScrollView.removeAllViews();
      // Only an index from 0 to numberSurveryQuestions-1 names a question with an answer view to
      // destroy. -1 and the count are reachable positions with no such view.
      if(displayedSurveyQuestion >= 0 && displayedSurveyQuestion < numberSurveryQuestions) {
        ((TestActivity) activity).destroySurveyAnswerView(displayedSurveyQuestion);
      }
      View answerView = ((TestActivity) activity).createSurveyAnswerView(selectedSurveyQuestion, activity);
      // createSurveyAnswerView may return null, which leaves the scroll view empty.
      if(answerView != null) {
        surveyAnswerScrollView.addView(answerView);
      }
      // Navigation runs from -1 to numberSurveryQuestions inclusive. With 3 questions, previous is
      // disabled at -1 and next is disabled at 3.
      surveyAnswerPreviousButton.setEnabled(selectedSurveyQuestion > -1);
      surveyAnswerNextButton.setEnabled(selectedSurveyQuestion < numberSurveryQuestions);

      ((TestActivity) activity).setCurrentlyDisplayedSurveyQuestion(selectedSurveyQuestion);
    }
  }
}
