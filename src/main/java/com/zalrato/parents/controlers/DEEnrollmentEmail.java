/*
 * Sends the register code and an address to sendEnrollmentEmail so the contract is mailed there.
 * The reply needs no handling, so onServiceFinished is empty.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEEmail;

import org.json.JSONObject;

/**
 * Sends the enrollment contract to an e-mail address.
 */
public class DEEnrollmentEmail extends DEServiceCaller {
    /**
     * setEmail must run before the parameters are built; while this is null, email.getEmail()
     * throws a NullPointerException.
     */
    private DEEmail email;

    public DEEnrollmentEmail(Activity activity) {
        super(activity, "responsible", "sendEnrollmentEmail");
    }

    public final void setEmail(DEEmail email) {
        this.email = email;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameters = new JSONObject();
        parameters.put("registerCode", getRegisterCode());
        parameters.put("email", email.getEmail());
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception {
    }
}
