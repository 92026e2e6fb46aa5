/*
 * Sends an update for one car to the master data service, serializing the held car with save()
 * under data along with the register code. Nothing is read back from the response; only its status
 * is stored on the car. Callers check that status through getCarData after the call finishes.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DECarData;

import org.json.JSONObject;

public class DECarPostSet extends DEServiceCaller {
    private DECarData car = new DECarData();

    public DECarPostSet(Activity activity) {
        super(activity, "masterDataService", "updateCar");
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
    }

    final public DECarData getCarData() {
        return car;
    }

    /**
     * Replaces the default blank car; set it before the call so the update carries the intended
     * record.
     */
    final public void setCarData(DECarData data) {
        this.car = data;
    }
}
