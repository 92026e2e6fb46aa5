/*
 * Sends a file message, referenced by a server file path, to a student's notification channel
 * through "sendNotificationV2". Call setDestination before the request is built, since the
 * parameters read the contact's ids. On success the notification id and media URL from the server
 * are copied into the same message object, and its image is marked completed.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.models.DENotificationContact;
import com.zalrato.parents.models.DENotificationMessage;

import org.json.JSONObject;

public class DENotificationFilePost extends DEServiceCaller
{
    /**
     * The caller's message object; it is updated in place on success, so anything holding it sees
     * the new id and URL.
     */
    private final DENotificationMessage message;

    /**
     * Must be set before getInputServiceParameter runs, where it is dereferenced without a check.
     */
    private DENotificationContact destination;

    //region Overridden Methods
    public DENotificationFilePost(Activity activity, DENotificationMessage message)
    {
        super(activity, "responsible", "sendNotificationV2");
        this.message = message;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception
    {
        JSONObject data = new JSONObject();
        data.put("idStudent", destination.getIdContact());
        data.put("idNotificationChannel", destination.getIdNotificationChannel());
        data.put("mimeType", message.getMimeType());
        data.put("filePath", message.getFilePath());

        String fileName = message.getOriginalFileName();
        // A null or empty name is left out of the request rather than sent as an empty value.
        if(fileName != null && !fileName.isEmpty())
            data.put("originalFileName", fileName);

        // Only a positive id marks the message as a reply; null or 0 sends an ordinary message.
        if(message.getIdNotificationMessageAnswered() != null && message.getIdNotificationMessageAnswered() > 0)
            data.put("idNotificationMessageAnswered", message.getIdNotificationMessageAnswered());

        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", this.getRegisterCode());
        parameter.put("data", data);

        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        // A refused send leaves the message as it was; the screen reports the response.
        if (!response.isResponseOk())
            return;
        JSONObject jsonObject = data.getJSONObject("data");

        message.setIdMessage(jsonObject.getLong("idNotification"));
        message.setMediaUrl(jsonObject.getString("mediaURL"));
        message.getImage().setServiceStatus(DEServiceStatus.COMPLETED);
    }
    //endregion

    //region setters and getters
    public final void setDestination(DENotificationContact destination)
    {
        this.destination = destination;
    }
    //endregion
}
