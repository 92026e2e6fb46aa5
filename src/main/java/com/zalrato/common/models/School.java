/*
 * Immutable record of a school's name, register code and schema name. toString serializes it as a
 * JSON object under the keys name, registerCode and schemaName.
 */
package com.zalrato.common.models;

import com.zalrato.common.bug.DEBug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One school of a multi-login user. toString gives the JSON stored by DEUserPreferences.setSchools.
 */
public class School {

    private final String name;
    private final String registerCode;
    private final String schemaName;

    public School(String name, String registerCode, String schemaName) {
        this.name = name;
        this.registerCode = registerCode;
        this.schemaName = schemaName;
    }

    public String getName() {
        return name;
    }

    public String getRegisterCode() {
        return registerCode;
    }

    public String getSchemaName() {
        return schemaName;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("registerCode", registerCode);
            json.put("schemaName", schemaName);
            // For example, School("North", "R1", "s1") gives
            // {"name":"North","registerCode":"R1","schemaName":"s1"}. A null field is left out,
            // because JSONObject.put with null removes the key.
            return json.toString();
        } catch (JSONException e) {
            new DEBug("School", "toString", e).doReportBug();
            // On a JSONException the caller still gets parseable JSON: an empty object.
            return "{}";
        }
    }
}
