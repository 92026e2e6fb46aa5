/*
 * Loads the medicine list for one student through "responsible/getStudentMedicinesV2". The caller
 * sets the student id with setIdStudent before the request is built. The result and the response
 * status are held in the list returned by getMedicineDataList.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEMedicineDataList;

import org.json.JSONObject;

public class DEMedicineDataLoader extends com.zalrato.common.services.DEServiceCaller {

    /**
     * Sent as 0 unless setIdStudent is called first.
     */
    private Long idStudent = (long)0;

    private final DEMedicineDataList medicineDataList = new DEMedicineDataList();

    public DEMedicineDataLoader(final Activity activity) {
        super(activity, "responsible", "getStudentMedicinesV2");
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {

        JSONObject parameters = new JSONObject();
        parameters.put("registerCode", getRegisterCode());
        parameters.put("idStudent", idStudent);
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {

        // The response is stored even on failure, so the list can report the error.
        medicineDataList.setServiceResponse(serviceResponse);

        if (serviceResponse.isResponseOk()) {
            // The student id is handed to the list along with the data, tying the loaded entries
            // to that student.
            medicineDataList.load(idStudent, jsonResult.getJSONObject("data"));
        }

    }

    public final DEMedicineDataList getMedicineDataList() {
        return medicineDataList;
    }

    public final void setIdStudent(Long idStudent) {
        this.idStudent = idStudent;
    }

    public final Long getIdStudent() {
        return idStudent;
    }
}
