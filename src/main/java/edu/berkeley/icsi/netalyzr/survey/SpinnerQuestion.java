/*
 * Shows a multiple-choice question as a drop-down spinner and reports the picked choice for
 * upload. createView fills the spinner from the choices array through an ArrayAdapter, and the
 * selection listener stores the chosen position in choiceIndex. getResponses sends the value of
 * the choice at that index as one form field named after the question.
 */
package edu.berkeley.icsi.netalyzr.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import edu.berkeley.icsi.netalyzr.android.R;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerQuestion extends MultipleChoiceQuestion {
  /**
   * Position of the current answer in choices. It stays zero until the user selects otherwise, so
   * the first choice is submitted by default.
   */
  volatile int choiceIndex = 0;

  SpinnerQuestion(JSONObject question, Context context) throws JSONException {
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

    final Spinner s = new Spinner(context);
    result.addView(s);
    // ArrayAdapter labels each row with the Choice's toString result.
    final ArrayAdapter<Choice> adapter = new ArrayAdapter<Choice>(context, android.R.layout.simple_spinner_item, choices);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    s.setAdapter(adapter);
    s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position <= (choices.length - 1))
          choiceIndex = position;
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // Restores the stored answer when the view is built again.
    s.setSelection(choiceIndex);

    for (Choice c : choices) {
    }

    answerView = result;
    return result;
  }
}
