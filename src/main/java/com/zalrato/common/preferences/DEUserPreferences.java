/*
 * Static helpers that read and write the default SharedPreferences of the given Context, plus two
 * values read from the app manifest's meta-data. The typed getters and setters catch exceptions
 * and fall back to a default: "" for strings, false, 0, or the default the caller supplies.
 * Setters return the result of a synchronous commit. Named wrappers tie each stored value to one
 * key constant. Setting the school name also stores an 8-character hash derived from it. Setting
 * the messaging token first keeps the previous token under a second key. The school list is stored
 * as one JSON array string.
 */
package com.zalrato.common.preferences;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.models.School;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for shared preferences. Use it to get a preference or set a new one
 */
public final class DEUserPreferences extends Fragment {

    /********************************************************************
     *
     * These are the keys for each variable in the class. Use them. If
     * there's the need of a new variable, add it here and use the
     * default methods.
     *
     *******************************************************************/
    public static String PREF_JWT = "JWT";
    public static String PREF_MESSAGING_TOKEN = "messagingRegistrationToken";
    /**
     * Holds the token value that was current just before the last setMessagingToken call.
     */
    public static String PREF_OLD_TOKEN = "messagingOldToken";
    public static String PREF_PASSWORD = "password";
    public static String PREF_TMPDATA = "tempData";
    public static String PREF_NOCOMMIT = "noCommit";
    public static String PREF_SHOW_NOTIFICATIONS = "showNotifications";
    public static String PREF_SCHOOL_NAME = "schoolName";
    public static String PREF_SCHOOL_HASH = "schoolHash";
    public static String PREF_SCHOOLS = "schools";
    public static String PREF_REGISTER_CODE = "registerCode";

    public static String PREF_REQUEST_TYPE = "REQUEST_TYPE";

    /**
     * Stored as an int through getIdSchema and setIdSchema.
     */
    public static String ID_SCHEMA_MAPPING = "idSchemaMapping";

    public static String PREF_JWT_DOMAIN = "JWT_DOMAIN";

