/*
 * Asks the master data service to delete a car, sending the full serialized car from save() rather
 * than only its identifier. The response status is written onto the held car and nothing else is
 * read back. After the call, the DECarData object returned by getCarData shows callers whether the
 * deletion succeeded.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DECarData;

import org.json.JSONObject;

public class DECarRemove extends DEServiceCaller {
    private DECarData car = new DECarData();

    public DECarRemove(Activity activity) {
        super(activity, "masterDataService", "deleteCar");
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
     * Set the car to delete before the call runs; otherwise the default blank DECarData is
     * serialized and sent.
     */
    final public void setCarData(DECarData data) {
        this.car = data;
    }
}
