/*
 * One selectable answer of a DESurveyQuestion, loaded from JSON through JSONSafe. selectMe and
 * isEnabled delegate to the owning question and its document, so owner must be set before either
 * is called, as DESurveyQuestion.load does.
 */
package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONException;
import org.json.JSONObject;

public class DESurveyOption {
    public DESurveyQuestion owner;
    long    idSurveyOption;
    int     sortField;
    String  option;
    boolean selected;

    public void load(JSONObject json) throws JSONException {
        JSONSafe safe = new JSONSafe(json);
        idSurveyOption = safe.getLong("idSurveyOption");
        option         = safe.getString("option");
        sortField      = safe.getInt("sortField");
        selected       = safe.getBoolean("selected");
    }

    public String getOption() {
        return option;
    }
    public int getSortField() {
        return sortField;
    }

    public boolean getSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Goes through the question so that the question's other options are unselected.
     */
    public void selectMe() {
        owner.selectOption(this);
    }
    public boolean isEnabled() {
        return owner.owner.isEnabled(this);
    }

}
