/*
 * Receives a request's outcome: the service response with its org.json body, or the failure.
 */
package com.zalrato.common.volley;

import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public interface DEVolleyCallback {

    void onRequestResponse(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception;

    void onRequestError(Exception e) throws Exception;
}
