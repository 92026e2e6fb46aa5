package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a report-card subject: a name and its value. isRed paints the value red, isBigger
 * enlarges it, isExtended uses the wide row and isNew shows the new marker. The class name is
 * matched by DEReportCardAdapter and must not change.
 */
public class DEReportCardItem {
    private String name = "";
    private String value = "";
    private boolean isRed;
    private boolean isBigger;
    private boolean isExtended;
    private boolean isNew;
    private boolean isFirstItem;

    /**
     * Missing keys read as "" or false. firstItem comes from the item's place in its subject.
     */
    void load(JSONObject json, boolean firstItem) throws JSONException {
        JSONSafe jsonSafe = new JSONSafe(json);
        name       = jsonSafe.getString("name");
        value      = jsonSafe.getString("value");
        isRed      = jsonSafe.getBoolean("isRed");
        isBigger   = jsonSafe.getBoolean("isBigger");
        isExtended = jsonSafe.getBoolean("isExtended");
        isNew      = jsonSafe.getBoolean("isNew");
        isFirstItem = firstItem;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isRed() {
        return isRed;
    }

    public boolean isBigger() {
        return isBigger;
    }

    public boolean isExtended() {
        return isExtended;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isFirstItem() {
        return isFirstItem;
    }
}
