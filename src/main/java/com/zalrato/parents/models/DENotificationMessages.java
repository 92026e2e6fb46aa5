/*
 * Keeps notification messages in a map keyed by message id, fills it from a JSON array and writes
 * it back as an array in ascending id order. addMessageList merges another batch, and existing
 * messages win when ids collide.
 */
package com.zalrato.parents.models;

import androidx.collection.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class DENotificationMessages {

	private LongSparseArray<DENotificationMessage> messageList = new LongSparseArray<>();
	
	
	/**
	 * The list is not cleared first, so repeated loads accumulate messages; a repeated id replaces
	 * the earlier message.
	 */
	public final void load(JSONArray jsonArray) throws Exception {
		for (int index=0; index < jsonArray.length(); index++) {
			JSONObject jsonObject = jsonArray.getJSONObject(index);
			DENotificationMessage notificationMessage = new DENotificationMessage();
			notificationMessage.load(jsonObject);
            this.messageList.append(notificationMessage.getIdMessage(), notificationMessage);
		}
	}

    public final JSONArray save() throws Exception {

        JSONArray jsonArray = new JSONArray();

        for (int a = 0; a < this.messageList.size(); a++) {
            DENotificationMessage notificationMessage = this.messageList.valueAt(a);
            jsonArray.put(notificationMessage.save());
        }

        return jsonArray;
    }

	
	public final LongSparseArray<DENotificationMessage> getMessageList() {
		return this.messageList;
	}

	/**
	 * Stores the given array itself, so later changes made through either reference are shared.
	 */
	public final void setMessageList(LongSparseArray<DENotificationMessage> messageList) {
		this.messageList = messageList;
	}

	public final void addMessageList(LongSparseArray<DENotificationMessage> messageList) {

        if (messageList.size() > 0) {
            // When the current list is empty, the incoming array is adopted as it is rather than
            // copied, so it becomes this object's list.
            if (this.messageList.size() == 0) {
                setMessageList(messageList);
            } else {
                for (int a = 0; a < messageList.size(); a++) {
                    DENotificationMessage notificationMessage = messageList.valueAt(a);
                    // Only ids not yet held are added; a message already present is never
                    // overwritten.
                    if (this.messageList.get(notificationMessage.getIdMessage()) == null) {
                        this.messageList.append(notificationMessage.getIdMessage(), notificationMessage);
                    }
                }
            }
        }
    }
}
