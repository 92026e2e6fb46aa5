/*
 * Same pair of outcome handlers, but the response body arrives as a Jackson JsonNode instead of
 * org.json.
 */
package com.zalrato.common.volley;

import com.zalrato.common.services.DEServiceResponse;
import com.fasterxml.jackson.databind.JsonNode;

public interface DEVolleyCallbackJackson {

    void onRequestResponse(DEServiceResponse serviceResponse, JsonNode jsonResult) throws Exception;

    void onRequestError(Exception e) throws Exception;
}
