/*
 * Tells the server, through "confirmReadNotificationsV2", the last notification id read on one
 * student's channel. Call setContact and setIdNotification before the request is built. The
 * response is ignored.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DENotificationContact;

import org.json.JSONObject;

public class DENotificationReadConfirmation extends DEServiceCaller
{
    private DENotificationContact contact;
    private Long idNotification;

    public DENotificationReadConfirmation(Activity context)
    {
        super(context, "responsible", "confirmReadNotificationsV2");
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception
    {
        JSONObject parameter  = new JSONObject();

        parameter.put("registerCode", this.getRegisterCode());
        parameter.put("forStudentId", contact.getIdContact());
        parameter.put("forChannelId", contact.getIdNotificationChannel());
        // A null id leaves the key out of the request, since org.json's put with a null value
        // removes the key.
        parameter.put("idLastNotification", this.idNotification);

        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        //do nothing
    }

    //region getters and setets
    public final void setContact(DENotificationContact contact)
    {
        this.contact = contact;
    }

    public final void setIdNotification(Long idNotification)
    {
        this.idNotification = idNotification;
    }
    //endregion
}
