/*
 * Creates a car on the master data service. The car set through setCarData, or a blank DECarData
 * by default, is serialized with save() and sent under data. On success, the identifier in the
 * response's data object is loaded back into that same car. The response status is recorded on the
 * car either way, so callers inspect getCarData afterwards.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DECarData;

import org.json.JSONObject;

public class DECarPostAdd extends DEServiceCaller {
    private DECarData car = new DECarData();

    public DECarPostAdd(Activity activity) {
        super(activity, "masterDataService", "createCar");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/timeline/masterDataService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", this.getRegisterCode());
        parameter.put("data", car.save());
        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        car.setServiceResponse(serviceResponse);
        if (serviceResponse.isResponseOk()) {
            car.loadID(outputJSON.getJSONObject("data"));
        }
    }

    final public DECarData getCarData() {
        return car;
    }

    /**
     * Call this before the request is built, since getInputServiceParameter serializes whichever
     * car is held at that moment.
     */
    final public void setCarData(DECarData data) {
        this.car = data;
    }
}
