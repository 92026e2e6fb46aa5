package com.zalrato.parents.models;

import android.content.Context;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

/**
 * One reply of the notifications service: the contacts of the conversation and a page of its
 * messages.
 */
public class DENotification {

    private DEServiceResponse serviceResponse = new DEServiceResponse(true);
    private final DENotificationMessageContacts contacts;
    private final DENotificationMessages messages = new DENotificationMessages();

    public DENotification(Context context) {
        this.contacts = new DENotificationMessageContacts(context);
    }

    /**
     * A missing "contacts" or "messages" array reads as empty.
     */
    public final void load(JSONObject jsonObject) throws Exception {
        JSONSafe jsonSafe = new JSONSafe(jsonObject);
        this.contacts.load(jsonSafe.getJSONArray("contacts"));
        this.messages.load(jsonSafe.getJSONArray("messages"));
    }

    public final DEServiceResponse getServiceResponse() {
        return this.serviceResponse;
    }

    public final void setServiceResponse(DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public final DENotificationMessageContacts getContacts() {
        return this.contacts;
    }

    public final DENotificationMessages getMessages() {
        return this.messages;
    }
}
