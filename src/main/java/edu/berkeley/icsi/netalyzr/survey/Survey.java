/*
 * Holds a survey parsed from JSON, gives the screen that walks through it the text and answer view
 * for each page, and posts the collected answers. The constructor builds the questions array once.
 * getQuestionText and createAnswerView address questions by index, and indices out of range stand
 * for the intro and outro pages. submitResponses asks each question for its form parts and sends
 * them all together in one multipart POST.
 */
package edu.berkeley.icsi.netalyzr.survey;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates a Netalyzr survey
 */
public class Survey {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String INTRO = "intro";
    private static final String SURVEY_OUTRO = "Thank you!  You have reached the end of the survey.";
    private static final String QUESTIONS = "questions";

    private final Question[] questions;
    private final String intro;
    private final String id;
    private final String name;

    /**
     * Constructs a Survey from its JSON-serialized representation
     *
     * @param surveyStr The serialized survey
     * @param context   The context from which the surrounding activity was launched
     * @throws JSONException
     */
    public Survey(String surveyStr, Context context) throws JSONException {
        // A malformed string, or a missing questions, intro, id or name key, throws JSONException
        // here, and no Survey is built.
        final JSONObject jSurvey = new JSONObject(surveyStr);
        questions = Question.createQuestions(jSurvey.getJSONArray(QUESTIONS), context);
        intro = jSurvey.getString(INTRO);
        id = jSurvey.getString(ID);
        name = jSurvey.getString(NAME);
    }

    public String getID() {
        return id;
    }

    public String getIntro() {
        return intro;
    }

    public String getName() {
        return name;
    }

    public String getOutro() {
        return SURVEY_OUTRO;
    }

    public int getNumQuestions() {
        return questions.length;
    }

    /**
     * Returns the text for question at a given index. Indices 0 to N - 1, where N is
     * the result of getNumQuestions(), correspond to actual questions. Indeces <0 and > N - 1
     * yield the intro and outro, respectively.
     */
    public String getQuestionText(int index) {
        // With three questions, index -1 gives the intro, 0 to 2 give question text and 3 gives
        // the outro.
        if (index < 0) {
            return getIntro();
        } else if (index > (questions.length - 1)) {
            return getOutro();
        } else {
            return questions[index].getText();
        }
    }

    public View createAnswerView(int index, Context context) {
        // The intro and outro pages have no answer view, so indices out of range yield null.
        if (index < 0 || index > (questions.length - 1)) return null;
        return questions[index].createView(context);
    }

    /**
     * Unlike createAnswerView, there is no range check here: the index must name an actual
     * question.
     */
    public void destroyAnswerView(int index) {
        questions[index].destroyView();
    }

    public String getResponses() {
        return "responses";
    }

    public void submitResponses(String serverURL) {
        final MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            boolean hasParts = false;
            for (Question q : questions) {
                final FormBodyPart[] qResults = q.getResponses();
                // A question that returns null, or a null part inside its array, adds nothing to
                // the request.
                if (qResults == null) continue;
                for (FormBodyPart r : qResults) {
                    if (r != null) {
                        entity.addPart(r);
                        if (!hasParts) hasParts = true;
                    }
                }
            }

            // The POST is made only when at least one part was collected, so a survey with no
            // answers sends nothing.
            if (hasParts) {

                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverURL);
                httppost.setEntity(entity);
                // execute blocks the calling thread until the server answers.
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    // Reads out the response body so the client can release the connection; the
                    // body itself is not used.
                    resEntity.consumeContent();
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Encoding and network failures are only logged, and the method returns normally
            // either way.
            Log.e("", "", e);
        } catch (IOException e) {
            Log.e("", "", e);
        }

        Log.i("NETALYZR_SURVEY", "Submitted!");
    }
}
