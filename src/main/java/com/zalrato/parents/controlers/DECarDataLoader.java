/*
 * Requests the car list for the current register code from the master data service and loads it
 * into a DECarDataList owned by this loader. The response status is always stored on the list
 * first, so callers can tell a failed call from an empty list. data.cars is parsed into the list
 * only on success, and callers read the result through getCarDataList after the call finishes.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DECarDataList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DECarDataLoader extends DEServiceCaller {
    final private DECarDataList carDataList;

    public DECarDataLoader(Activity activity) {
        super(activity, "masterDataService", "getCars");
        this.carDataList = new DECarDataList();
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/timeline/masterDataService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", this.getRegisterCode());
        // Asks for up to 1000 cars in one page; this loader requests only that single page.
        parameter.put("pageSize", 1000);
        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        this.carDataList.setServiceResponse(serviceResponse);
        if (serviceResponse.isResponseOk()) {
            JSONObject jsonObject = outputJSON.getJSONObject("data");
            JSONArray jsonArray = jsonObject.getJSONArray("cars");
            carDataList.load(jsonArray);
        }
    }

    final public DECarDataList getCarDataList() {
        return carDataList;
    }
}
