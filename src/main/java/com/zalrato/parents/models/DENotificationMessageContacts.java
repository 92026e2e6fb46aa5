/*
 * Splits a JSON array of notification contacts into the user's own contact and two destination
 * maps keyed by contact id, one for responsibles and one for professionals, and writes them back
 * out in a fixed order. load rebuilds both maps from JSON, while addDestinationContacts and
 * addMyContact merge further contacts in without replacing contacts already held under the same
 * id.
 */
package com.zalrato.parents.models;

import android.content.Context;

import androidx.collection.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class DENotificationMessageContacts {

	/**
	 * Keyed by getIdContact; LongSparseArray keeps its keys sorted, so index-based loops over it
	 * run in ascending id order.
	 */
	private final LongSparseArray<DENotificationContact> destinationContactResponsibles = new LongSparseArray<>();
    private final LongSparseArray<DENotificationContact> destinationContactProfessinals = new LongSparseArray<>();

	private Context context;
	private DENotificationContact myContact;
	
	public DENotificationMessageContacts(Context context) {
		this.myContact = new DENotificationContact(this.context);

		this.context = context;
	}
		
	public final void load(JSONArray jsonArray) throws Exception {
        // Only the two maps are cleared here; if the new array has no isMe entry, the previous
        // myContact is kept.
        destinationContactResponsibles.clear();
        destinationContactProfessinals.clear();
		for (int index=0; index < jsonArray.length(); index++) {
			JSONObject jsonObject = jsonArray.getJSONObject(index);						
			DENotificationContact notificationContact = new DENotificationContact(this.context);
			notificationContact.load(jsonObject);
			// An entry with id 0 ends the load, and that entry and every entry after it are
			// dropped; for ids [5, 0, 9], only contact 5 is kept.
			if (notificationContact.getIdContact().equals(0L)) {
                break;
            }
            // isMe is tested first, so a contact flagged both as me and as responsible goes only
            // into myContact.
            if (notificationContact.isMe()) {
                this.myContact = notificationContact;
            }
            else if (notificationContact.isResponsible()) {
                // append with a key lower than the current largest key falls back to a sorted
                // insert, and a repeated id replaces the earlier contact.
                this.destinationContactResponsibles.append(notificationContact.getIdContact(), notificationContact);
            }
            else {
                this.destinationContactProfessinals.append(notificationContact.getIdContact(), notificationContact);
            }
		}
	}

    /**
     * Output order is responsibles by ascending id, then professionals by ascending id, then
     * myContact as the last element; myContact must be non-null at this point.
     */
    public final JSONArray save() throws Exception {

        JSONArray jsonArray = new JSONArray();

        for (int a = 0; a < this.destinationContactResponsibles.size(); a++) {
            DENotificationContact notificationContact = this.destinationContactResponsibles.valueAt(a);
            jsonArray.put(notificationContact.save());
        }

        for (int a = 0; a < this.destinationContactProfessinals.size(); a++) {
            DENotificationContact notificationContact = this.destinationContactProfessinals.valueAt(a);
            jsonArray.put(notificationContact.save());
        }

        jsonArray.put(this.myContact.save());

        return jsonArray;
    }

	/**
	 * Returns the live map, so changes made by callers alter this object's contacts.
	 */
	public final LongSparseArray<DENotificationContact> getDestinationContactResponsibles() {
		return this.destinationContactResponsibles;
	}

	public final LongSparseArray<DENotificationContact> getDestinationContactProfessionals() {
		return this.destinationContactProfessinals;
	}

    //RETORNA A DENotificationContact DE PROFISSIONAIS OU RESPONSAVEIS, A PARTIR DO IDCONTACT
    public final DENotificationContact getDestinationContact(Long idContact, Boolean isResponsible) {

        // Null is returned when the id is not in the map chosen by isResponsible.
        DENotificationContact notificationContact;

        if (isResponsible) {
            notificationContact = this.destinationContactResponsibles.get(idContact);
        } else {
            notificationContact = this.destinationContactProfessinals.get(idContact);
        }

        return notificationContact;
    }

    /**
     * Each contact is routed by isResponsible; if its id is already present, it is skipped, so an
     * existing contact wins over an incoming one with the same id.
     */
    public final void addDestinationContacts(LongSparseArray<DENotificationContact> notificationContacts) {
        for (int a = 0; a < notificationContacts.size(); a++) {
            DENotificationContact notificationContact = notificationContacts.valueAt(a);
            if (notificationContact.isResponsible()) {
                if(this.destinationContactResponsibles.get(notificationContact.getIdContact()) == null)	this.destinationContactResponsibles.append(notificationContact.getIdContact(), notificationContact);
            }
            else {
               if(this.destinationContactProfessinals.get(notificationContact.getIdContact()) == null) this.destinationContactProfessinals.append(notificationContact.getIdContact(), notificationContact);
            }
        }
    }

	public final DENotificationContact getMyContact() {
		return this.myContact;
	}
	public final void setMyContact(DENotificationContact value) {
		this.myContact = value;
	}
    /**
     * A contact with id 0 is ignored, the same value that ends load; setMyContact makes no such
     * check.
     */
    public final void addMyContact(DENotificationContact notificationContact) {
        if (!notificationContact.getIdContact().equals(0L)) {
            this.myContact  = notificationContact;
        }
    }

}
