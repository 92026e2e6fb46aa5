package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The free-text answer of a text question. load reads it from the question's own JSON object.
 */
public class DESurveyAnswer {
    public DESurveyQuestion owner;
    String answer;

    /**
     * A missing "answer" reads as "".
     */
    public void load(JSONObject json) throws JSONException {
        answer = new JSONSafe(json).getString("answer");
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
