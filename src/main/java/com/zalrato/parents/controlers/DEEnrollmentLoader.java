/*
 * Fetches the enrollment contract through the getEnrollment service and exposes it through
 * getEnrollment(). It starts with an empty DEEnrollment, so reads made before any reply never
 * return null. A failed reply keeps whatever enrollment was held before.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEEnrollment;

import org.json.JSONObject;

/**
 * Loads the enrollment contract the responsible has to read or accept.
 */
public class DEEnrollmentLoader extends DEServiceCaller {
    private DEEnrollment enrollment;

    public DEEnrollmentLoader(Activity activity) {
        super(activity, "responsible", "getEnrollment");
        this.enrollment = new DEEnrollment();
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameters = new JSONObject();
        parameters.put("registerCode", getRegisterCode());
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception {
        if (response.isResponseOk()) {
            // The reply is parsed into a fresh object and assigned only after load returns. If
            // parsing throws, the previous enrollment stays whole instead of half-filled.
            DEEnrollment loaded = new DEEnrollment();
            loaded.load(data.getJSONObject("data"));
            this.enrollment = loaded;
        }
    }

    public final DEEnrollment getEnrollment() {
        return enrollment;
    }

    /**
     * Lets the caller swap in an enrollment; it is replaced by the next successful load.
     */
    public final void setEnrollment(DEEnrollment enrollment) {
        this.enrollment = enrollment;
    }
}
