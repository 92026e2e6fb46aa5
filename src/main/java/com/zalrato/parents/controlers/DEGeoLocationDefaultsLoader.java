/*
 * Fetches the saved default car and gate for the current register code from the geolocation
 * service's "getDefaults" method and keeps them for the caller. getInputServiceParameter builds a
 * request that holds only the register code. onServiceFinished then fills or resets the car and
 * gate fields from the reply. getCar and getGate expose those fields, so they show server data
 * only after onServiceFinished has run.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DECarData;
import com.zalrato.parents.models.DEGateData;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEGeoLocationDefaultsLoader extends DEServiceCaller {

    private DECarData car = new DECarData();
    private DEGateData gate = new DEGateData();

    public DEGeoLocationDefaultsLoader(Activity activity) {
        super(activity, "geoLocationService", "getDefaults");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/arrivingAtSchool/geoLocationService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {

        JSONObject result = new JSONObject();

        result.put("registerCode", getRegisterCode());

        return result;

    }


    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {
        if (serviceResponse.isResponseOk()) {
            // The reply's "data" object is wrapped in JSONSafe, and the defaults list is read from
            // that object.
            JSONSafe jsonSafe = new JSONSafe(new JSONSafe(jsonResult).getJSONObject("data"));
            JSONArray arrivingAtSchoolDefaults = jsonSafe.getJSONArray("arrivingAtSchoolDefault");
            // Only the first entry is used. An empty list leaves car and gate exactly as they were
            // before the call.
            if (arrivingAtSchoolDefaults.length() > 0) {
                JSONObject item = arrivingAtSchoolDefaults.getJSONObject(0);
                // The same JSON item feeds both models, so car and gate fields sit side by side in
                // one default entry.
                car.load(item);
                gate.load(item);
            }
        } else {
            // New objects replace the fields, so a DECarData or DEGateData that a caller got
            // earlier from getCar or getGate still holds the old data.
            car = new DECarData(); // Clear data
            gate = new DEGateData(); // Clear data
        }
    }

    public DECarData getCar() {
        return car;
    }

    public DEGateData getGate() {
        return gate;
    }
}