    /**********************************************************************
     *
     * These methods can be used to get the variable from the Shared Prefs
     *
     *********************************************************************/
    public static String getString (Context context,String key) {
        // Returns "" for a missing key and also when reading fails, so callers cannot tell an
        // unset value from an empty one.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getString(key, "");
        } catch (Exception e) {
            new DEBug("DEUserPreferences", "getString", e);
            return "";
        }
    }

    /**
     * commit writes to disk on the calling thread before returning, and returns true only when the
     * write succeeded.
     */
    public static Boolean setString(Context context, String key, String value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            return editor.commit();
        } catch (Exception e) {
            new DEBug("DEUserPreferences", "setString", e);
            return false;
        }
    }

    public static Boolean getBoolean(Context context, String key) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean(key, false);
        } catch (Exception e) {
            new DEBug("DEUserPreferences", "getBoolean", e);
            return false;
        }
    }

    /**
     * Has no try/catch, unlike the other accessors, so any exception from the preferences reaches
     * the caller.
     */
    public static boolean hasSetting(Context context,String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains(key);
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a value of another type. That
     * exception is caught here, so the caller gets defaultResult instead.
     */
    public static Boolean getBoolean(Context context, String key, boolean defaultResult) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean(key, defaultResult);
        } catch (Exception e) {
            new DEBug("DEUserPreferences", "getBoolean", e);
            return defaultResult;
        }
    }

    /**
     * The value is a boxed Boolean. A null value fails when it is unboxed for putBoolean, the
     * exception is caught, and the method returns false without writing.
     */
    public static Boolean setBoolean(Context context, String key, Boolean value) {
        try {
            SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            return editor.commit();
        } catch (Exception e) {
            new DEBug("DEUserPreferences", "setBoolean", e);
            return false;
        }
    }

    /**
     * An absent key reads as 0.
     */
    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            new DEBug("DEUserPreferences", "getInt", e);
            return defaultValue;
        }
    }

    /**
     * An absent key reads as 0.
     */
    public static long getLong(Context context, String key) {
        return getLong(context, key, 0);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getLong(key, defaultValue);
        } catch (Exception e) {
            new DEBug("DEUserPreferences", "getLong", e);
            return defaultValue;
        }
    }

    public static Boolean setInt(Context context, String key, int value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            return editor.commit();
        }  catch(Exception e) {
            new DEBug("DEUserPreferences", "setInt", e);
            return false;
        }
    }

    public static Boolean setLong(Context context, String key, long value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            return editor.commit();
        }  catch(Exception e) {
            new DEBug("DEUserPreferences", "setLong", e);
            return false;
        }
    }

    /**
     * Return JWT.
     * @return
     */
    public static String getJWT(Context context) {
        return getString(context, PREF_JWT);
    }

    public static Boolean setJWT(Context context, String value) {
        return setString(context, PREF_JWT, value);
    }

    /**
     * Reads the REQUEST_TYPE entry from the manifest's application meta-data, not from
     * SharedPreferences. Bundle.getString returns null when that entry is missing. The method
     * returns "" only when the package lookup fails.
     */
    public static String getRequestType(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString("REQUEST_TYPE");
        }
        catch(PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the APP_COOKIE entry from the manifest meta-data in the same way as getRequestType.
     */
    public static String getAppCookie(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString("APP_COOKIE");
        }
        catch(PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return "";
    }
    /**
     * Return the register Code linked to the entered JWT token
     * @return
     */
    public static String getRegisterCode(Context context) {
        // The stored register code is returned only while the stored JWT contains the manifest's
        // APP_COOKIE text. Otherwise "" is returned, even if a code is stored.
        if(getJWT(context).contains(getAppCookie(context))) {
            return getString(context, PREF_REGISTER_CODE);
        }
        return "";
    }

    public static Boolean setRegisterCode(Context context, String value) {
        return setString(context, PREF_REGISTER_CODE, value);
    }

    public static String getSchoolName(Context context) {
        return getString(context, PREF_SCHOOL_NAME);
    }

    public static Boolean setSchoolName(Context context, String value) {
        // The hash is computed and stored first, and then the name is saved. The returned value
        // reflects only the name write, and the hash write's result is discarded.
        setSchoolHash(context, value);
        return setString(context, PREF_SCHOOL_NAME, value);
    }

    /**
     * Returns 0 when no schema ID has been stored.
     */
    public static int getIdSchema(Context context) {
        return getInt(context, ID_SCHEMA_MAPPING);
    }

    public static Boolean setIdSchema(Context context, int value) {
        return setInt(context, ID_SCHEMA_MAPPING, value);
    }

    public static String getSchoolHash(Context context) {
        return getString(context, PREF_SCHOOL_HASH);
    }

    /**
     * Character codes are summed round-robin into size buckets, and each total is mapped to one
     * alphabet character, so the result is always size characters long. Example with "abc" and
     * size 2: bucket 0 = 97+99 = 196 and bucket 1 = 98. 196 % 36 = 16 gives 'q', and 98 % 36 = 26
     * gives '0', so the result is "q0". An empty value leaves every total at zero, so each output
     * character is the alphabet's first.
     */
    private static final String calculateHashString(String value, int size) {
        int [] totals = new int[size];

        //Sum the character values for each position, grouped by the rest of the position divided by size.
        for(int i=0;i<value.length();i++) {
            int idx = i % size;
            char currChar = value.charAt(i);
            totals[idx] += (int)currChar;
        }

        //Use each total value as position in the string to build and return the final string.
        String alphabet = "abcdefghijklmonpqrstuvwxyz0123456789";
        String newHash = "";

        for(int total : totals) {
            // Char codes are never negative, so total is non-negative and loc always falls in
            // 0..35.
            int loc = total % alphabet.length();
            newHash += alphabet.charAt(loc);
        }

        return newHash;
    }

    /**
     * Stores an 8-character hash of value under PREF_SCHOOL_HASH. DEFileManager.setContext is
     * called only after that write, and the method returns the result of the hash write.
     */
    public static Boolean setSchoolHash(Context context, String value) {
        String newHash = calculateHashString(value, 8);

        Boolean result = setString(context, PREF_SCHOOL_HASH, newHash);

        DEFileManager.setContext(context);

        return result;
    }

    public static String getOldMessagingToken(Context context) {
        return getString(context,PREF_OLD_TOKEN);
    }
    public static String getMessagingToken(Context context) {
        return getString(context,PREF_MESSAGING_TOKEN);
    }
    /**
     * The order matters: the current token is copied to PREF_OLD_TOKEN before it is overwritten.
     * On the first call the old key receives "". Setting the same value twice makes the old and
     * new tokens equal. Only the result of the new token write is returned.
     */
    public static Boolean setMessagingToken(Context context, String value) {
        //Read current in memory token
        String currentToken = getString(context, PREF_MESSAGING_TOKEN);
        //Store current to another Key
        setString(context, DEUserPreferences.PREF_OLD_TOKEN, currentToken);
        //Save new token
        return setString(context, PREF_MESSAGING_TOKEN, value);
    }
    public static String getPassword(Context context) {
        return getString(context,PREF_PASSWORD);
    }
    public static Boolean setPassword(Context context, String value) {
        return setString(context, PREF_PASSWORD, value);
    }
    public static Boolean setTempData(Context context, String value) {
        return setString(context, PREF_TMPDATA, value);
    }
    public static String getTempData(Context context) {
        return getString(context,PREF_TMPDATA);
    }
    /**
     * Returns false when the key was never written.
     */
    public static Boolean getNoCommit(Context context) { return getBoolean(context, PREF_NOCOMMIT);}
    public static Boolean setNoCommit(Context context, Boolean value) { return setBoolean(context, PREF_NOCOMMIT, value);}

    /**
     * Returns false until the value has been set at least once.
     */
    public static Boolean getShowNotifications(Context context) { return getBoolean(context, PREF_SHOW_NOTIFICATIONS);}
    public static Boolean setShowNotifications(Context context, Boolean value) { return setBoolean(context, PREF_SHOW_NOTIFICATIONS, value);}


    /**
     * Store an array of schools in the Shared Preferences
     * @param context
     * @param schools
     * @return
     */
    public static Boolean setSchools(Context context, List<School> schools) {
        // Each School is turned into text with toString and parsed back with new JSONObject, so
        // toString must produce a JSON object. If it does not, a JSONException is caught, nothing
        // is written, and false is returned. The whole list replaces the stored value, and an
        // empty list stores an empty array.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            JSONArray arr = new JSONArray();

            for(School school : schools) {
                JSONObject jObj = new JSONObject(school.toString());
                arr.put(jObj);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_SCHOOLS, arr.toString());
            return editor.commit();
        } catch (Exception e) {
            new DEBug("DEUserPreferences", "setSchools", e);
            return false;
        }
    }

    /**
     * Read the array of schools stored in the Shared Preferences
     * @param context
     * @return the schools, or null on failure
     * @throws JSONException
     */
    public static ArrayList<School> getSchools(Context context) throws JSONException {
        // Before setSchools has ever run, the stored string is "". Parsing it with new JSONArray
        // throws, so this returns null, not an empty list. Every element must have name,
        // registerCode and schemaName. If any one is missing, the whole call returns null.
        // Exceptions are caught inside, so the declared JSONException is not thrown from here.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            //Get JSON Array string from preferences
            String schools = prefs.getString(PREF_SCHOOLS,"");

            //Create the JSON Array Object from stored string
            JSONArray arr = new JSONArray(schools);

            //Create array list to hold elements from JSONArray
            ArrayList<School> listdata = new ArrayList<School>();

            //For each element in the JSONArray create a corresponding School Object and add it to the ArrayList
            for (int i = 0; i < arr.length(); i++) {
                JSONObject data = arr.getJSONObject(i);
                School school = new School(data.getString("name"),data.getString("registerCode"),data.getString("schemaName"));
                listdata.add(school);
            }
            return listdata;
        } catch (Exception e) {
            new DEBug("DEUserPreferences", "getSchools", e);
            return null;
        }
    }

    /**
     * Removes every key in the default preferences file, including the JWT, the tokens, the school
     * data and any keys written by other code through the same file.
     */
    public static Boolean clear(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            return editor.commit();
        } catch (Exception ex) {
            new DEBug("DEUserPreferences", "setRegisterCode", ex);
            return false;
        }
    }

}
