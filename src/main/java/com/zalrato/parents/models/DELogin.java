/*
 * Holds per-login values as instance fields: the register code, Google token and email,
 * confirmation and service response. Static accessors read and write app-wide settings through
 * DEUserPreferences under fixed string keys. Each static getter and setter pair shares one key
 * constant, so a value written by a setter is what the matching getter later returns. The default
 * car and gate are stored as JSON strings produced by their save methods and rebuilt with load on
 * read. resetDefaults overwrites several of those stored values at once.
 */
package com.zalrato.parents.models;

import android.content.Context;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

import org.json.JSONObject;

public final class DELogin {

    /**
     * Key constants for DEUserPreferences. The public ones are visible to other classes; the
     * private ones can only be read inside this class.
     */
    public static final String SCHEMA_NAME = "schemaName";
    public static final String ID_SCHEMA_MAPPING = "idSchemaMapping";
    private static final String ENABLE_TIMELINE = "EnableTimeline";
    private static final String ENABLE_SPLASH_TEXT = "EnableSplashText";
    private static final String SPLASH_URL = "SplashURL";
    private static final String SPLASH_IMAGE_ID = "SplashImageId";
    private static final String ARRIVING_ENABLED = "arrivingEnabled";
    private static final String FINANCIAL_MURALFEED = "financialMuralFeed";
    public static final String DEFAULT_GATE = "defaultGate";
    public static final String DEFAULT_CAR = "defaultCar";
    private static final String DEV_MODE_ENABLED = "devModeEnabled";
    public static final String TRIP_ID = "tripId";
    public static final String DEFAULT_STUDENT = "defaultStudent";
    public static final String MULTI_LOGIN = "multiLogin";
    public static final String LAYOUT_THEME = "layoutTheme";

    /**
     * Starts as an empty string rather than null, so isTestUser can call equals on it before any
     * code is set.
     */
    private java.lang.String registerCode = "";
    private String googleToken = "";
    private String googleEmail = "";
    private DEConfirmation confirmation = null;
    private DEServiceResponse response = null;

    public final String getRegisterCode() {
        return this.registerCode;
    }

    public final void setRegisterCode(String registerCode) {
        this.registerCode = registerCode;
    }

    public final DEConfirmation getConfirmation() {
        return this.confirmation;
    }

    public final void setConfirmation(DEConfirmation confirmation) {
        this.confirmation = confirmation;
    }

