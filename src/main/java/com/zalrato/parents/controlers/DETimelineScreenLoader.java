/*
 * Loads the first timeline screen into a shared holder: followed and publishable timelines, posts,
 * the self author's data and the post types offered as filters. Creating the loader immediately
 * marks the holder as loading at the top. The request sends the holder's current feed filters, and
 * a complete OK response fills the holder and clears the loading status.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DETimelineHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DETimelineScreenLoader extends DEServiceCaller{
	
	private final DETimelineHolder timelineHolder;

	public DETimelineScreenLoader(Activity activity, DETimelineHolder timelineHolder) {
		super(activity, "timelineService", "getInitialScreenData");
		this.timelineHolder = timelineHolder;

		// Loading at the top; reset once the data has been loaded
		timelineHolder.setLoadStatus(DETimelineHolder.LOANDING_TOP);
	}


	protected String getServiceAddress() {
		return DEConnectionManager.getBaseGatewayAddress() + "services/timeline/timelineService.php";
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode", getRegisterCode());
		JSONArray postTypeFilter = timelineHolder.getFeedPostTypeFilter();
		// Each filter is sent only when non-null; an empty array is still sent, unlike the post
		// types in the reset call.
		if(postTypeFilter != null){
			parameters.put("postTypeFilter", postTypeFilter);
		}
		JSONArray extraFilters = timelineHolder.getFeedExtraFilters();
		if(extraFilters != null){
			parameters.put("extraFilters", extraFilters);
		}

		return parameters;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject data)
			throws Exception {

		if (response.isResponseOk()) {
			// The payload sits one level deep at data, unlike the report-card loader. All five
			// keys read below are required, and the first missing one throws and skips the loads
			// after it.
			JSONObject jsonData = data.getJSONObject("data");

			timelineHolder.loadFollowedTimelines(jsonData.getJSONArray("followedTimelines"));
			timelineHolder.loadPublishTimelines(jsonData.getJSONArray("timelinesCanPublish"));
			timelineHolder.loadFeed(jsonData.getJSONArray("posts"), DETimelineHolder.METHOD_CLEAR_LIST);
			timelineHolder.getSelfAuthor().loadFromPost(jsonData.getJSONObject("authorData"));
			timelineHolder.loadPostFilters(jsonData.getJSONArray("postTypesForFilter"));
			// Reached only if every load above succeeded. A failed response or a missing key
			// leaves the status loading.
			timelineHolder.setLoadStatus(DETimelineHolder.LOANDING_NONE);

		}
	}
		
	



}
