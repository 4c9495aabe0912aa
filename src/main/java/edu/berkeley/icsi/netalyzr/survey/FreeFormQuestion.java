/*
 * A survey question answered by typing text. The constructor keeps the layout settings: the
 * multi-line flag, input type and hint. createView builds an EditText from them inside the answer
 * layout and stores it, and getResponses, getValue and setEditTextEnabled then read that stored
 * field. Those three methods need createView or setEditText to have run first, because editText
 * starts as null.
 */
package edu.berkeley.icsi.netalyzr.survey;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import edu.berkeley.icsi.netalyzr.android.R;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question answered in a free-form text field.
 */
public class FreeFormQuestion extends Question {

    private boolean mMultiLine;
    private int mInputType;
    private String mHint;
    /**
     * Volatile, so a thread reading responses sees the EditText most recently assigned.
     */
    private volatile EditText editText;
    private Context mContext;
    private final Choice choice;

    /**
     * Shared by all instances. Single-line fields fill the width and wrap their height, while
     * multi-line fields fill both.
     */
    private static final LayoutParams singleLineParams = new LayoutParams(
        LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    private static final LayoutParams multiLineParams = new LayoutParams(
        LayoutParams.FILL_PARENT,
        LayoutParams.FILL_PARENT);

    static {
	// Gravity is set once on the shared params, and multi-line fields also get a 5-pixel top
	// margin.
	singleLineParams.gravity = Gravity.CENTER_VERTICAL;
	multiLineParams.gravity = Gravity.CENTER_VERTICAL;
	multiLineParams.topMargin = 5;
    }

    FreeFormQuestion(JSONObject qn, Context context, boolean multiLine, int inputType, String hint)
	    throws JSONException {
        super(qn);
        mContext = context;
        mMultiLine = multiLine;
        mInputType = inputType;
        mHint = hint;
        choice = new Choice(Choice.OTHER, getName());
    }

    @Override
    public FormBodyPart[] getResponses() {
        // Stays null when the field is empty, matching CheckboxQuestion's null for no answer.
        FormBodyPart[] body = null;
        String responseString = editText.getText().toString();
        if (responseString != null && responseString.length() != 0) {
            try {
                body = new FormBodyPart[] {new FormBodyPart(getName(),
                                new StringBody(responseString))};
            } catch (UnsupportedEncodingException e) {
            }
        }
        return body;
    }

    @Override
    public View createView(Context context) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) li.inflate(R.layout.survey_answer_layout, null);

        editText = new EditText(context);
        editText.setTextAppearance(context, android.R.style.TextAppearance_Small);
        if (mMultiLine) {
            // The multi-line flag is OR-ed into the configured input type, and TOP gravity starts
            // the text at the top of the tall field.
            editText.setInputType(mInputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setLayoutParams(multiLineParams);
            editText.setGravity(Gravity.TOP);
        } else {
            editText.setInputType(mInputType);
            // setLines and setMaxLines of 1 keep the field one line tall.
            editText.setLines(1);
            editText.setMaxLines(1);
            editText.setLayoutParams(singleLineParams);
        }

        // A null or empty hint leaves the field without one.
        if(mHint != null && mHint.length() > 0) {
            editText.setHint(mHint);
        }

	    layout.setGravity(Gravity.CENTER_VERTICAL);
	    layout.addView(editText);
	    // Stored in answerView so destroyView can clear it later.
	    answerView = layout;
	    return layout;
    }

    /**
     * Returns the string value of the editable field of this question.
     *
     * @return string value of the editable field.
     */
    public String getValue() {
        return editText.getText().toString();
    }

    /**
     * Returns edit text instance of this object.
     *
     * @return edit text instance.
     */
    public EditText getEditText() {
        return editText;
    }

    public void setEditText(EditText editText) {
      this.editText = editText;
    }

    /**
     * Enables the edit text if the argument is <tt>true</tt> and gives focus to
     * the edit text automatically. It also disables the edit text if the
     * argument is <tt>false</tt>.
     *
     * @param enabled flag for enable or disables edit text.
     */
    public void setEditTextEnabled(boolean enabled) {
        editText.setEnabled(enabled);
        // Focus is requested only when the field is empty, so a field that already holds text does
        // not take focus.
        if (enabled && editText.getText().length() == 0) {
            editText.requestFocus();
        }
    }
}
