/*
 * Fills a list of DENotificationContact from the getNotificationContactsV2 reply, one per element
 * of its data array, each built with the caller's activity. The list is final and refilled in
 * place on every successful call. getContacts hands out that same list.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DENotificationContact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the message contacts of the responsible: one row per student channel or external channel,
 * each with its unread count. The reply "data" is an array read by DENotificationContact.loadForList.
 */
public class DENotificationContactLoader extends DEServiceCaller {

    private final ArrayList<DENotificationContact> contacts = new ArrayList<>();

    public DENotificationContactLoader(Activity activity) {
        super(activity, "responsible", "getNotificationContactsV2");
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", getRegisterCode());
        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        if (serviceResponse.isResponseOk()) {
            // The list is cleared only on success, so a failed call keeps the previous contacts.
            // Without the clear, a repeated load would append duplicate rows.
            contacts.clear();
            JSONArray array = outputJSON.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                DENotificationContact contact = new DENotificationContact(activity);
                // If loadForList throws partway through, the list keeps the contacts added before
                // that element.
                contact.loadForList(array.getJSONObject(i));
                contacts.add(contact);
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so holders see it change on the next load.
     */
    public final ArrayList<DENotificationContact> getContacts() {
        return contacts;
    }
}
