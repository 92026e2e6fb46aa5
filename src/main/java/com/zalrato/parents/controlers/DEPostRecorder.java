/*
 * Creates a text post on a timeline through "createPost" on the timeline service, at an address
 * built from the gateway base. The post is marked for creation when the recorder is built, and
 * marked as executing when the request parameters are built. On success the server's timestamp,
 * page index and id are copied onto the same post. The post then becomes editable and completed,
 * with no pending operation.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DEPostOperation;

import org.json.JSONObject;

public class DEPostRecorder extends DEServiceCaller
{
    public static final int POST_TEXT = 1;
    private final DEPost post;
    /**
     * Set to POST_TEXT by the constructor and sent as "idPostType".
     */
    int postType;

    //region overridden methods
    public DEPostRecorder(Activity context, DEPost post)
    {
        super(context, "timelineService", "createPost");

        this.post = post;
        this.postType = POST_TEXT;

        post.setOperation(DEPostOperation.OPERATION_CREATE);
    }

    @Override
    protected String getServiceAddress()
    {
        // The address is built from the gateway base here rather than taken from the base class.
        return DEConnectionManager.getBaseGatewayAddress() + "services/timeline/timelineService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception
    {
        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", this.getRegisterCode());

        JSONObject data = new JSONObject();
        data.put("idTimeline", post.getIdTimeline());
        data.put("idPostType", postType);
        data.put("contentJSON", post.getContentJSON());

        parameter.put("data", data);
        // The status changes while the parameters are built, so the post shows as executing only
        // once a request is being prepared.
        post.setServiceStatus(DEServiceStatus.EXCECUTING);

        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        // On a failed response the post keeps OPERATION_CREATE and the executing status.
        if(response.isResponseOk())
        {
            // The payload is wrapped in JSONSafe for the typed reads of timestamp, page index and
            // id that follow.
            JSONSafe postData = new JSONSafe(data.getJSONObject("data"));

            post.setTimestamp(postData.getTimestamp("timestamp"));
            post.setPageIndex(postData.getString("pageIndex"));
            post.setIdPost(postData.getInt("idPost"));

            post.setCanEdit(true);

            post.setServiceStatus(DEServiceStatus.COMPLETED);

            post.setOperation(DEPostOperation.OPERATION_NONE);
        }
    }

    public DEPost getPost()
    {
        return post;
    }
    //endregion
}
