/*
 * Loads notification messages for one student and channel through "getNotificationsV2", asking for
 * signed URLs. Paging is by message id: setMessagesBefore and setMessagesAfter each set one bound
 * and reset the other to 0, and setMessagesAfterAnswered sets both. A bound of 0 is left out of
 * the request. Call setFromContact first; its search term, when present, is sent as a filter. Each
 * finished call builds a fresh DENotification, so getNotification reflects only the latest
 * response.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DENotification;
import com.zalrato.parents.models.DENotificationContact;

import org.json.JSONObject;

public class DENotificationMessageLoader extends DEServiceCaller
{
    private DENotification notification;
    DENotificationContact fromContact;
    /**
     * Zero means no bound and keeps the matching key out of the request.
     */
    private Long messagesBefore = 0L;
    private Long messagesAfter = 0L;


    //region Overriden methods
    public DENotificationMessageLoader(Activity activity)
    {
        super(activity, "responsible", "getNotificationsV2");
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception
    {
        JSONObject parameters  = new JSONObject();

        parameters.put("registerCode", this.getRegisterCode());
        parameters.put("forStudentId", fromContact.getIdContact());
        parameters.put("forChannelId", fromContact.getIdNotificationChannel());
        parameters.put("returnSignedURL", true);

        // Example: messagesBefore 120 with messagesAfter 0 sends only "messagesBefore": 120.
        if(!messagesBefore.equals(0L))
            parameters.put("messagesBefore", this.messagesBefore);

        if(!messagesAfter.equals(0L))
            parameters.put("messagesAfter", this.messagesAfter);

        String search = fromContact.getSearchTerm();
        if(search != null && !search.isEmpty())
            parameters.put("search", search);

        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        // A failed response still replaces the previous notification, with an empty one that
        // carries the response.
        notification = new DENotification(activity);
        notification.setServiceResponse(response);

        if(response.isResponseOk())
            notification.load(data.getJSONObject("data"));
    }
    //endregion

    //region public methods

    //region getters and setters
    public final DENotification getNotification()
    {
        // Before any call has finished, this returns an empty notification instead of null,
        // created once and kept.
        if(notification == null)
            notification = new DENotification(activity);

        return notification;
    }

    public final void setFromContact(DENotificationContact fromContact)
    {
        this.fromContact = fromContact;
    }

    public final void setMessagesBefore(Long messagesBefore)
    {
        this.messagesBefore = messagesBefore;
        this.messagesAfter = 0L;
    }

    public final void setMessagesAfter(Long lastReadNotificationId)
    {
        this.messagesAfter = lastReadNotificationId;
        this.messagesBefore = 0L;
    }

    /**
     * Both bounds are kept, unlike the other two setters, so both keys are sent when both are
     * non-zero.
     */
    public final void setMessagesAfterAnswered(Long messagesBefore, Long messagesAfter)
    {
        this.messagesBefore = messagesBefore;
        this.messagesAfter = messagesAfter;
    }
    //endregion

    //endregion
}
