/*
 * Shows a multiple-choice question as radio buttons and reports the picked choice for upload.
 * createView gives each button an id of idOffset plus its choice index, and onClick subtracts
 * idOffset to get that index back, stores it in choiceIndex and sets every button's checked state
 * through answerView. getResponses sends the value of the choice at choiceIndex as one form field
 * named after the question.
 */
package edu.berkeley.icsi.netalyzr.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import edu.berkeley.icsi.netalyzr.android.R;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioQuestion extends MultipleChoiceQuestion implements View.OnClickListener {
  private final static ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  /**
   * Base added to each choice index to form button ids, so a click can be mapped back to its index
   * by subtraction.
   */
  private final int idOffset = 55188;
  /**
   * Index into choices of the current answer. Starting at zero means the first choice is checked
   * and submitted until the user clicks another, so at least one choice must exist.
   */
  volatile int choiceIndex = 0;

  RadioQuestion(JSONObject question, Context context) throws JSONException {
    super(question, context);
  }

  @Override
  public FormBodyPart[] getResponses() {
    FormBodyPart[] result = null;
    try {
      result = new FormBodyPart[]{new FormBodyPart(getName(), new StringBody(choices[choiceIndex].getValue()))};
    } catch (UnsupportedEncodingException e) {
      // (not possible)
    }
    return result;
  }

  public String toString() {
    return super.toString() + ":" + Arrays.toString(choices);
  }

  @Override
  public View createView(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final LinearLayout result = (LinearLayout) inflater.inflate(R.layout.survey_answer_layout, null);

    int counter = 0;

    final RadioGroup group = new RadioGroup(context);
    result.addView(group);

    for (Choice choice : choices) {
      RadioButton b = new RadioButton(context);
      b.setText(choice.getLabel());
      b.setId(idOffset + counter);
      b.setOnClickListener(this);
      b.setTextSize(13);
      b.setLayoutParams(layoutParams);

      if (choiceIndex == counter) b.setChecked(true);
      
      group.addView(b);
      counter++;
    }
    answerView = result;
    return result;
  }

  public void onClick(View v) {
    int newIndex = v.getId() - idOffset;
    // Ids outside the button range are ignored. For example, with four choices a click on id
    // idOffset+2 selects index 2, while id idOffset+4 changes nothing.
    if (newIndex >= 0 && newIndex <= (choices.length - 1)) {
      Choice chosenChoice = choices[newIndex];
      choiceIndex = newIndex;

      for (int i = 0; i < choices.length; i++) {
        // Buttons are found through answerView, so createView must have run before any click.
        RadioButton b = (RadioButton) answerView.findViewById(idOffset + i);
        b.setChecked(i == newIndex);
      }
    }
  }
}
