/*
 * Builds the startTrip request for the geolocation service at immediate priority, which is above
 * the high priority of the cancel and end requests. Its body carries the user's default car id and
 * default gate id.
 */
package com.zalrato.parents.volley;

import android.content.Context;

import com.android.volley.Request;
import com.zalrato.common.volley.DEVolleyRequest;
import com.zalrato.parents.models.DECarData;
import com.zalrato.parents.models.DEGateData;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

public class DELocationStart extends DEVolleyRequest {
    public DELocationStart() {
        super("geoLocationService", "startTrip");
    }

    @Override
    protected String getServicePath() {
        return "services/arrivingAtSchool/geoLocationService.php";
    }

    @Override
    protected Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    @Override
    protected JSONObject getData(Context context) throws  Exception {
            JSONObject data = new JSONObject();
            DECarData car = DELogin.getDefaultCar(context);
            // Each id is added only when a default exists, so with neither a car nor a gate set
            // the body is an empty JSON object.
            if (car != null)
                data.put("idCar", car.getIdCar());

            DEGateData gate = DELogin.getDefaultGate(context);
            if (gate != null)
                data.put("idGate", gate.getIdGate());

            return data;
    }
}
