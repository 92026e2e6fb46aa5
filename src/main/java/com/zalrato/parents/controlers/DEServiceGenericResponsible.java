/*
 * Base for generic service calls that adds the stored register code and password to the shared
 * parameters under registerCode and password. It is the same as the Parents variant but uses
 * unsuffixed keys.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceGeneric;

import org.json.JSONException;

public abstract class DEServiceGenericResponsible extends DEServiceGeneric {

	public DEServiceGenericResponsible(Activity activity) {
		super(activity);
		
		try {
			serviceParameters.put("registerCode", DEUserPreferences.getRegisterCode(activity));
			serviceParameters.put("password", DEUserPreferences.getPassword(activity));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
