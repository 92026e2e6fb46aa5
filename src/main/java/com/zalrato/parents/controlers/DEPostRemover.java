/*
 * Deletes a timeline post through "deletePost" on the timeline service, at an address built from
 * the gateway base. When the remover is built, the post is marked as executing with a remove
 * operation. On success the same post object is removed from the holder's post list.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.models.DEPost;
import com.zalrato.parents.models.DEPostOperation;
import com.zalrato.parents.models.DETimelineHolder;

import org.json.JSONObject;

public class DEPostRemover extends DEServiceCaller
{
    private final DETimelineHolder timelineHolder;
    private final DEPost post;

    //region overridden methods
    public DEPostRemover(Activity context, DETimelineHolder holder, DEPost post)
    {
        super(context, "timelineService", "deletePost");

        this.timelineHolder = holder;
        this.post = post;

        // A null post is accepted: nothing is marked, and the request is sent with an empty data
        // object.
        if(post != null)
        {
            post.setServiceStatus(DEServiceStatus.EXCECUTING);
            post.setOperation(DEPostOperation.OPERATION_REMOVE);
        }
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
        if(post != null)
            data.put("idPost", post.getIdPost());

        parameter.put("data", data);
        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        if(response.isResponseOk())
        {
            // remove(Object) finds the post by equals. On failure the post stays in the list with
            // its remove operation and executing status.
            timelineHolder.getPosts().remove(this.post);
        }
    }

    public DEPost getPost()
    {
        return post;
    }
    //endregion
}
