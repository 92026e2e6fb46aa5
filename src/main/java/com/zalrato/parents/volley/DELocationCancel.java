/*
 * Builds the geolocation service request that cancels the current trip. The base request gets the
 * service and action names, the PHP path, high priority and a body that holds only the stored trip
 * id under idTrip.
 */
package com.zalrato.parents.volley;

import android.content.Context;

import com.android.volley.Request;
import com.zalrato.common.volley.DEVolleyRequest;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

public class DELocationCancel extends DEVolleyRequest {
    public DELocationCancel() {
        super("geoLocationService", "cancelTrip");
    }

    @Override
    protected String getServicePath() {
        return "services/arrivingAtSchool/geoLocationService.php";
    }

    @Override
    protected Request.Priority getPriority() {
        return Request.Priority.HIGH;
    }

    @Override
    protected JSONObject getData(Context context) throws Exception {
        JSONObject data = new JSONObject();
        data.put("idTrip", DELogin.getTripId(context));
        return data;
    }
}
