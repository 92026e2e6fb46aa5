/*
 * Holds one school document's metadata read from JSON through JSONSafe: title, MIME type, link,
 * URL, text, file name, read flag and id. There is no save, and only the read flag, URL and link
 * can be changed after loading, e.g. to mark the document read.
 */
package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONObject;

public class DEDocument {
    private String mimeType;
    private String title;
    private String documentURL;
    private String documentLink;
    private String documentText;
    private boolean isRead;
    private int idSchoolDocument;
    private String fileName;

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getDocumentURL() {
        return documentURL;
    }

    public String getDocumentLink() {
        return documentLink;
    }

    public String getDocumentText() {
        return documentText;
    }

    public boolean isRead() {
        return isRead;
    }

    public String getFileName() { return fileName; }

    /**
     * Each call overwrites all eight fields, so a document can be reloaded in place.
     */
    public final void load(JSONObject jsonObject) throws Exception {
        JSONSafe jsonSafe = new JSONSafe(jsonObject);
        title = jsonSafe.getString("title");
        mimeType = jsonSafe.getString("mimeType");
        documentLink = jsonSafe.getString("documentLink");
        documentURL = jsonSafe.getString("documentURL");
        documentText = jsonSafe.getString("documentText");
        isRead = jsonSafe.getBoolean("isRead");
        idSchoolDocument = jsonSafe.getInt("idSchoolDocument");
        fileName = jsonSafe.getString("fileName");
    }

    /**
     * Changes only the in-memory flag; nothing here sends it back.
     */
    public void setIsRead(boolean read) {
        isRead = read;
    }

    public int getIdSchoolDocument() {
        return idSchoolDocument;
    }

    public void setDocumentURL(String url) {
        documentURL = url;
    }

    public void setDocumentLink(String link) {
        documentLink = link;
    }
}
