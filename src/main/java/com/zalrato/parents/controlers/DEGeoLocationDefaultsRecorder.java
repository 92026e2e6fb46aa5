/*
 * Saves the chosen car and gate as the user's defaults through the geolocation service's
 * "setDefaults" method. The caller sets car and gate with the setters before the request is built,
 * because getInputServiceParameter reads their ids at that moment. The reply is not used.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DECarData;
import com.zalrato.parents.models.DEGateData;

import org.json.JSONObject;

public class DEGeoLocationDefaultsRecorder extends DEServiceCaller {

    private DECarData car = new DECarData();
    private DEGateData gate = new DEGateData();

    public DEGeoLocationDefaultsRecorder(Activity activity) {
        super(activity, "geoLocationService", "setDefaults");
        }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/arrivingAtSchool/geoLocationService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {

        JSONObject data = new JSONObject();

        // Only the ids are sent. idClass is always present as an explicit JSON null rather than
        // being left out.
        data.put("idGate",gate.getIdGate());
        data.put("idCar", car.getIdCar());
        data.put("idClass", JSONObject.NULL);
        JSONObject result = new JSONObject();
        result.put("registerCode", getRegisterCode());
        result.put("data", data);

        return result;

    }


    /**
     * The reply is ignored. No field changes whether the call succeeds or fails.
     */
    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {

    }


    public DECarData getCar() {
        return car;
    }

    public void setCar(DECarData car) {
        this.car = car;
    }

    public DEGateData getGate() {
        return gate;
    }

    public void setGate(DEGateData gate) {
        this.gate = gate;
    }

}
