/*
 * Asks the timeline service which timelines the responsible may post to, also requesting author
 * data, and loads both into the shared holder. On success the "timelinesToPublish" array goes to
 * loadPublishTimelines, and "authorData" fills the holder's own author.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DETimelineHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEPublishTimelinesLoader extends DEServiceCaller
{
    private final DETimelineHolder timelineHolder;

    //region overridden methods
    public DEPublishTimelinesLoader(Activity context, DETimelineHolder holder)
    {
        super(context, "timelineService", "getTimelinesResponsibleCanPublish");

        this.timelineHolder = holder;
    }

    @Override
    protected String getServiceAddress()
    {
        return DEConnectionManager.getBaseGatewayAddress() + "services/timeline/timelineService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception
    {
        JSONObject parameter = new JSONObject();

        parameter.put("registerCode", this.getRegisterCode());

        JSONObject data = new JSONObject();
        // Requests the author data that onServiceFinished reads back as "authorData".
        data.put("withAuthorData", true);

        parameter.put("data", data);

        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        if(response.isResponseOk())
        {
            JSONObject responseData = data.getJSONObject("data");
            // A missing array throws before the holder changes. A missing "authorData" throws only
            // after the timelines have already been loaded.
            JSONArray timelines = responseData.getJSONArray("timelinesToPublish");

            timelineHolder.loadPublishTimelines(timelines);

            timelineHolder.getSelfAuthor().loadFromPost(responseData.getJSONObject("authorData"));
        }
    }
    //endregion
}
