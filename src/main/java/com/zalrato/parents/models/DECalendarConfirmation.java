/*
 * Holds one student's confirmation entry for a calendar event, read from and written to JSON under
 * the same four keys so that the output of save can be loaded again. load uses the strict
 * JSONObject getters, which throw when a key is missing or has the wrong type.
 */
package com.zalrato.parents.models;

import org.json.JSONObject;

public class DECalendarConfirmation {
    private Long idStudent;
    private String name;
    private Boolean isConfirmed;
    private Boolean isNew;

    public void load(JSONObject confirmation) throws Exception {
        setIdStudent(confirmation.getLong("idStudent"));
        setName(confirmation.getString("name"));
        setIsConfirmed(confirmation.getBoolean("isConfirmed"));
        setIsNew(confirmation.getBoolean("isNew"));
    }

    public JSONObject save() throws Exception {
        JSONObject confirmation = new JSONObject();
        confirmation.put("idStudent", getIdStudent());
        confirmation.put("name", getName());
        // On an object that was never loaded these values are null. JSONObject.put with a null
        // value removes the key, so calling load on that output would throw.
        confirmation.put("isConfirmed", isConfirmed());
        confirmation.put("isNew", isNew());

        return confirmation;
    }

    public final Long getIdStudent() {
        return idStudent;
    }

    public final void setIdStudent(Long idStudent) {
        this.idStudent = idStudent;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final Boolean isConfirmed() {
        return isConfirmed;
    }

    public final void setIsConfirmed(Boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public final Boolean isNew() {
        return this.isNew;
    }

    public final void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }
}
