/*
 * Builds the gateway call for one service method. The body names the class and method and carries
 * a parameters object that is given a registerCode. It is sent through DEVolleyQueue to
 * DEConnectionManager's base address joined with the gateway path. Subclasses override the
 * protected hooks to change the address, tag, priority or the data placed under "data". The post
 * variants without a parameters argument use getParameters, while the others take the caller's own
 * object.
 */
package com.zalrato.common.volley;

import android.content.Context;

import com.android.volley.Request;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;

import org.json.JSONObject;

public abstract class DEVolleyRequest {
    private String serviceClassName;
    private String serviceMethodName;

    public DEVolleyRequest(String serviceClassName, String serviceMethodName) {
        this.serviceClassName = serviceClassName;
        this.serviceMethodName = serviceMethodName;
    }

    // Referente à classe de addressamento da DEConnectionManager
    protected String getServiceBaseAddress() {
        return DEConnectionManager.getBaseGatewayAddress();
    }

    // Referente à classe de addressamento para o gateway zalrato
    protected String getServicePath() {
        return "services/gateway.php";
    }

    protected String getServiceAddress() {
        // concat adds no separator, so the base address has to end with a slash for the path to
        // join cleanly.
        return getServiceBaseAddress().concat(getServicePath());
    }

    protected String getServiceTag() {
        // Every instance of one subclass shares this tag, so cancel drops all of their pending
        // requests, not just this instance's.
        return getClass().getSimpleName();
    }

    protected Request.Priority getPriority() {
        return Request.Priority.NORMAL;
    }

    protected JSONObject getParameters(Context context) throws Exception {
        JSONObject parameters = getAuthenticationParameters(context, new JSONObject());
        parameters.put("data", getData(context));
        return parameters;
    }

    protected JSONObject getData(Context context) throws Exception {
        JSONObject data = new JSONObject();
        // Default payload when a subclass does not override getData: {"nodata":true}.
        data.put("nodata", true);
        return data;
    }

    protected void cancel(Context context) throws Exception {
        DEVolleyQueue.getInstance(context).cancelRequestsByTag(context, getServiceTag());
    }

    protected JSONObject getAuthenticationParameters(Context context, JSONObject parameters) throws Exception {
        // Keeps a registerCode the caller already set unless it is empty. It writes into the given
        // object, so the caller's JSONObject gains the key.
        if (!parameters.has("registerCode") || parameters.getString("registerCode").isEmpty())
            parameters.put("registerCode", DEUserPreferences.getRegisterCode(context));
        return parameters;
    }

    public void post(Context context, JSONObject parameters, DEVolleyCallback callback) throws Exception {
        JSONObject postBody = new JSONObject();
        postBody.put("class", serviceClassName);
        postBody.put("method", serviceMethodName);
        // The full body has the form {"class":..., "method":..., "parameters":{...,
        // "registerCode":...}} and is sent as a string.
        postBody.put("parameters", getAuthenticationParameters(context, parameters));
        DEVolleyQueue.getInstance(context).doPost(context, getServiceAddress(), postBody.toString(), getServiceTag(), getPriority(), callback);
    }

    public void postJackson(Context context, JSONObject parameters, DEVolleyCallbackJackson callback) throws Exception {
        JSONObject postBody = new JSONObject();
        postBody.put("class", serviceClassName);
        postBody.put("method", serviceMethodName);
        postBody.put("parameters", getAuthenticationParameters(context, parameters));
        DEVolleyQueue.getInstance(context).doPostJackson(context, getServiceAddress(), postBody.toString(), getServiceTag(), getPriority(), callback);
    }

    public void postJackson(Context context, DEVolleyCallbackJackson callback) throws Exception {
        postJackson(context, getParameters(context), callback);
    }

    public void post(Context context, DEVolleyCallback callback) throws Exception {
        post(context, getParameters(context), callback);
    }
}
