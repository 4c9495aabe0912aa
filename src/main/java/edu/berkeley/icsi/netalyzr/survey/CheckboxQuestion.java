/*
 * A multiple-choice survey question that accepts several answers, shown as one checkbox per
 * choice. createView builds the boxes with IDs offset by a fixed constant and registers this
 * object as their click listener. onClick maps a box's ID back to a choice index and adds it to or
 * removes it from the selected set. getResponses turns the selected indices into form parts named
 * after the question. All three methods lock the selected set, and the set outlives any view, so a
 * rebuilt view shows the earlier selections.
 */
package edu.berkeley.icsi.netalyzr.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import edu.berkeley.icsi.netalyzr.android.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkbox version of a multiple choice question.
 *
 */
public class CheckboxQuestion extends MultipleChoiceQuestion implements View.OnClickListener {
    
    private final Set<Integer> selectedChoices;
    /**
     * Added to a choice index to form a checkbox view ID, and subtracted again in onClick. Choice
     * 2 gets ID idOffset+2.
     */
    private final int idOffset;
    
    CheckboxQuestion(JSONObject qn, Context context) throws JSONException {
        super(qn, context);
        this.selectedChoices = new HashSet<Integer>();
        idOffset = 55488;
    }
    
    @Override
    public FormBodyPart[] getResponses() {
        ArrayList <FormBodyPart> body = new ArrayList <FormBodyPart>();
        synchronized (selectedChoices) {
            Iterator<Integer> it = selectedChoices.iterator();
            while(it.hasNext()) {
                int choiceIndex = it.next();
                // Any stored index outside the choices array is skipped.
                if(choiceIndex >= 0 && choiceIndex <= choices.length-1) {
                    Choice choice = choices[choiceIndex];
                    try {
                        String name;
                        // A choice whose value is "other", in any case, is sent under the question
                        // name plus "-other", which keeps it apart from the ordinary choice
                        // values.
                        if(choice.getValue().equalsIgnoreCase(Choice.OTHER)) {
                            name = getName() + "-" + Choice.OTHER;
                        } else {
                            name = getName();
                        }
                        body.add(new FormBodyPart( name, new StringBody( choice.getValue())));
                    } catch (UnsupportedEncodingException e) {
                        continue;
                    }
                }
            }
        }
        // Returns null rather than an empty array when nothing is selected.
        if (body.size() == 0) {
            return null;
        }
        return body.toArray(new FormBodyPart[body.size()]);
    }
    
    @Override
    public View createView(Context context) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout v = (LinearLayout) li.inflate(R.layout.survey_answer_layout, null);
        int i=0;
        synchronized (selectedChoices) {
            for(Choice choice : choices) {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setText( choice.getLabel());
                checkBox.setId( idOffset + i );
                checkBox.setOnClickListener(this);
                // Restores the checked state from the selection kept across view rebuilds.
                if (selectedChoices.contains(i)) {
                    checkBox.setChecked(true);
                }
                v.addView(checkBox);
                i++;
            }
        }
        return answerView = v;
    }
    
    public void onClick(View v) {
        
        // A click on a view whose ID lies outside the offset range gives an out-of-range index and
        // is ignored.
        int index = v.getId() - idOffset;
        if(index >= 0 && index <= choices.length-1) {
            boolean checked = ((CheckBox) v).isChecked();
            Choice choice = choices[index];
            synchronized (selectedChoices) {
                if (!checked){
                    selectedChoices.remove(index);
                }
                else {
                    selectedChoices.add(index);
                }
            }
        }
    }
    
}
