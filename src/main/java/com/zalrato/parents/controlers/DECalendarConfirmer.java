/*
 * Sends the participation answer for one calendar destination and, when the call succeeds, updates
 * that destination's status. The answer comes from the status at the time the body is built:
 * PENDING_CONFIRM or CONFIRMED send isConfirmed true, and any other status sends false.
 * onServiceFinished then turns PENDING_CONFIRM into CONFIRMED and any other status into DECLINED.
 * Because both steps read the same field, it must not change between building the request and the
 * response.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DECalendarDestination;

import org.json.JSONObject;

public class DECalendarConfirmer extends DEServiceCaller {

    private DEServiceResponse response = new DEServiceResponse(false);
    /**
     * Shared with the caller and updated in place on success, so the caller sees the new status
     * without reading the response.
     */
    private final DECalendarDestination destination;

    public DECalendarConfirmer(Activity activity, DECalendarDestination destination) {
        super(activity,"calendarService","confirmParticipation");

        this.destination = destination;
    }

    public DECalendarConfirmer(ServiceCallback callback, Activity activity, DECalendarDestination destination) {
        super(callback, activity,"calendarService", "confirmParticipation");

        this.destination = destination;
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/calendar/calendarService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("registerCode",this.getRegisterCode());

        JSONObject data = new JSONObject();
        data.put("idReferenceDestination", destination.getIdReference());
        data.put("idCalendarEvent", destination.getIdEvent());
        // For example, a destination in PENDING_CONFIRM sends true, and a status other than
        // PENDING_CONFIRM or CONFIRMED sends false.
        data.put("isConfirmed",
                destination.getConfirmStatus() == DECalendarDestination.ConfirmStatus.PENDING_CONFIRM ||
                destination.getConfirmStatus() == DECalendarDestination.ConfirmStatus.CONFIRMED);

        jsonObject.put("data", data);

        return jsonObject;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject jsonObject) throws Exception {
        // On a failed response the status stays as it was, so the caller can retry with the same
        // answer.
        if (response.isResponseOk()) {
            if (destination.getConfirmStatus() == DECalendarDestination.ConfirmStatus.PENDING_CONFIRM) {
                destination.setConfirmStatus(DECalendarDestination.ConfirmStatus.CONFIRMED);
            } else {
                destination.setConfirmStatus(DECalendarDestination.ConfirmStatus.DECLINED);
            }
        }
        this.response = response;
    }

    public final DEServiceResponse getResponse() {
        return response;
    }

}
