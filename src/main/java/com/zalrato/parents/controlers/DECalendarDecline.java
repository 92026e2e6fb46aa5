/*
 * Same request as DECalendarConfirm on the same endpoint, but isConfirmed is sent as false, so it
 * records a decline. setIdStudent and setIdEvent must be called first, and the response stays
 * DEServiceResponse(false) until onServiceFinished stores it.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DECalendarDecline extends DEServiceCaller {

    private Long idStudent;
    private Long idEvent;
    private DEServiceResponse response = new DEServiceResponse(false);

    public DECalendarDecline(Activity activity) {
        super(activity,"responsible","confirmEventParticipation");
    }

    public DECalendarDecline(ServiceCallback callback, Activity activity) {
        super(callback, activity,"responsible", "confirmEventParticipation");
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("registerCode",this.getRegisterCode());
        // The ids are boxed Longs; org.json's put with a null value removes the key, so an unset
        // id is left out of the request.
        jsonObject.put("idStudent", idStudent);
        jsonObject.put("idEvent", idEvent);
        jsonObject.put("isConfirmed",false);


        return jsonObject;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject jsonObject) throws Exception {
        this.response = response;
    }

    public final DEServiceResponse getResponse() {
        return response;
    }

    public final Long getIdStudent() {
        return idStudent;
    }

    public final void setIdStudent(Long idStudent) {
        this.idStudent = idStudent;
    }

    public final Long getIdEvent() {
        return idEvent;
    }

    public final void setIdEvent(Long idEvent) {
        this.idEvent = idEvent;
    }

}
