/*
 * Sends POST requests through one shared Volley queue. Each body passes through
 * DECriptonico.encryptByteArray and each reply through DECriptonico.decryptByteArray before parsed
 * JSON goes to a callback. getInstance gives one instance per process and calls
 * DECriptonico.prepare once; the request type and app cookie name are read from preferences only
 * when that instance is built. Replies are handled inside parseNetworkResponse, which Volley runs
 * on its network thread, so success callbacks arrive there while errors come through the error
 * listener on the main thread. A Set-Cookie segment naming the app cookie goes to
 * DEConnectionManager.setJWTCookie, and each request's Cookie header comes from
 * DEUserPreferences.getJWT.
 */
package com.zalrato.common.volley;

import android.content.Context;
import android.webkit.CookieManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.zalrato.common.cripto.DECriptonico;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.util.DEDateTime;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DEVolleyQueue {
    private RequestQueue mRequestQueue;
    private static DEVolleyQueue mInstance = null;
    private String requestType;
    private String appCookie;

    private DEVolleyQueue(Context context) {
        // Sets mRequestQueue here, so later getRequestQueue calls return this queue and ignore the
        // context they are given.
        mRequestQueue = getRequestQueue(context);
        requestType = DEUserPreferences.getRequestType(context);
        appCookie = DEUserPreferences.getAppCookie(context);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. prepare runs only on
     * the call that builds it, and an exception from it reaches that caller.
     */
    public static synchronized DEVolleyQueue getInstance(Context context) throws Exception {
        if (mInstance == null) {
            mInstance = new DEVolleyQueue(context);
            DECriptonico.prepare();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            // The application context keeps the queue from holding on to an activity.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mRequestQueue;
    }

    public void cancelRequestsByTag(Context context, Object tag) {
        getRequestQueue(context).cancelAll(tag);
    }

    public void cancelAllRequests(Context context) {
        // The filter accepts every request, so everything queued or running is cancelled, whatever
        // its tag.
        getRequestQueue(context).cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    private void loadResponseCookie(NetworkResponse response) {
        String cookieData =  response.headers.get("Set-Cookie");

        // Returns without touching the CookieManager unless the header mentions the app cookie
        // name.
        if (cookieData == null || !cookieData.contains(appCookie))
            return;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Clears every cookie the CookieManager holds before the matching segment is handed on.
        cookieManager.removeAllCookies(null);
        try {
            String cookieToGo = "";
            // Keeps the last "; "-separated segment that contains the name. For "x=1; app=abc;
            // Path=/" with appCookie "app", the result is "app=abc".
            String[] cookies = cookieData.split("; ");
            for (String c : cookies) {
                if (c.contains(appCookie))
                    cookieToGo = c;
            }
            if (!cookieToGo.isEmpty()) {
                DEConnectionManager.setJWTCookie(cookieToGo);
            }
        } catch (NullPointerException ex) {

        }
    }

    public void doPost(final Context context, String url, final String postBody, final Object tag, final Request.Priority priority,
                       final DEVolleyCallback callback) throws Exception {

        Request request = new Request<byte[]>(Request.Method.POST, url,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            notifyOnErrorResponse(error, callback);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }) {

            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                try {
                    loadResponseCookie(response);
                    // If decrypting, or JSON parsing in notifyOnResponse, throws, the catch below
                    // turns it into a ParseError. Volley hands that to the error listener, so
                    // callback.onRequestError receives it.
                    String responseString = new String(DECriptonico.decryptByteArray(response.data));
                    notifyOnResponse(responseString, callback);
                    // The callback has already run, so the success value only reaches the empty
                    // deliverResponse.
                    return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return Response.error(new ParseError(ex));
                }
            }

            @Override
            protected void deliverResponse(byte[] response) {
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // A null body from the catch below makes Volley send the POST with no body.
                    return DECriptonico.encryptByteArray(postBody.getBytes());
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of the request body");
                    uee.printStackTrace();
                    return null;
                }
            }

            @Override
            public Priority getPriority() {
                return priority;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when the request is sent, so the Cookie header carries the JWT
                // stored at that moment, not the one stored when doPost ran.
                return buildHeaders(context);
            }

            @Override
            public String getBodyContentType() {
                // The body is the byte array from encryptByteArray, not the JSON string itself.
                return "application/octet-stream";
            }
        };

        // 30 segundos de timeout
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));

        // The tag lets cancelRequestsByTag drop this request; DEVolleyRequest passes its class
        // simple name.
        request.setTag(tag);
        doRequest(context, request);
    }

    /**
     * Same flow as doPost, except that the reply is parsed with Jackson into a JsonNode and errors
     * go straight to callback.onRequestError.
     */
    public void doPostJackson(final Context context, String url, final String postBody, final Object tag, final Request.Priority priority,
                              final DEVolleyCallbackJackson callback) throws Exception {
        Request request = new Request<byte[]>(Request.Method.POST, url,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            error.printStackTrace();
                            if (callback != null)
                                callback.onRequestError(error);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }) {

            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                try {
                    loadResponseCookie(response);
                    String responseString = new String(DECriptonico.decryptByteArray(response.data));
                    notifyOnResponseJackson(responseString, callback);
                    return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return Response.error(new ParseError(ex));
                }
            }

            @Override
            protected void deliverResponse(byte[] response) {
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return DECriptonico.encryptByteArray(postBody.getBytes());
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of the request body");
                    uee.printStackTrace();
                    return null;
                }
            }

            @Override
            public Priority getPriority() {
                return priority;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                return buildHeaders(context);
            }

            @Override
            public String getBodyContentType() {
                return "application/octet-stream";
            }
        };

        // 30 segundos de timeout
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));

        request.setTag(tag);
        doRequest(context, request);
    }

    private Map<String, String> buildHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        // Sent with every request: the device timezone from DEDateTime and the request type read
        // when the instance was built.
        headers.put("Accept-Timezone", (new DEDateTime().getTimezone()));
        headers.put("Request-Type", requestType);
        String jwt =  DEUserPreferences.getJWT(context);
        // With no stored JWT, the Cookie header is left out entirely.
        if (jwt != null && !jwt.isEmpty())
            headers.put("Cookie", jwt);
        return headers;
    }

    private <T> void doRequest(Context context, Request<T> request) {
        getRequestQueue(context).add(request);
    }

    private void notifyOnResponse(String responseString, DEVolleyCallback callback) throws Exception {
        if (callback != null) {
            JSONObject response = new JSONObject(responseString);
            try {
                // An exception thrown by the callback itself is only printed and never reaches
                // onRequestError. A JSON parse failure above does propagate.
                callback.onRequestResponse(DEConnectionManager.getServiceResponse(response), response);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void notifyOnResponseJackson(String responseString, DEVolleyCallbackJackson callback) throws Exception {
        if (callback != null) {
            // Builds a fresh ObjectMapper for each reply; a parse error propagates to
            // parseNetworkResponse and becomes a ParseError.
            JsonNode response = new ObjectMapper().readTree(responseString);
            try {
                callback.onRequestResponse(DEConnectionManager.getServiceResponse(response), response);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void notifyOnErrorResponse(Exception error, DEVolleyCallback callback) throws Exception {
        // Called from Volley's error listener; with a null callback only the stack trace is
        // printed.
        error.printStackTrace();
        if (callback != null)
            callback.onRequestError(error);
    }
}
