/*
 * Sends a plain-text message to a student's notification channel through "sendNotificationV2",
 * with the text in the "bytes" field. The reply target is tied to the text: setMessage(String)
 * clears it and setMessage(String, long) sets it, so the last call decides whether the message is
 * a reply. Call setDestinationContact before the request is built. The response is not read.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DENotificationContact;

import org.json.JSONObject;

public class DENotificationMessagePost extends DEServiceCaller
{
    private DENotificationContact destinationContact;
    private String message;
    /**
     * 0 means not a reply; only a positive value is sent.
     */
    private long messageAnsweredId = 0;

    //region overridden methods
    public DENotificationMessagePost(Activity context)
    {
        super(context, "responsible", "sendNotificationV2");
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception
    {
        JSONObject data = new JSONObject();
        data.put("idStudent", destinationContact.getIdContact());
        data.put("idNotificationChannel", destinationContact.getIdNotificationChannel());
        data.put("mimeType", "text/plain");
        // A null text leaves the key out, since org.json's put with a null value removes the key.
        data.put("bytes", message);
        if(messageAnsweredId > 0)
            data.put("idNotificationMessageAnswered", messageAnsweredId);

        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", this.getRegisterCode());
        parameter.put("data", data);

        return parameter;
    }

    /**
     * The server's reply is not kept, so no message id comes back through this class.
     */
    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        //do nothing
    }
    //endregion

    //region public methods

    //region getters and setters
    public final DENotificationContact getDestinationContact()
    {
        return destinationContact;
    }

    public final void setDestinationContact(DENotificationContact destinationContact)
    {
        this.destinationContact = destinationContact;
    }

    public final String getMessage()
    {
        return message;
    }

    public final void setMessage(String message)
    {
        this.message = message;
        this.messageAnsweredId = 0;
    }

    public final void setMessage(String message, long messageAnswered)
    {
        this.message = message;
        this.messageAnsweredId = messageAnswered;
    }
    //endregion

    //endregion
}
