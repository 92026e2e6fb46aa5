/*
 * Calls acceptEnrollment with the register code and the document id set beforehand. Nothing is
 * read back, because onServiceFinished is empty.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

/**
 * Accepts the enrollment contract identified by its document id.
 */
public class DEEnrollmentAccept extends DEServiceCaller {
    /**
     * Stays 0 until setIdDocument is called, and 0 is then sent as it is.
     */
    private long idDocument;

    public DEEnrollmentAccept(Activity activity) {
        super(activity, "responsible", "acceptEnrollment");
    }

    public final void setIdDocument(long idDocument) {
        this.idDocument = idDocument;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameters = new JSONObject();
        parameters.put("registerCode", getRegisterCode());
        parameters.put("idDocument", idDocument);
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception {
    }
}
