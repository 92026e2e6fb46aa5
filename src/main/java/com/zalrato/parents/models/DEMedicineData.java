/*
 * Models one medicine scheduled for a student: name, dose, presentation, start and end dates, a
 * list of dosing times and an attached image. load fills it from a server JSON object and save
 * builds the JSON sent back, so the two must keep the same key names. The constructor gives every
 * field a non-null default, with both ids at zero.
 */
package com.zalrato.parents.models;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEMedicineData {

    private DEServiceResponse serviceResponse;
    private Long idStudent;
    private Long idMedicine;
    private DEMedicinePresentation presentation;
    private String name;
    private String dose;
    private DEDate startDate;
    private DEDate endDate;
    private final ArrayList<DETime> timeList;
    private String mediaURL;
    private DEImage image;


    public DEMedicineData() {
        this.serviceResponse = null;

        // An idMedicine of 0 marks a record that has no server id yet, and save relies on this to
        // leave the id out.
        this.idMedicine = this.idStudent = 0L;
        this.presentation = new DEMedicinePresentation();
        this.name = this.dose = "";
        this.startDate = new DEDate();
        this.endDate = new DEDate();
        this.timeList = new ArrayList<DETime>();
        this.image = new DEImage();
        this.mediaURL = "";

        this.serviceResponse = new DEServiceResponse(true);
    }

    /**
     * The student id comes from the caller, not the JSON. medicineName, dose, idPresentation,
     * presentationName, startDate, endDate and times are required, because the get methods throw
     * when a key is absent. idMedicine, mediaURL and idMedia are optional.
     */
    public final void load(Long idStudent, JSONObject jobj) throws Exception {
        this.setIdStudent(idStudent);
        this.setIdMedicine(jobj.has("idMedicine")?jobj.getLong("idMedicine"):0L);
        this.setName(jobj.getString("medicineName"));
        this.setDose(jobj.getString("dose"));
        this.setPresentation(new DEMedicinePresentation(jobj.getInt("idPresentation"), jobj.getString("presentationName")));
        this.setStartDate(new DEDate(jobj.getString("startDate")));
        this.setEndDate(new DEDate(jobj.getString("endDate")));

        this.mediaURL = jobj.has("mediaURL")?jobj.getString("mediaURL") : "";
        // Without idMedia, the image keeps whatever id it already had.
        if(jobj.has("idMedia")) this.image.setIdMedia(jobj.getInt("idMedia"));
        
        // Times are appended to the existing list, not replaced, so a reused instance needs
        // clearTimeList first. Two entries loaded twice would leave four.
        final JSONArray times = jobj.getJSONArray("times");
        for (int t = 0; t < times.length(); t++) {
            this.addTime(new DETime(times.getString(t)));
        }
    }

    /**
     * Reads only idMedicine, which must be present, and leaves every other field as it was.
     */
    public final void loadID(JSONObject jobj) throws Exception {
        this.setIdMedicine(jobj.getLong("idMedicine"));
    }

    /**
     * idStudent and mediaURL are always written. idMedicine is written only when non-zero, so a
     * new medicine with id 0 is sent without one.
     */
    public final JSONObject save() throws Exception {
        JSONObject jobj = new JSONObject();
        jobj.put("idStudent", this.getIdStudent());
        if(this.idMedicine != 0L) jobj.put("idMedicine", this.getIdMedicine());
        jobj.put("medicineName", this.getName());
        jobj.put("dose", this.getDose());
        jobj.put("idPresentation", this.getPresentation().getId());
        jobj.put("presentationName", this.getPresentation().getName());
        jobj.put("startDate", this.getStartDate().toString());
        jobj.put("endDate", this.getEndDate().toString());
        jobj.put("mediaURL", this.mediaURL);

        final JSONArray array = new JSONArray();
        for (DETime time : this.getTimeList()) {
            array.put(time.toString());
        }
        jobj.put("times", array);

        // image starts non-null and load never clears it, so this block runs unless setImage(null)
        // was called, and it always labels the media as JPEG.
        if(this.image != null) {
            jobj.put("mimeType", "image/jpeg");
            jobj.put("idMedia", this.image.getIdMedia());
        }
        return jobj;
    }

    public final DEServiceResponse getServiceResponse() {
        return this.serviceResponse;
    }

    public final void setServiceResponse(DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final Long getIdStudent() {
        return this.idStudent;
    }

    public final void setIdStudent(Long idStudent) {
        this.idStudent = idStudent;
    }

    public final Long getIdMedicine(){
        return this.idMedicine;
    }

    public final void setIdMedicine(Long idMedicine) {
        this.idMedicine = idMedicine;
    }

    public final DEMedicinePresentation getPresentation() {
        return this.presentation;
    }

    public final void setPresentation(DEMedicinePresentation presentation) {
        this.presentation = presentation;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getDose() {
        return this.dose;
    }

    public final void setDose(String dose) {
        this.dose = dose;
    }

    public final DEDate getStartDate() {
        return this.startDate;
    }

    public final void setStartDate(DEDate startDate) {
        this.startDate = startDate;
    }

    public final DEDate getEndDate() {
        return this.endDate;
    }

    public final void setEndDate(DEDate endDate) {
        this.endDate = endDate;
    }

    public final ArrayList<DETime> getTimeList() {
        return this.timeList;
    }

    /**
     * The list itself is final; only its contents change, through addTime and clearTimeList.
     */
    public final void addTime(DETime time) {
        this.timeList.add(time);
    }

    public final void clearTimeList() {
        this.timeList.clear();
    }

    public final DEImage getImage() {
        return this.image;
    }

    public final void setImage(DEImage image) {
        this.image = image;
    }

    public String getMediaURL() {
        return this.mediaURL;
    }
}
