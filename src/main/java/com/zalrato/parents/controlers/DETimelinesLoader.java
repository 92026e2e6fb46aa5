/*
 * Fetches the timelines the user follows and loads them into a shared timeline holder. Only the
 * register code is sent. On an OK response the array under data goes to the holder, and a failed
 * response leaves the holder unchanged.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DETimelineHolder;

import org.json.JSONObject;

public class DETimelinesLoader extends DEServiceCaller{
	
	private final DETimelineHolder timelineHolder;

	public static int TIMELINES_DEFAULT_PAGE_SIZE = 10;

	private String searchTerm;
	int pageIndex;
	int pageSize;

	/**
	 * Leaves searchTerm null and both page values at zero.
	 */
	public DETimelinesLoader(Activity activity, DETimelineHolder timelineHolder) {
		super(activity, "timelineService", "getFollowedTimelines");
		this.timelineHolder = timelineHolder;
	}

	public DETimelinesLoader(Activity activity, DETimelineHolder timelineHolder, String searchTerm, int pageSize, int pageIndex) {
		super(activity, "timelineService", "getFollowedTimelines");
		this.timelineHolder = timelineHolder;
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		this.searchTerm = searchTerm;
	}

	protected String getServiceAddress() {
		return DEConnectionManager.getBaseGatewayAddress() +  "services/timeline/timelineService.php";
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode", getRegisterCode());
		return parameters;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject data)
			throws Exception {
		
		if (response.isResponseOk()) {
			// The followed timelines arrive directly as the data array, not nested inside an
			// object as in the initial-screen call.
			timelineHolder.loadFollowedTimelines(data.getJSONArray("data"));
		}
	}

}
