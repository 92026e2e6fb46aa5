/*
 * Cancels the current trip on the geolocation service by sending the trip id that DELogin keeps
 * for this activity, inside data, together with the register code. The trip id is read when the
 * request is built, not at construction, so it is whatever trip is stored at call time. The
 * response is ignored.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

public class DEGeoLocationCancelTrip extends DEServiceCaller {
    public DEGeoLocationCancelTrip(Activity activity) {
        super(activity, "geoLocationService", "cancelTrip");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/arrivingAtSchool/geoLocationService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject data = new JSONObject();
        data.put("idTrip", DELogin.getTripId(activity));
        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", this.getRegisterCode());
        parameter.put("data", data);
        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
    }

}
