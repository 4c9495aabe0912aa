/*
 * One answer option of a survey question, holding the value sent in the response and the label
 * shown to the user. createChoice reads both from a JSON object, and a value equal to "other" is
 * stored as the OTHER constant. Neither field changes after construction.
 */
package edu.berkeley.icsi.netalyzr.survey;

import android.content.Context;
import android.text.InputType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a choice for a {@link Question} instance.
 *
 */
public class Choice {

    private final String value;

    private final String label;

    public static final String VALUE = "value";
    public static final String LABEL = "label";
    public static final String OTHER = "other";

    /**
     * Package-private constructor.
     */
    Choice(String value, String label) throws JSONException {
        this.value = value;
        this.label = label;
    }

    public static Choice createChoice(JSONObject qn, Context context)
            throws JSONException {
        // getString throws JSONException when "value" or "label" is missing, which aborts the
        // enclosing MultipleChoiceQuestion constructor.
        String value = qn.getString(Choice.VALUE);
        String label = qn.getString(Choice.LABEL);
        if (value.equals(Choice.OTHER)) {
            boolean multiline = false;
            if (qn.has(Question.MULTILINE)) {
                multiline = qn.getBoolean(Question.MULTILINE);
            }
            String hint = "";
            if (qn.has(Question.HINT)) {
                hint = qn.getString(Question.HINT);
            }
            int inputType = InputType.TYPE_CLASS_TEXT;
            if (qn.has(Question.INPUT_TYPE)) {
                inputType = Math.max(InputType.TYPE_CLASS_TEXT,qn.getInt(Question.INPUT_TYPE));
            }
            return new Choice(Choice.OTHER, label);
        }
        return new Choice(value, label);
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public String getValue() {
        // A null value reads as an empty string, so callers can call equalsIgnoreCase on it
        // directly.
        return value == null ? "" : value;
    }
    public String getLabel() {
        return label;
    }
}
