/*
 * Wraps a JSONObject so that reading a key that is absent or mapped to JSON null returns a default
 * instead of failing: 0, false, "", an empty object or array, or the current time for timestamps.
 * Keys that are present are read through the org.json getters, so a value of the wrong type still
 * throws JSONException.
 */
package com.zalrato.common.JSON;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta classe foi criada protegendo o JSON com teste para os resultados possivelmente nullos.
 * 
 *
 */
public class JSONSafe {
	
	private JSONObject jsonData = null;
	
	/**
	 * The object is stored as given, not copied, so later changes to it show through every getter;
	 * a null here makes every accessor except getJSONObject() throw.
	 */
	public JSONSafe(JSONObject jsonData) {
		this.jsonData = jsonData;
	}
	
	public long getLong(String tag) throws JSONException {
		// has alone is true for a key mapped to JSONObject.NULL, so the isNull check sends such
		// keys to the default as well.
		if (jsonData.has(tag) && !jsonData.isNull(tag))
			return jsonData.getLong(tag);
		else
			return 0;
	}
	
	public int getInt(String tag) throws JSONException {
		if (jsonData.has(tag) && !jsonData.isNull(tag))
			return jsonData.getInt(tag);
		else
			return 0;
	}
	
	public JSONObject getJSONObject() {
		return jsonData;
	}
	
	public JSONObject getJSONObject(String tag) throws JSONException {
		if (jsonData.has(tag) && !jsonData.isNull(tag))
			return jsonData.getJSONObject(tag);
		else
			return new JSONObject();
	}
	
	/**
	 * Because getJSONObject(tag) yields an empty object for a missing tag, chained lookups such as
	 * getJSONSafeObject("a").getString("b") return "" rather than failing.
	 */
	public JSONSafe getJSONSafeObject(String tag) throws JSONException {
		return new JSONSafe(getJSONObject(tag));
	}
	
	public boolean getBoolean(String tag) throws JSONException {
		if (jsonData.has(tag) && !jsonData.isNull(tag))
			return jsonData.getBoolean(tag);
		else
			return false;
	}
	
	public String getString(String tag) throws JSONException {
		if (jsonData.has(tag) && !jsonData.isNull(tag))
			return jsonData.getString(tag);
		else
			return "";
	}
	
	public Timestamp getTimestamp(String tag) throws JSONException {
		// Timestamp.valueOf accepts only yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
		// IllegalArgumentException for any other string; a missing tag gives the time of the call,
		// not a fixed value.
		if (jsonData.has(tag) && !jsonData.isNull(tag))
			return Timestamp.valueOf(jsonData.getString(tag));
		else
			return new Timestamp(System.currentTimeMillis());
	}
	
	public JSONArray getJSONArray(String tag) throws JSONException {
		if (jsonData.has(tag) && !jsonData.isNull(tag))
			return jsonData.getJSONArray(tag);
		else
			return new JSONArray();
	}

	/**
	 * Unlike the getters, this reports true for a key mapped to JSON null.
	 */
	public boolean has(String name) {
		return jsonData.has(name);
	}

	public double getDouble(String tag) throws JSONException {
		if (jsonData.has(tag) && !jsonData.isNull(tag))
			return jsonData.getDouble(tag);
		else
			return 0;
	}
	
	
}
