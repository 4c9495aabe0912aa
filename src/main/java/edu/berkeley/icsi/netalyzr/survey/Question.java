package edu.berkeley.icsi.netalyzr.survey;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import org.apache.http.entity.mime.FormBodyPart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of Android Netalyzr survey questions. Questions are of type
 * {@value #COMMENT}, that is, free-form text question, {@value #RADIO} or
 * {@value #CHECKBOX}, that is, multiple-choice question.
 *
 */
public abstract class Question {

    private final String name;
    private final String text;
    /**
     * Set by createView in subclasses; volatile because it is read from other threads.
     */
    volatile ViewGroup answerView;

    public static final String TYPE = "type";
    public static final String TEXT = "text";
    public static final String NAME = "name";
    public static final String CHOICES = "choices";
    public static final String RADIO = "radio";
    public static final String CHECKBOX = "checkbox";
    public static final String COMMENT = "comment";
    public static final String MULTILINE = "multiline";
    public static final String HINT = "hint";
    public static final String INPUT_TYPE = "android_input_type";

    Question(JSONObject qn) throws JSONException {
        this.name = qn.getString(NAME);
        this.text = qn.getString(TEXT);
    }

    /**
     * Returns responses of this question.
     *
     * @return user responses for this question.
     */
    public abstract FormBodyPart[] getResponses();

    /**
     * Creates the 'answer' view of this question.
     *
     * @param context application context.
     * @return 'answer' view for this question.
     */
    public abstract View createView(Context context);

    public String getName() {
        return name;
    }

    public String getText() {
        // The name is required by the constructor, but the text getter still substitutes "Empty"
        // for null.
        return text == null ? "Empty" : text;
    }

    @Override
    public String toString() {
        return name + ":" + text;
    }

    /**
     * Removes only the children; the container stays in place for reuse.
     */
    public void destroyView() {
      if(answerView != null) {
        answerView.removeAllViews();
      }
    }

    /**
     * Factory method to create questions from a {@link JSONArray}.
     *
     * @param questions an array of questions to render.
     * @param context application context.
     * @return an array of {@link Question} instances created from
     *         <b>questions</b>.
     * @throws JSONException if there is problem creating question from question
     *             data <b>questions</b>.
     */
    public static Question[] createQuestions(JSONArray questions,
            Context context) throws JSONException {
            // The array keeps the input order; any unknown type aborts the whole batch with a
            // JSONException.
            int length = questions.length();
            Question[] ret = new Question[length];
            for (int qi = 0, qj = 0; qi < length; qi++) {
                JSONObject qobj = questions.getJSONObject(qi);
                String type = qobj.getString(TYPE);
                Question q;
		if (type.equals(Question.COMMENT)) {
		    // Comment questions default to multi-line, unlike "other" choices.
		    boolean multiline = true;
		    if (qobj.has(Question.MULTILINE)) {
			multiline = qobj.getBoolean(Question.MULTILINE);
		    }
		    String hint = "";
		    if (qobj.has(Question.HINT)) {
			hint = qobj.getString(Question.HINT);
		    }
		    int inputType = InputType.TYPE_CLASS_TEXT;
		    if (qobj.has(Question.INPUT_TYPE)) {
		    	// Input types below 1 are raised to 1.
		    	inputType = Math.max(InputType.TYPE_CLASS_TEXT,qobj.getInt(Question.INPUT_TYPE));
		    }
		    q = new FreeFormQuestion(qobj, context, multiline, inputType, hint);
		} else if (type.equals(Question.RADIO)) {
		    q = new RadioQuestion(qobj, context);
		} else if (type.equals(Question.CHECKBOX)) {
			q = new CheckboxQuestion(qobj, context);
		} else {
		    throw new JSONException(
                        "Unknown question type");
		}
                if (q != null) {
                    qj++;
                }
                ret[qi] = q;
	    }
        return ret;
    }
}
