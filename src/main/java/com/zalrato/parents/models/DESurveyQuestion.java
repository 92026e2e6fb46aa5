/*
 * A question of a DESurveyDocument, of one of two kinds. An option question takes its
 * DESurveyOption children from the JSON "options" array. A text question gets a DESurveyAnswer
 * loaded from the same JSON object. Only text questions get an answer and only option questions
 * get options, so callers must check isOption first.
 */
package com.zalrato.parents.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DESurveyQuestion {
    DESurveyDocument owner;
    long    idSurveyQuestion;
    boolean isOption;
    int     sortField;
    String     question;
    DESurveyAnswer       answer;
    ArrayList<DESurveyOption> options;

    public DESurveyQuestion() {
        answer = null;
        options = new ArrayList<>();
    }

    public void load(JSONObject json) throws JSONException {
        idSurveyQuestion = json.getLong("idSurveyQuestion");
        isOption         = json.getBoolean("isOption");
        question         = json.getString("question");
        sortField        = json.getInt("sortField");
        // "options" is read for both kinds, so the key must be present even for text questions.
        JSONArray array = json.getJSONArray("options");
        options.clear();
        if (isOption) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json1 = array.getJSONObject(i);
                DESurveyOption option = new DESurveyOption();
                option.owner = this;
                option.load(json1);
                options.add(option);
            }
        } else {
            answer = new DESurveyAnswer();
            answer.owner = this;
            answer.load(json);
        }
    }

    public String getQuestionText() {
        // For example, sortField 3 and question "Age?" give "3. Age?".
        return new Integer(sortField).toString() + ". " + question;
    }
    public boolean isOption() {
        return isOption;
    }

    public ArrayList<DESurveyOption> getOptions() {
        return options;
    }

    public DESurveyAnswer getAnswer() {
        return answer;
    }

    /**
     * Keeps the selection exclusive. An option ends up selected if it is the same object as
     * theOption or shares its id, and every other option is cleared.
     */
    public void selectOption(DESurveyOption theOption) {
        for (DESurveyOption option : options) {
            option.selected = (option == theOption) || (option.idSurveyOption == theOption.idSurveyOption);
        }

    }

    public int getSortField() {
        return sortField;
    }


    public boolean isEnabled() {
        return owner.isEnabled(this);
    }
}
