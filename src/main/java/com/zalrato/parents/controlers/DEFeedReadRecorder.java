/*
 * Marks the posts currently held in a DETimelineHolder as read on the timeline service. The
 * request is built from the holder at call time. Each entry of getPosts that is a DEPost adds its
 * feed id to data.feeds, and other entries are skipped. The response is not inspected, so this
 * class returns no result to callers.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DETimelineHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEFeedReadRecorder extends DEServiceCaller {
    private final DETimelineHolder timelineHolder;

    public DEFeedReadRecorder(Activity activity, DETimelineHolder timelineHolder) {
        super(activity, "timelineService", "setPostsAsRead");
        this.timelineHolder = timelineHolder;
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/timeline/timelineService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameter = new JSONObject();
        // The register code comes straight from the user preferences for this activity rather than
        // from getRegisterCode.
        parameter.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        JSONObject data = new JSONObject();
        JSONArray posts = new JSONArray();
        for (Object obj : timelineHolder.getPosts()) {
            // The post list is iterated as Object, so the type check skips entries that are not
            // DEPost and collects only feed ids. An empty holder sends an empty feeds array.
            if (obj instanceof DEPost) {
                DEPost post = (DEPost) obj;
                posts.put(post.getIdFeed());
            }
        }
        data.put("feeds", posts);
        parameter.put("data", data);
        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
    }

}
