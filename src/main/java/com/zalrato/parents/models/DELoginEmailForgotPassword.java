/*
 * Carries the email, password, register code and tokens for a password-recovery request, together
 * with the confirmation and service response, as instance fields. Its static members read and
 * write app settings in DEUserPreferences under the same key strings DELogin uses. They cover the
 * timeline, splash, arriving, financial feed, trip id and default car and gate values. The default
 * car and gate are stored as JSON strings built by their save methods and rebuilt with load on
 * read.
 */
package com.zalrato.parents.models;

import android.content.Context;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceResponse;

import java.io.Serializable;

import org.json.JSONObject;

public final class DELoginEmailForgotPassword implements Serializable {

    /**
     * Preference keys for the static accessors; only the three public ones are reachable from
     * other classes.
     */
    private static final String ENABLE_TIMELINE = "EnableTimeline";
    private static final String ENABLE_SPLASH_TEXT = "EnableSplashText";
    private static final String SPLASH_URL = "SplashURL";
    private static final String SPLASH_IMAGE_ID = "SplashImageId";
    private static final String ARRIVING_ENABLED = "arrivingEnabled";
    private static final String FINANCIAL_MURALFEED = "financialMuralFeed";
    public static final String DEFAULT_GATE = "defaultGate";
    public static final String DEFAULT_CAR = "defaultCar";
    public static final String TRIP_ID = "tripId";

    /**
     * Request fields start as empty strings, so a fresh instance returns empty strings rather than
     * null.
     */
    private java.lang.String email = "";
    private java.lang.String password = "";
    private java.lang.String registerCode = "";

    private String DEToken = "";
    private String googleToken = "";
    private DEConfirmation confirmation = null;
    private DEServiceResponse response = null;

    public final DEConfirmation getConfirmation() {
        return this.confirmation;
    }

    public final void setConfirmation(DEConfirmation confirmation) {
        this.confirmation = confirmation;
    }

    public String getGoogleToken() {
        return googleToken;
    }

    public void setGoogleToken(String value) {
        this.googleToken = value;
    }


    public final DEServiceResponse getServiceResponse() {
        return this.response;
    }

    public final void setServiceResponse(DEServiceResponse response) {
        this.response = response;
    }

    public DELoginEmailForgotPassword() {
    }

    /**
     * Returns the same fixed register-code literal as DELogin.getTestUserRegisterCode.
     */
    public static String getTestUserRegisterCode() {
        return "FXF1917";
    }

    public static boolean isTimelineEnabled(Context context) {
        return DEUserPreferences.getBoolean(context, DELoginEmailForgotPassword.ENABLE_TIMELINE);
    }

    public static boolean isSplashTextEnabled(Context context){
        return DEUserPreferences.getBoolean(context, DELoginEmailForgotPassword.ENABLE_SPLASH_TEXT);
    }

    public static void setTimelineEnabled(Context context, boolean edabled) {
        DEUserPreferences.setBoolean(context, DELoginEmailForgotPassword.ENABLE_TIMELINE, edabled);
    }

    public static void setSplashTextEnabled(Context context, boolean enabled){
        DEUserPreferences.setBoolean(context, DELoginEmailForgotPassword.ENABLE_SPLASH_TEXT, enabled);
    }

    public static String getSplashURL(Context context) {
        return DEUserPreferences.getString(context, DELoginEmailForgotPassword.SPLASH_URL);
    }

    public static void setSplashURL(Context context, String url) {
        DEUserPreferences.setString(context, DELoginEmailForgotPassword.SPLASH_URL, url);
    }

    /**
     * The arriving flag is the one resetDefaults turns off.
     */
    public static void setArrivingEnabled(Context context, boolean arriving) {
        DEUserPreferences.setBoolean(context, DELoginEmailForgotPassword.ARRIVING_ENABLED, arriving);
    }

