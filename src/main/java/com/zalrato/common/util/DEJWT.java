/*
 * Extracts the claims of a JSON Web Token: decoded splits the token on dots, Base64url-decodes the
 * second segment through getJson and parses that UTF-8 text as a JSONObject.
 */
package com.zalrato.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class DEJWT {
    public static JSONObject decoded(String JWTEncoded) throws Exception {

        String[] split = JWTEncoded.split("\\.");

        getJson(split[1]);

        return new JSONObject(getJson(split[1]));
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException{
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);

        return new String(decodedBytes, "UTF-8");
    }
}
