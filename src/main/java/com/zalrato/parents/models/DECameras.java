/*
 * Keeps the cameras loaded from a JSON array, plus the service response that came with them, and
 * finds a camera by an id given as text. Each entry is read with DECamera.loadForList and written
 * with DECamera.save, whose output carries idCamera, so a saved array loads back the same way.
 */
package com.zalrato.parents.models;

import android.content.Context;

import com.zalrato.common.services.DEServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DECameras {

    private final Context context;
    private DEServiceResponse serviceResponse = new DEServiceResponse(true);
    private final ArrayList<DECamera> camerasList = new ArrayList<DECamera>();

    /** CONSTRUCTOR */

    public DECameras(Context context) {
        this.context = context;
    }

    /** EXTERNAL METHODS */

    public void load(JSONArray jsonArray) throws Exception {
        // Clears first, so a load replaces the list rather than appending; an exception partway
        // through leaves only the cameras read so far.
        this.camerasList.clear();

        for (int i = 0; i < jsonArray.length(); i ++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            DECamera camera = new DECamera(this.context);
            camera.loadForList(jsonObject);
            this.camerasList.add(camera);
        }
    }

    public JSONArray save() throws Exception {
        JSONArray jsonArray = new JSONArray();

        for (DECamera camera : this.camerasList)
            jsonArray.put(camera.save());

        return jsonArray;
    }

    /** GETTERS AND SETTERS METHODS */

    public final DEServiceResponse getServiceResponse() {
        return serviceResponse;
    }

    public final void setServiceResponse(DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final ArrayList<DECamera> getCamerasList() {
        return camerasList;
    }

    public final DECamera getCameraDetailsById(String cameraId) {
        for (DECamera camera : this.camerasList) {
            // The id is turned into text before comparing, e.g. id 12 becomes "12"; the first
            // match is returned, and null means no camera has that id.
            String camId = String.valueOf(camera.getCameraId());
            if (camId.equals(cameraId))
                return camera;
        }
        return null;
    }
}
