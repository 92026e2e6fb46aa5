/*
 * Posts the user's latest position for the active trip to the geolocation service. The trip id,
 * latitude and longitude go into a data object, which is wrapped under a data key before being
 * handed to the base request's post.
 */
package com.zalrato.parents.volley;

import android.content.Context;
import android.location.Location;

import com.zalrato.common.volley.DEVolleyCallback;
import com.zalrato.common.volley.DEVolleyRequest;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

public class DELocationSend extends DEVolleyRequest {
    public DELocationSend() {
        super("geoLocationService", "sendTripData");
    }

    @Override
    protected String getServicePath() {
        return "services/arrivingAtSchool/geoLocationService.php";
    }

    public void post(Context context, Location lastUserLocation, DEVolleyCallback callback) throws Exception {
        long tripId = DELogin.getTripId(context);
        // Skips the post and never calls the callback when no trip is active or when the stored id
        // equals Integer.MAX_VALUE. The long id is compared against that int constant.
        if ((!DELogin.isTripActive(context)) || (tripId == Integer.MAX_VALUE))
            return;

        JSONObject data = new JSONObject();
        data.put("idTrip", tripId);
        data.put("latitude", lastUserLocation.getLatitude());
        data.put("longitude", lastUserLocation.getLongitude());

        JSONObject params = new JSONObject();
        params.put("data", data);

        super.post(context, params, callback);
    }
}
