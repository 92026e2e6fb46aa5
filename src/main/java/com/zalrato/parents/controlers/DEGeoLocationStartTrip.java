/*
 * Starts a trip through the geolocation service's "startTrip" method, using the default car and
 * gate stored through DELogin and the student id the caller sets. On success the new trip id from
 * the reply is kept and read with getIdTrip.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DECarData;
import com.zalrato.parents.models.DEGateData;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

public class DEGeoLocationStartTrip extends DEServiceCaller {

    /**
     * Stays 0 until a successful reply sets it, so 0 means no trip was started.
     */
    private int idTrip =0;

    /**
     * Set directly by the caller before the request is built. Left alone, 0 is sent.
     */
    public int idStudent = 0;

    public DEGeoLocationStartTrip(Activity activity) {
        super(activity, "geoLocationService", "startTrip");

    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/arrivingAtSchool/geoLocationService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {

        JSONObject data = new JSONObject();

        // With no stored default car, idCar is left out of the request rather than sent as null.
        DECarData DECarData = DELogin.getDefaultCar(activity);
        if (DECarData != null){
            data.put("idCar", DECarData.getIdCar());
        }

        DEGateData DEGateData = DELogin.getDefaultGate(activity);
        if (DEGateData != null){
            data.put("idGate", DEGateData.getIdGate());
        }

        // The student id depends on the default gate too, so without a gate neither idGate nor
        // idStudent is sent.
        if (DEGateData != null){
            data.put("idStudent", idStudent);
        }

        JSONObject result = new JSONObject();
        result.put("registerCode", getRegisterCode());
        result.put("data", data);
        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {
        if (serviceResponse.isResponseOk()){
            // Uses plain org.json getters, which throw if "data" or "idTrip" is missing from a
            // successful reply.
            JSONObject tripData = jsonResult.getJSONObject("data");
            idTrip = tripData.getInt("idTrip");
        }
    }

    public int getIdTrip() {
        return idTrip;
    }

}
