/*
 * Holds a student's medicines together with the medicine time-limit settings: whether limits are
 * on and which times are allowed. load replaces both lists from one JSON object. save writes back
 * only the time-limit settings, not the medicines.
 */
package com.zalrato.parents.models;

import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DETime;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DEMedicineDataList {

    private DEServiceResponse serviceResponse;
    private Long idStudent;
    private ArrayList<DEMedicineData> medicineDataList;
    /**
     * These fields are public, so callers can change the limit flag and time list directly, and
     * save reads them as they are when it is called.
     */
    public boolean enableTimeLimits;
    public ArrayList<DETime> availableTimes;

    public DEMedicineDataList() {
        this.serviceResponse = null;

        this.idStudent = 0L;
        this.enableTimeLimits = false;
        this.availableTimes = new ArrayList<DETime>();
        this.medicineDataList = new ArrayList<DEMedicineData>();

        this.serviceResponse = new DEServiceResponse(true);
    }

    public final DEServiceResponse getServiceResponse() {
        return this.serviceResponse;
    }

    public final void setServiceResponse(DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final ArrayList<DEMedicineData> getList() {
        return this.medicineDataList;
    }

    public final void setList(ArrayList<DEMedicineData> medicineDataList) {
        this.medicineDataList = medicineDataList;
    }

    public final void add(DEMedicineData newDataMedicine) {
        this.medicineDataList.add(newDataMedicine);
    }

    public final void load(Long idStudent, JSONObject jobj) throws Exception {
        this.setIdStudent(idStudent);

        // medicineTimeLimits, its isEnabled flag and its times array are required and throw if
        // missing, before either list is cleared.
        JSONObject medConfig  = jobj.getJSONObject("medicineTimeLimits");
        this.enableTimeLimits = medConfig.getBoolean("isEnabled");
        final JSONArray times = medConfig.getJSONArray("times");
        this.availableTimes.clear();
        for (int time = 0; time < times.length(); time++) {
            this.availableTimes.add(new DETime(times.getString(time)));
        }

        this.medicineDataList.clear();
        // studentMedicines is optional; when it is absent, the medicine list stays empty after the
        // clear above. Each entry gets this list's student id, and a failing entry aborts the load
        // with the list partly filled.
        if(jobj.has("studentMedicines")) {
            final JSONArray medicines = jobj.getJSONArray("studentMedicines");
            for (int idx = 0; idx < medicines.length(); idx++) {
                final DEMedicineData medicine = new DEMedicineData();
                medicine.load(this.getIdStudent(), medicines.getJSONObject(idx));
                this.add(medicine);
            }
        }
    }


    /**
     * Example: limits enabled with two allowed times gives {medicineTimeLimits: {isEnabled: true,
     * times: [two strings]}}. No medicine data or student id is included.
     */
    public final JSONObject save() throws Exception {
        JSONObject jobj = new JSONObject();
        JSONObject config = new JSONObject();

        config.put("isEnabled", this.enableTimeLimits);
        JSONArray times = new JSONArray();
        for (DETime time : this.availableTimes) {
            times.put(time.toString());
        }

        config.put("times", times);
        jobj.put("medicineTimeLimits", config);

        return jobj;
    }


    public final Long getIdStudent() {
        return this.idStudent;
    }

    public final void setIdStudent(Long idStudent) {
        this.idStudent = idStudent;
    }

}
