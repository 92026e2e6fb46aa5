/*
 * Ends a trip through the geolocation service's "endTrip" method, sending the trip id stored
 * through DELogin for this activity. The reply is not read.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

public class DEGeoLocationEndTrip extends DEServiceCaller {

    public DEGeoLocationEndTrip(Activity activity) {
        super(activity, "geoLocationService", "endTrip");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/arrivingAtSchool/geoLocationService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {

        JSONObject data = new JSONObject();
        // The id is read when the request is built, so it must already be stored by then.
        data.put("idTrip", DELogin.getTripId(activity));

        JSONObject result = new JSONObject();
        result.put("registerCode", getRegisterCode());
        result.put("data", data);
        return result;

    }

    /**
     * Nothing is done with the outcome, so a failed call is not seen here.
     */
    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {

    }

}