    public static boolean isArrivingEnabled(Context context) {
        return DEUserPreferences.getBoolean(context, DELoginEmailForgotPassword.ARRIVING_ENABLED);
    }

    public static void setFinancialMuralFeed(Context context, boolean enabled) {
        DEUserPreferences.setBoolean(context, DELoginEmailForgotPassword.FINANCIAL_MURALFEED, enabled);
    }

    public static boolean isFinancialMuralFeedEnabled(Context context) {
        return DEUserPreferences.getBoolean(context, DELoginEmailForgotPassword.FINANCIAL_MURALFEED);
    }

    /**
     * The trip id is written with setInt, so ids must fit in an int. getTripId and isTripActive
     * read it back with getInt under the same key.
     */
    public static void setTripId(Context context, int tripId) {
        DEUserPreferences.setInt(context, DELoginEmailForgotPassword.TRIP_ID, tripId);
    }

    public static int getTripId(Context context) {
        return DEUserPreferences.getInt(context, DELoginEmailForgotPassword.TRIP_ID);
    }

    /**
     * An id above zero means active: 7 gives true, 0 gives false.
     */
    public static boolean isTripActive(Context context) {
        return DEUserPreferences.getInt(context, DELoginEmailForgotPassword.TRIP_ID) > 0;
    }

    /**
     * Returns a blank DECarData for an empty stored string, the parsed car otherwise, and null
     * when reading or parsing throws.
     */
    public static DECarData getDefaultCar(Context context) {
        DECarData car = null;
        try {
            String jobj = DEUserPreferences.getString(context, DELoginEmailForgotPassword.DEFAULT_CAR);
            // Returning before the JSONObject constructor avoids a parse exception on an empty
            // string.
            if (jobj.isEmpty()) return new DECarData();
            car = new DECarData();
            car.load(new JSONObject(jobj));
        } catch (Exception ex) {
            ex.printStackTrace();
            car = null;
        }

        return car;
    }

    /**
     * Stores the car's JSON text. A failing save is printed and leaves the earlier value
     * unchanged.
     */
    public static void setDefaultCar(Context context, DECarData car) {
        try {
            DEUserPreferences.setString(context, DELoginEmailForgotPassword.DEFAULT_CAR, car.save().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gate counterpart of getDefaultCar, with the same three outcomes: a blank object, a loaded
     * object, or null after an exception.
     */
    public static  DEGateData getDefaultGate(Context context) {
        DEGateData gate = null;
        try {
            String jobj = DEUserPreferences.getString(context, DELoginEmailForgotPassword.DEFAULT_GATE);
            if (jobj.isEmpty()) return new DEGateData();
            gate = new DEGateData();
            gate.load(new JSONObject(jobj));
        } catch (Exception ex) {
            ex.printStackTrace();
            gate = null;
        }

        return gate;
    }

    /**
     * Stores the gate's JSON text; exceptions are printed and swallowed.
     */
    public static  void setDefaultGate(Context context, DEGateData gate) {
        try {
            DEUserPreferences.setString(context, DELoginEmailForgotPassword.DEFAULT_GATE, gate.save().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Overwrites the stored gate and car with blank objects serialized as JSON and turns arriving
     * off. The trip id and the other flags are not touched.
     */
    public static void resetDefaults(Context context) {
        DELoginEmailForgotPassword.setDefaultGate(context, new DEGateData());
        DELoginEmailForgotPassword.setDefaultCar(context, new DECarData());
        DELoginEmailForgotPassword.setArrivingEnabled(context, false);
    }


    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    public String getRegisterCode() {
        return registerCode;
    }

    public void setRegisterCode(String registerCode) {
        this.registerCode = registerCode;
    }

    /**
     * This token is kept alongside the Google token. Both start empty and change only through
     * their setters.
     */
    public String getDEToken() {
        return DEToken;
    }

    public void setDEToken(String value) {
        this.DEToken = value;
    }
}
