/*
 * Fetches the camera list for the current register code and an optional search term from the
 * camera data service, and loads it into a DECameras model built from the same activity.
 * getInputServiceParameter reads the search term when the request is built, so setSearchTerm must
 * be called before the call runs. onServiceFinished always hands the response status to the model.
 * On success it fills the model from data.cameras and hides the camera progress bar if the current
 * layout has one.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;
import android.view.View;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DECamera;
import com.zalrato.parents.models.DECameras;

import org.json.JSONArray;
import org.json.JSONObject;

public class DECameraLoader extends DEServiceCaller {
    final private DECameras cameras;
    /**
     * Starts empty, so a call made without setSearchTerm sends "" as the search term.
     */
    private String searchTerm = "";

    public DECameraLoader(Activity activity) {
        super(activity, "cameraDataService", "getCameras");
        this.cameras = new DECameras(activity);
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/cameras/cameraDataService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", getRegisterCode());
        parameter.put("searchTerm", searchTerm);
        return parameter;

    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        cameras.setServiceResponse(serviceResponse);
        if (serviceResponse.isResponseOk()) {
            JSONObject jsonObject = outputJSON.getJSONObject("data");
            JSONArray jsonArray = jsonObject.getJSONArray("cameras");
            cameras.load(jsonArray);

            // The lookup covers layouts that have no camera progress bar. The bar is hidden only
            // on a successful response; after a failure it stays visible.
            if (activity.findViewById(R.id.progressBarCamera) != null)
                activity.findViewById(R.id.progressBarCamera).setVisibility(View.GONE);
        }
    }

    final public DECameras getCameras() {
        return cameras;
    }

    /**
     * Delegates to the loaded model, so results reflect the cameras from the last finished
     * successful call.
     */
    public DECamera getCameraDetailsById(String id) {
        return cameras.getCameraDetailsById(id);
    }
}
