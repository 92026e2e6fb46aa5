package com.zalrato.parents.models;

import android.content.Context;

import org.json.JSONObject;

/**
 * One entry of the responsible's "dataMaintain" list. The app does not edit it, so save() writes
 * back exactly what load() read.
 */
public class DEDataMaintain {
    private final Context context;
    private JSONObject data = new JSONObject();

    public DEDataMaintain(Context context) {
        this.context = context;
    }

    public final void load(JSONObject jsonObject) throws Exception {
        this.data = new JSONObject(jsonObject.toString());
    }

    public final JSONObject save() throws Exception {
        return new JSONObject(this.data.toString());
    }
}
