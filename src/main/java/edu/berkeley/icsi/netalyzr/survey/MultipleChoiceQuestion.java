/*
 * Base for survey questions whose answers come from a fixed list. The constructor reads the
 * question's "choices" JSON array, in order, into the package-visible choices array, which
 * subclasses index by position. A missing array or malformed choice throws JSONException.
 */
package edu.berkeley.icsi.netalyzr.survey;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a multiple choice question.
 *
 */
public abstract class MultipleChoiceQuestion extends Question {

    final Choice[] choices;

    MultipleChoiceQuestion(JSONObject qn, Context context) throws JSONException {
        super(qn);
        JSONArray jsonArray = qn.getJSONArray(CHOICES);
        int length = jsonArray.length();
        choices = new Choice[length];
        for (int ci = 0; ci < length; ci++) {
            choices[ci] = Choice.createChoice(jsonArray.getJSONObject(ci), context);
        }
    }

    @Override
    public String toString() {
        // Choice.toString returns the label, so the question text is followed by the list of
        // choice labels.
        return super.toString() + Arrays.toString(choices);
    }
}
