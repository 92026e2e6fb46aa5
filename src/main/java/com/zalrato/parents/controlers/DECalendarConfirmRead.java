/*
 * Sends a confirmRead request to the calendar service with the event's id nested under data next
 * to the register code, then keeps the response so callers can check the outcome through
 * getResponse.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DECalendarEvent2;

import org.json.JSONObject;

// Informa a escola que realmente leu o evento
public class DECalendarConfirmRead extends DEServiceCaller {

    /**
     * Holds DEServiceResponse(false) until onServiceFinished stores the real response.
     */
    private DEServiceResponse response = new DEServiceResponse(false);
    /**
     * Fixed at construction; only its id is read when the body is built.
     */
    private final DECalendarEvent2 event;

    public DECalendarConfirmRead(Activity activity, DECalendarEvent2 event) {
        super(activity,"calendarService","confirmRead");

        this.event = event;
    }

    public DECalendarConfirmRead(ServiceCallback callback, Activity activity, DECalendarEvent2 event) {
        super(callback, activity,"calendarService", "confirmRead");

        this.event = event;
    }

    @Override
    protected String getServiceAddress() {
        // Points the call at the calendar endpoint that the other calendar service callers in this
        // package also use.
        return DEConnectionManager.getBaseGatewayAddress() + "services/calendar/calendarService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("registerCode",this.getRegisterCode());

        JSONObject data = new JSONObject();
        data.put("idCalendarEvent", event.getIdEvent());

        jsonObject.put("data", data);

        return jsonObject;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject jsonObject) throws Exception {
        // The event object itself is not changed here; callers read the result from getResponse.
        this.response = response;
    }

    public final DEServiceResponse getResponse() {
        return response;
    }

}
