/*
 * Holds the outcome of a service call, an ok flag plus an optional DEServiceError, and round-trips
 * both through JSON with save and load.
 */
package com.zalrato.common.services;

import com.zalrato.common.error.DEServiceError;

import org.json.JSONObject;

public class DEServiceResponse {

    private DEServiceError serviceError;
    /**
     * Defaults to false, so the error constructor, and a JSON constructor whose load fails, both
     * give a not-ok response.
     */
    private Boolean response = false;

    public DEServiceResponse(JSONObject jsonObject) {
        try {
            // Load failures are printed and swallowed; the fields keep whatever load set before it
            // threw.
            load(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DEServiceResponse(Boolean response) {
        this.response = response;
    }

    public DEServiceResponse(DEServiceError error) {
        this.serviceError = error;
    }

    public final Boolean isResponseOk() {
        return response;
    }

    public final void setResponse(Boolean response) {
        this.response = response;
    }

    public final DEServiceError getServiceError() {
        return this.serviceError;
    }

    public final void setServiceError(DEServiceError serviceError) {
        // Clearing the error marks the response ok; setting one marks it failed.
        this.setResponse((serviceError == null));
        this.serviceError = serviceError;
    }

    public final JSONObject save() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("response", this.response);
        jsonObject.put("serviceError", this.serviceError.save());
        return jsonObject;
    }

    public final void load(JSONObject jsonObject) throws Exception {
        // Both keys are required; a missing serviceError throws after response has already been
        // assigned.
        this.response = jsonObject.getBoolean("response");
        this.serviceError = new DEServiceError(jsonObject.getJSONObject("serviceError"));
    }
}
