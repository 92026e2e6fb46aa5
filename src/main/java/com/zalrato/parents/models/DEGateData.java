package com.zalrato.parents.models;

import android.location.Location;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONObject;

/**
 * A school gate the responsible drives to. Id 0 means no gate. The perimeter is the radius in
 * metres around latitude/longitude that counts as arrived. Keys are read with JSONSafe, so the
 * defaults object shared with DECarData may lack any of them.
 */
public class DEGateData {

    private Integer idGate = 0;
    private String name = "";
    private double latitude = 0;
    private double longitude = 0;
    private float perimeter = 0;

    public final void load(JSONObject jsonObject) throws Exception {
        JSONSafe jsonSafe = new JSONSafe(jsonObject);
        this.idGate = jsonSafe.getInt("idGate");
        this.name = jsonSafe.getString("name");
        this.latitude = jsonSafe.getDouble("latitude");
        this.longitude = jsonSafe.getDouble("longitude");
        this.perimeter = (float) jsonSafe.getDouble("perimeter");
    }

    public final JSONObject save() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("idGate", this.idGate);
        jsonObject.put("name", this.name);
        jsonObject.put("latitude", this.latitude);
        jsonObject.put("longitude", this.longitude);
        jsonObject.put("perimeter", (double) this.perimeter);
        return jsonObject;
    }

    public final Integer getIdGate() {
        return this.idGate;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * A new Location on each call, so callers cannot move the gate.
     */
    public final Location getLocation() {
        Location location = new Location("gate");
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        return location;
    }

    public final float getPerimeter() {
        return this.perimeter;
    }
}
