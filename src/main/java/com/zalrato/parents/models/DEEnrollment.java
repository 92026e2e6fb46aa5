/*
 * Reads the contract id and text from JSON with JSONSafe and writes them back under the same keys,
 * so the output of save() can be passed to load() again.
 */
package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONObject;

/**
 * The enrollment contract: the document id to accept and the text to show.
 */
public class DEEnrollment {

    /**
     * Stays 0, and content stays "", until load() is called.
     */
    private long idDocument = 0L;
    private String content = "";

    public final void load(JSONObject jsonObject) throws Exception {
        JSONSafe jsonSafe = new JSONSafe(jsonObject);
        this.idDocument = jsonSafe.getLong("idDocument");
        this.content = jsonSafe.getString("content");
    }

    public final JSONObject save() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("idDocument", this.idDocument);
        jsonObject.put("content", this.content);
        return jsonObject;
    }

    public final long getIdDocument() {
        return this.idDocument;
    }

    public final String getContent() {
        return this.content;
    }
}
