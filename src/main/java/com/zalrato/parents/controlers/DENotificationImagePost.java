/*
 * Uploads a JPEG image as a notification message to a student's channel through
 * "sendNotificationV2", using the image held by the message as the upload body. The constructor
 * installs a progress observer that shows the upload percentage in the message's view on the UI
 * thread. Call setMessage and setDestination before execution, because getImage, the progress
 * handler and the request parameters all read them. On success the server's ids are stored on the
 * message and its image, and the image is then saved locally and marked completed.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEConnectionProgressObserver;
import com.zalrato.common.services.DEServiceCallerImageSet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DENotificationContact;
import com.zalrato.parents.models.DENotificationMessage;

import org.json.JSONObject;

public class DENotificationImagePost extends DEServiceCallerImageSet
{
    /**
     * Shared with the screen: its view receives progress text, and its image is the upload body.
     */
    private DENotificationMessage message;
    private DENotificationContact destination;

    public DENotificationMessage getMessage()
    {
        return message;
    }


    //region overridden methods
    public DENotificationImagePost(Activity context)
    {
        super(context, "responsible", "sendNotificationV2");

        // Only upload progress changes the view; download progress is ignored.
        super.setProgressObserver(new DEConnectionProgressObserver()
        {
            @Override
            public void onUploadProgress(final int percent)
            {
                handleUploadProgress(percent);
            }

            @Override
            public void onDownloadProgress(int percent)
            {
                //do nothing
            }
        });
    }

    private void handleUploadProgress(final int percent)
    {
        // A message without a view skips the update, so progress reported while no view is
        // attached is dropped.
        final View messageView = message.getView();
        if (messageView != null)
        {
            // Changes to the TextView are posted through runOnUiThread on the Activity taken from
            // the view's context.
            final Activity context = (Activity)messageView.getContext();
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    TextView textOriginalFileName = (TextView) messageView.findViewById(R.id.textOriginalFileName);
                    if (textOriginalFileName != null)
                    {
                        // Example: 42 shows "42%" and makes the field visible; 100 or more hides
                        // the field.
                        if (percent < 100)
                        {
                            textOriginalFileName.setText(percent + "%");
                            textOriginalFileName.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            textOriginalFileName.setVisibility(View.GONE);
                        }
                        textOriginalFileName.invalidate();
                    }
                }
            });
        }
    }

    @Override
    public DEImage getImage()
    {
        // Any exception while reading the image, such as one from a null message, is reported and
        // turned into a null return instead of reaching the base class.
        try
        {
            return message.getImage();
        }
        catch (Exception e)
        {
            new DEBug(getClass().getSimpleName(), "getImage", e).doReportBug();
        }

        return null;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception
    {
        JSONObject data = new JSONObject();
        data.put("idStudent", destination.getIdContact());
        data.put("idNotificationChannel", destination.getIdNotificationChannel());
        // The type is fixed here, while the file post reads it from the message.
        data.put("mimeType", "image/jpeg");

        // Only a positive id marks the message as a reply; null or 0 is left out.
        if(message.getIdNotificationMessageAnswered() != null && message.getIdNotificationMessageAnswered() > 0)
            data.put("idNotificationMessageAnswered", message.getIdNotificationMessageAnswered());

        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", this.getRegisterCode());
        parameter.put("data", data);

        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        // A refused send leaves the message as it was; the screen reports the response.
        if (!response.isResponseOk())
            return;
        JSONObject jsonObject = data.getJSONObject("data");

        message.setIdMessage(jsonObject.getLong("idNotification"));
        // The media id is set before saveImage; in the original-image loader, the id and prefix
        // set before saving are what identify the stored copy.
        message.getImage().setIdMedia(jsonObject.getLong("idMedia"));
        message.getImage().saveImage();
        message.getImage().setServiceStatus(DEServiceStatus.COMPLETED);
    }
    //endregion

    //region public methods

    //region setters and getters
    public final void setDestination(DENotificationContact destination)
    {
        this.destination = destination;
    }

    public final void setMessage(DENotificationMessage message)
    {
        this.message = message;
    }
    //endregion

    //endregion
}
