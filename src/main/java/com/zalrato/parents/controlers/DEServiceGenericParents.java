/*
 * Base for generic service calls that adds the stored register code and password to the shared
 * parameters under the keys registerCode2 and password2.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceGeneric;

import org.json.JSONException;

public abstract class DEServiceGenericParents extends DEServiceGeneric {

	public DEServiceGenericParents(Activity activity) {
		super(activity);
		
		try {
			serviceParameters.put("registerCode2", DEUserPreferences.getRegisterCode(activity));
			serviceParameters.put("password2", DEUserPreferences.getPassword(activity));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
