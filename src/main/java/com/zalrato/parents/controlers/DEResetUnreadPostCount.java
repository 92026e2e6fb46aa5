/*
 * Asks the timeline service to reset unread post counts for the stored register code, optionally
 * limited to the post types given at construction.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEResetUnreadPostCount extends DEServiceCaller{
	
	JSONArray postTypes;

	public DEResetUnreadPostCount(Activity activity, JSONArray postTypes) {
		super(activity, "timelineService", "resetUnreadPostsCount");
		this.postTypes =postTypes;
	}

	@Override
	protected String getServiceAddress() {
		// Overrides the default address so the call goes to the timeline endpoint under the
		// gateway base.
		return DEConnectionManager.getBaseGatewayAddress() +  "services/timeline/timelineService.php";
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode", getRegisterCode());
		// A null or empty array leaves out postTypes entirely, so the request then carries only
		// registerCode.
		if((postTypes != null)&&(postTypes.length() > 0)){
			parameters.put("postTypes", postTypes);
		}
		return parameters;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject data)
			throws Exception {

	}

}