    /**
     * Picks the device label from the white-label setting: a custom bundle app reports one fixed
     * string, and any other build reports the other.
     */
    public static final String getDeviceType() {
        if (DEWhiteLabelFactory.isCustomBundleApp()) return "CstAndroid";
        else return "FB-Android";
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

    public DELogin() {
    }

    public Boolean isTestUser() {
        return isTestUser(this.registerCode);
    }

    /**
     * Compares against the fixed code from getTestUserRegisterCode. registerCode must not be null
     * because equals is called on it, and the match is exact and case-sensitive.
     */
    public static Boolean isTestUser(String registerCode) {
        return registerCode.equals(getTestUserRegisterCode());
    }

    public static String getTestUserRegisterCode() {
        return "FXF1917";
    }

    /**
     * The timeline and splash-text flags are plain booleans in DEUserPreferences, each read with
     * getBoolean under its own key.
     */
    public static boolean isTimelineEnabled(Context context) {
        return DEUserPreferences.getBoolean(context, DELogin.ENABLE_TIMELINE);
    }

    public static boolean isSplashTextEnabled(Context context){
        return DEUserPreferences.getBoolean(context, DELogin.ENABLE_SPLASH_TEXT);
    }

    public static void setTimelineEnabled(Context context, boolean edabled) {
        DEUserPreferences.setBoolean(context, DELogin.ENABLE_TIMELINE, edabled);
    }

    public static void setSplashTextEnabled(Context context, boolean enabled){
        DEUserPreferences.setBoolean(context, DELogin.ENABLE_SPLASH_TEXT, enabled);
    }

    public static String getSplashURL(Context context) {
        return DEUserPreferences.getString(context, DELogin.SPLASH_URL);
    }

    public static void setSplashURL(Context context, String url) {
        DEUserPreferences.setString(context, DELogin.SPLASH_URL, url);
    }

    public static void setArrivingEnabled(Context context, boolean arriving) {
        DEUserPreferences.setBoolean(context, DELogin.ARRIVING_ENABLED, arriving);
    }

    public static boolean isArrivingEnabled(Context context) {
        return DEUserPreferences.getBoolean(context, DELogin.ARRIVING_ENABLED);
    }

    public static void setIsMultipleLogin(Context context, boolean arriving) {
        DEUserPreferences.setBoolean(context, DELogin.MULTI_LOGIN, arriving);
    }

    public static void setLayoutTheme(Context context, String value) {
        DEUserPreferences.setString(context, DELogin.LAYOUT_THEME, value);
    }

    public static String getLayoutTheme(Context context) {
        return DEUserPreferences.getString(context, DELogin.LAYOUT_THEME);
    }

    public static boolean isMultipleLogin(Context context) {
        return DEUserPreferences.getBoolean(context, DELogin.MULTI_LOGIN);
    }

    public static void setSchemaName(Context context, String schemaName) {
        DEUserPreferences.setString(context, DELogin.SCHEMA_NAME, schemaName);
    }

    public static String getSchemaName(Context context) {
        return DEUserPreferences.getString(context,DELogin.SCHEMA_NAME);
    }

    /**
     * The schema mapping is stored as an int, so getIdSchemaMapping returns whatever
     * DEUserPreferences.getInt yields for this key, including its default when nothing was stored.
     */
    public static void setIdSchemaMapping(Context context, int mapping) {
        DEUserPreferences.setInt(context, DELogin.ID_SCHEMA_MAPPING, mapping);
    }

    public static int getIdSchemaMapping(Context context) {
        return DEUserPreferences.getInt(context, DELogin.ID_SCHEMA_MAPPING);
    }

    public static void setFinancialMuralFeed(Context context, boolean enabled) {
        DEUserPreferences.setBoolean(context, DELogin.FINANCIAL_MURALFEED, enabled);
    }

    public static boolean isFinancialMuralFeedEnabled(Context context) {
        return DEUserPreferences.getBoolean(context, DELogin.FINANCIAL_MURALFEED);
    }

    public static void setDevModeEnabled(Context context, boolean enabled) {
        DEUserPreferences.setBoolean(context, DELogin.DEV_MODE_ENABLED, enabled);
    }

    public static boolean isDevModeEnabled(Context context) {
        return DEUserPreferences.getBoolean(context, DELogin.DEV_MODE_ENABLED);
    }

    /**
     * Trip ids are stored as long values, and isTripActive reads the same key.
     */
    public static void setTripId(Context context, long tripId) {
        DEUserPreferences.setLong(context, DELogin.TRIP_ID, tripId);
    }

    public static long getTripId(Context context) {
        return DEUserPreferences.getLong(context, DELogin.TRIP_ID);
    }

    /**
     * Any stored id above zero counts as active: tripId 42 gives true, while 0 or a negative id
     * gives false.
     */
    public static boolean isTripActive(Context context) {
        return DEUserPreferences.getLong(context, DELogin.TRIP_ID) > 0;
    }

    /**
     * Returns a blank DECarData when the stored string is empty, a loaded one when it parses, and
     * null if reading or parsing throws, so callers must handle all three outcomes.
     */
    public static DECarData getDefaultCar(Context context) {
        DECarData car = null;
        try {
            String jobj = DEUserPreferences.getString(context, DELogin.DEFAULT_CAR);
            // The early return skips JSON parsing, since an empty string is not valid input for
            // the JSONObject constructor.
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
     * Serializes the car with save and stores the JSON text. If save throws, the error is printed
     * and the previously stored value stays in place.
     */
    public static void setDefaultCar(Context context, DECarData car) {
        try {
            DEUserPreferences.setString(context, DELogin.DEFAULT_CAR, car.save().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors getDefaultCar for gates: an empty string gives a blank DEGateData, and a parse or
     * load failure gives null.
     */
    public static DEGateData getDefaultGate(Context context) {
        DEGateData gate = null;
        try {
            String jobj = DEUserPreferences.getString(context, DELogin.DEFAULT_GATE);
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
     * Same store-as-JSON pattern as setDefaultCar: failures are printed and leave the old value.
     */
    public static void setDefaultGate(Context context, DEGateData gate) {
        try {
            DEUserPreferences.setString(context, DELogin.DEFAULT_GATE, gate.save().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the student as JSON under DEFAULT_STUDENT. Exceptions from save are printed and
     * swallowed, so the caller gets no signal that nothing was written.
     */
    public static void setDefaultStudent(Context context, DEStudentData student) {
        try {
            DEUserPreferences.setString(context, DELogin.DEFAULT_STUDENT, student.save().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blank gate and car objects are serialized and stored rather than cleared. Later reads
     * therefore go through load, not the empty-string shortcut. The trip id, default student and
     * multi-login flag are left unchanged. The saved menu state belonged to the login and school
     * left behind, so it is dropped.
     */
    public static void resetDefaults(Context context) {
        DELogin.setDefaultGate(context, new DEGateData());
        DELogin.setDefaultCar(context, new DECarData());
        DELogin.setArrivingEnabled(context, false);
        DEUserPreferences.setString(context, "MENU_UPDATES", "");
    }

    public void setGoogleEmail(String googleEmail) {
        this.googleEmail = googleEmail;
    }

    public String getGoogleEmail() {
        return googleEmail;
    }
}
