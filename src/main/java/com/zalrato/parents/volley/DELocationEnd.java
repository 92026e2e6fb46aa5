/*
 * Builds the geolocation service request that ends the current trip. It sends the same body as the
 * cancel request, only the stored trip id under idTrip, at high priority, and differs only in the
 * endTrip action name given to the base constructor.
 */
package com.zalrato.parents.volley;

import android.content.Context;

import com.android.volley.Request;
import com.zalrato.common.volley.DEVolleyRequest;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

public class DELocationEnd extends DEVolleyRequest {
    public DELocationEnd() {
        super("geoLocationService", "endTrip");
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
