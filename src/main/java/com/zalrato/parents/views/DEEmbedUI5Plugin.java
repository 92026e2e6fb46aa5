/*
 * Cordova plugin that handles two actions sent from the web page, "registerNotifications" and
 * "openArriving"; any other action returns false, which Cordova treats as an unknown action.
 */
package com.zalrato.parents.views;

import android.content.Intent;

import com.zalrato.common.bug.DEBug;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * The web modules' bridge to DEEmbedUI5 (feature "DEEmbedUI5" of res/xml/config.xml): the page
 * registers the callback its pushes go to and opens the arrival screen, whose result shows the
 * arriving banner.
 */
public class DEEmbedUI5Plugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            if (action.equals("registerNotifications")) {
                // A NO_RESULT with keepCallback leaves the page's callback open, so the activity
                // can send notifications through it later. The hosting activity must be a
                // DEEmbedUI5; otherwise the cast throws and the error path below runs.
                PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT);
                pending.setKeepCallback(true);
                callbackContext.sendPluginResult(pending);
                ((DEEmbedUI5) cordova.getActivity()).setNotificationCallBackContext(callbackContext);
                return true;
            }

            if (action.equals("openArriving")) {
                final DEEmbedUI5Plugin plugin = this;
                // The arrival screen is started on the UI thread with
                // DEEmbedUI5.ARRIVING_REQUEST_CODE, and success is sent as soon as it starts, not
                // when it returns.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cordova.startActivityForResult(plugin, new Intent(cordova.getActivity(), DEArrivingView.class),
                                DEEmbedUI5.ARRIVING_REQUEST_CODE);
                        callbackContext.success();
                    }
                });
                return true;
            }
        } catch (Exception e) {
            // The failure is reported and passed to the page's error callback; returning true
            // marks the action as handled.
            new DEBug(getClass().getName(), "execute", e).doReportBug();
            callbackContext.error(e.getMessage());
            return true;
        }

        return false;
    }
}
