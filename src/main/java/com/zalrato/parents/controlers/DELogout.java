/*
 * Logs the user out: the request sends the register code and push token to "responsible/logout".
 * On success the stored register code, the JWT, the gateway cookie and the DELogin defaults are
 * cleared. clearLoginParameters does the same local clearing without a server call.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;
import android.webkit.CookieManager;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DELogin;

import org.json.JSONObject;

public class DELogout extends DEServiceCaller {

    public DELogout(Activity activity) {
        super(activity, "responsible", "logout");
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();

        result.put("registerCode", getRegisterCode());
        result.put("pushDeviceType", DELogin.getDeviceType());
        // All cookies are removed while this request is being built, before the outcome is known,
        // so they are gone even if the logout then fails.
        result.put("pushDeviceToken", DEUserPreferences.getMessagingToken(activity));

        // Drop all stored cookies so the session does not survive the logout
        CookieManager.getInstance().removeAllCookies(null);

        return result;

    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {

        if (serviceResponse.isResponseOk()) {
            // Local credentials are cleared only on success. A failed logout keeps the register
            // code and JWT.
            DEUserPreferences.setRegisterCode(activity, "");
            DEUserPreferences.setJWT(activity, "");

            CookieManager.getInstance().setCookie(DEConnectionManager.getBaseGatewayAddress(), "");
            DELogin.resetDefaults(activity);
        }
    }

    /**
     * Static, so it can reset local login state from anywhere without making a request.
     */
    public static void clearLoginParameters(Activity activity) {
        DEUserPreferences.setRegisterCode(activity, "");
        DEUserPreferences.setJWT(activity, "");
        CookieManager.getInstance().setCookie(DEConnectionManager.getBaseGatewayAddress(), "");
        DELogin.resetDefaults(activity);
    }
}
