/*
 * Loads timeline posts into a shared DETimelineHolder in one of three ways: a full refresh, older
 * posts below a given post, or newer posts above another. The constructor marks the holder as
 * loading right away. The request carries the page indexes of the boundary posts, the search term,
 * the holder's post type and extra filters, an optional post date and the selected timelines.
 * onServiceFinished chooses how the returned array is merged and clears the load status. The
 * holder's filters and timeline selection are read when the request is built, so they must be set
 * by then.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DETimeline;
import com.zalrato.parents.models.DETimelineHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEFeedLoader extends DEServiceCaller {
    /**
     * Shared with the screen that shows the feed; this loader changes its load status and its post
     * list.
     */
    private final DETimelineHolder timelineHolder;
    private final DEPost beforePost;
    private final DEPost afterPost;
    private final String searchTerm;
    private final DEDate postDate;

    /**
     * The holder's load status changes as soon as the loader is constructed, even if the call is
     * never started.
     */
    public DEFeedLoader(Activity activity, DETimelineHolder timelineHolder, DEPost beforePost, DEPost afterPost, String searchTerm, DEDate postDate) {
        super(activity, "timelineService", "getFeed");
        // Older posts (before beforePost) load at the bottom; every other load counts as the top.
        if (beforePost != null)
            timelineHolder.setLoadStatus(DETimelineHolder.LOANDING_BOTTOM);
        else
            timelineHolder.setLoadStatus(DETimelineHolder.LOANDING_TOP);
        this.searchTerm = searchTerm;
        this.timelineHolder = timelineHolder;
        this.beforePost = beforePost;
        this.afterPost = afterPost;
        this.postDate = postDate;
        // Sets the inherited multipleThreadsEnabled flag.
        this.multipleThreadsEnabled = true;
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/timeline/timelineService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", getRegisterCode());
        JSONObject data = new JSONObject();
        // The page indexes of the boundary posts tell the service where to continue. Both can be
        // sent together, while the response handling gives beforePost priority.
        if (beforePost != null)
            data.put("beforePageIndex", beforePost.getPageIndex());
        if (afterPost != null)
            data.put("afterPageIndex", afterPost.getPageIndex());
        // A null or empty search term is left out of the request rather than sent as "".
        if (searchTerm != null && !searchTerm.isEmpty())
            data.put("searchTerm", searchTerm);

        // The filters are read from the holder when the request is built, so changes made after
        // construction but before the call still apply.
        JSONArray feedPostTypeFilter = timelineHolder.getFeedPostTypeFilter();
        if (feedPostTypeFilter != null) {
            data.put("postTypeFilter", feedPostTypeFilter);
        }
        JSONArray feedExtraFilters = timelineHolder.getFeedExtraFilters();
        if (feedExtraFilters != null) {
            data.put("extraFilters", feedExtraFilters);
        }

        // The date goes out in DEDate's string form and only when one was given.
        if (postDate != null)
            data.put("postDate", postDate.toString());

        addTimelinesFilter(data);

        parameter.put("data", data);
        return parameter;
    }

    private void addTimelinesFilter(JSONObject data) throws JSONException {
        ArrayList<DETimeline> timelines = timelineHolder.getSelectedTimelines();
        // With no timelines selected, the timelineFilter key is omitted. For example, two selected
        // timelines with ids 4 and 9 produce [4,9].
        if (timelines.size() > 0) {
            JSONArray timeFilterArray = new JSONArray();
            for (DETimeline timeline : timelines) {
                timeFilterArray.put(timeline.getIdTimeline());
            }
            data.put("timelineFilter", timeFilterArray);
        }
    }

    @Override
    public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject outputJSON) throws Exception {
        if (serviceResponse.isResponseOk()) {
            // Posts before beforePost go below the list and posts after afterPost above it;
            // without either the list is replaced.
            int action = DETimelineHolder.METHOD_CLEAR_LIST;
            // When both posts are given, beforePost wins and the posts go below the list.
            if (beforePost != null || afterPost != null) {
                if (beforePost != null)
                    action = DETimelineHolder.METHOD_ADD_BOTTOM;
                else
                    action = DETimelineHolder.METHOD_ADD_TOP;
            } else {
                // For a full refresh, a response without data becomes an empty array, so the
                // holder still receives a clear call and empties its list. Paged loads without
                // data leave the list untouched.
                if (!outputJSON.has("data")) outputJSON.put("data", new JSONArray());
            }
            // The status is reset only on success. A failed call leaves it loading.
            timelineHolder.setLoadStatus(DETimelineHolder.LOANDING_NONE);
            if (outputJSON.has("data")) {
                JSONArray jsonArray = outputJSON.getJSONArray("data");
                timelineHolder.loadFeed(jsonArray, action);
            }
        }
    }

}
