package com.zalrato.parents.models;

import android.content.Context;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.services.DEServiceResponse;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A responsible's car for the arriving-at-school feature. Id 0 means no car. The keys are read
 * with JSONSafe, so the defaults object shared with DEGateData may lack any of them.
 */
public class DECarData {

    private DEServiceResponse serviceResponse = new DEServiceResponse(true);
    private Integer idCar = 0;
    private String plate = "";
    private String model = "";
    private String color = "";

    public final void load(JSONObject jsonObject) throws Exception {
        JSONSafe jsonSafe = new JSONSafe(jsonObject);
        this.idCar = jsonSafe.getInt("idCar");
        this.plate = jsonSafe.getString("plate");
        this.model = jsonSafe.getString("model");
        this.color = jsonSafe.getString("color");
    }

    /**
     * Updates only the id, as returned by the create call.
     */
    public final void loadID(JSONObject jsonObject) throws Exception {
        this.idCar = jsonObject.getInt("idCar");
    }

    public final JSONObject save() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("idCar", this.idCar);
        jsonObject.put("plate", this.plate);
        jsonObject.put("model", this.model);
        jsonObject.put("color", this.color);
        return jsonObject;
    }

    public final DEServiceResponse getServiceResponse() {
        return this.serviceResponse;
    }

    public final void setServiceResponse(DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final Integer getIdCar() {
        return this.idCar;
    }

    public final String getPlate() {
        return this.plate;
    }

    public final void setPlate(String plate) {
        this.plate = plate;
    }

    public final String getModel() {
        return this.model;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    /**
     * The colour name as stored on the server, e.g. "Prata".
     */
    public final String getColor() {
        return this.color;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    /**
     * Drawable "ic_car_" plus the colour key, e.g. "Prata" gives ic_car_prata; falls back to
     * ic_car, and 0 when neither exists.
     */
    public final int getColorResourceId(Context context) {
        int resourceId = context.getResources().getIdentifier("ic_car_" + getColorKey(), "drawable", context.getPackageName());
        if (resourceId == 0) {
            resourceId = context.getResources().getIdentifier("ic_car", "drawable", context.getPackageName());
        }
        return resourceId;
    }

    /**
     * Model and colour, e.g. "Gol - Prata"; either alone when the other is empty.
     */
    public final String getDescription(Context context) {
        if (this.model.isEmpty()) return this.color;
        if (this.color.isEmpty()) return this.model;
        return this.model + " - " + this.color;
    }

    /**
     * Lower case, without accents, with anything but letters and digits turned into "_".
     */
    private String getColorKey() {
        String key = Normalizer.normalize(this.color.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return key.replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]", "_");
    }
}
