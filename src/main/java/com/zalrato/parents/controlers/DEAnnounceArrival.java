/*
 * Builds the request body for the geoLocationService createFakeTrip call, sent to the
 * arrivingAtSchool endpoint, from the default car and gate stored for the login and the students
 * placed in selectedStudents. The body always carries isResponsibleAnnounceArrival true and the
 * register code. The response is not read.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DECarData;
import com.zalrato.parents.models.DEGateData;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.models.DEStudentData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEAnnounceArrival extends DEServiceCaller {

    /**
     * Filled by the caller before the request is built; when it is empty, no idStudents field is
     * sent.
     */
    public ArrayList<DEStudentData> selectedStudents = new ArrayList<DEStudentData>();

    public DEAnnounceArrival(Activity activity) {
        super(activity,"geoLocationService","createFakeTrip");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/arrivingAtSchool/geoLocationService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject jsonObject = new JSONObject();

        DECarData carData = DELogin.getDefaultCar(activity);
        // The car and gate ids are sent only when a default is stored; a null default just leaves
        // the key out.
        if (carData != null) {
            jsonObject.put("idCar", carData.getIdCar());
        }

        DEGateData gateData = DELogin.getDefaultGate(activity);
        if (gateData != null) {
            jsonObject.put("idGate", gateData.getIdGate());
        }

        if (!selectedStudents.isEmpty()) {
            // A single entry with id 0 counts as no selection and sends no list, while ids 5 and 0
            // together send both ids.
            if (!(selectedStudents.size() == 1 && selectedStudents.get(0).getIdStudent() == 0)) {
                JSONArray studentList = new JSONArray();
                for (DEStudentData data : selectedStudents) {
                    studentList.put(data.getIdStudent());
                }
                jsonObject.put("idStudents", studentList);
            }

        }
        jsonObject.put("isResponsibleAnnounceArrival",true);
        jsonObject.put("registerCode",this.getRegisterCode());

        return jsonObject;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject jsonObject) throws Exception {

    }
}
