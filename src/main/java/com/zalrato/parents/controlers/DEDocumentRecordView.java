/*
 * Calls setDocumentAsRead with the document's id. When the server answers ok, it marks the same
 * DEDocument instance as read, so screens holding that object see the change. A failed reply
 * leaves the flag as it was.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEDocument;

import org.json.JSONObject;

/**
 * Records that the user opened a document, and marks it as read once the server confirms.
 */
public class DEDocumentRecordView extends DEServiceCaller {
    /**
     * The caller's own instance, so the read flag is written to it directly.
     */
    private final DEDocument document;

    public DEDocumentRecordView(Activity activity, DEDocument document) {
        super(activity, "responsible", "setDocumentAsRead");
        this.document = document;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameters = new JSONObject();
        parameters.put("registerCode", getRegisterCode());
        parameters.put("idSchoolDocument", document.getIdSchoolDocument());
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception {
        if (response.isResponseOk()) {
            document.setIsRead(true);
        }
    }
}
