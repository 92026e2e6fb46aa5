/*
 * Holds one camera's id, name, description, streaming link and subsidiary name, filled from JSON
 * through JSONSafe and written back with save. There are two readers because the sources use
 * different id keys: loadForList reads idCamera, as used by DECameras, and load reads id. The
 * search term is kept only in memory and is never part of the JSON.
 */
package com.zalrato.parents.models;

import android.content.Context;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONObject;

public class DECamera {

    private final Context context;
    /**
     * Starts at 0, which load treats as no camera.
     */
    private Integer idCamera = 0;
    private String name;
    private String description;
    private String streamingLink = "";
    private String subsidiaryName = "";
    private String searchTerm = "";

    public DECamera(Context context) {
        this.context = context;
    }

    /** EXTERNAL METHODS */

    public void loadForList(JSONObject jsonObject) throws Exception {
        // Reads the list form, keyed by idCamera; every field is overwritten on each call.
        JSONSafe jsonSafe = new JSONSafe(jsonObject);
        this.idCamera = jsonSafe.getInt("idCamera");
        this.name = jsonSafe.getString("name");
        this.description = jsonSafe.getString("description");
        this.streamingLink = jsonSafe.getString("streamingLink");
        this.subsidiaryName = jsonSafe.getString("subsidiaryName");
    }

    public void load(JSONObject jsonObject) throws Exception {
        JSONSafe jsonSafe = new JSONSafe(jsonObject);
        this.idCamera = jsonSafe.getInt("id");

        // A zero id stops loading, so the other fields keep their previous values.
        if (this.idCamera == 0) return;

        this.name = jsonSafe.getString("name");
        this.description = jsonSafe.getString("description");
        this.streamingLink = jsonSafe.getString("streamingLink");
        this.subsidiaryName = jsonSafe.getString("subsidiaryName");
    }

    /**
     * The list row shows name as its title and description as its subtitle.
     */
    public String getListMainTitle() {
        return this.name;
    }

    public String getListSubTitle() {
        return this.description;
    }

    /**
     * Returns the same field as getSubsidiaryName.
     */
    public String getSubsidiary() {
        return this.subsidiaryName;
    }

    /**
     * Writes the id both as "id" and as "idCamera", so this output matches load and loadForList.
     */
    public JSONObject save() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.idCamera);
        jsonObject.put("idCamera", this.idCamera);
        jsonObject.put("name", this.name);
        jsonObject.put("description", this.description);
        jsonObject.put("streamingLink", this.streamingLink);
        jsonObject.put("subsidiaryName", this.subsidiaryName);
        return jsonObject;
    }

    /** GETTERS AND SETTERS METHODS */

    public Integer getCameraId() {
        return idCamera;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public String getSubsidiaryName() {
        return subsidiaryName;
    }

    public final void setSubsidiaryName(String subsidiaryName) {
        this.subsidiaryName = subsidiaryName;
    }

    public String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public String getStreamingLink() {
        return streamingLink;
    }

    public final void setStreamingLink(String streamingLink) {
        this.streamingLink = streamingLink;
    }
}
