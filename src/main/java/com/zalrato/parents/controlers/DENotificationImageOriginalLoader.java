/*
 * Gets the full image of a notification, keeping a local copy identified by the prefix "recado"
 * and the notification id. doExecute first looks for that copy; if it exists, it is loaded and set
 * as the current image, and the service call still runs. After the call, an image whose prefix is
 * still empty is named with the id and prefix, saved, and reloaded from storage. Call
 * setIdNotification first; it also clears any previous image.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerImageGet;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DENotificationImageOriginalLoader extends DEServiceCallerImageGet
{
    private Integer idNotification;

    private static final String IMAGE_PREFIX = "recado";
    /**
     * Value passed to loadFromSD both for the local copy and after saving a new one.
     */
    private final Integer IMAGE_RESOLUTION = 2000;

    //region overridden methods
    public DENotificationImageOriginalLoader(Activity context)
    {
        super(context, "responsible", "getNotificationContentsRawData");
    }

    @Override
    public void doExecute()
    {
        DEImage image = new DEImage();
        image.setIdMedia(idNotification.intValue());
        image.setPrefix(IMAGE_PREFIX);
        if (image.existsImage())
        {
            image.loadFromSD(IMAGE_RESOLUTION);
            this.setImage(image);
        }

        // The base call runs even when a local copy was found, so the server is queried either
        // way.
        super.doExecute();
    }
    @Override
    public JSONObject getInputServiceParameter() throws Exception
    {
        JSONObject data = new JSONObject();
        data.put("idNotification", idNotification);

        JSONObject parameter = new JSONObject();
        parameter.put("registerCode", this.getRegisterCode());
        parameter.put("data", data);

        return parameter;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception
    {
        // An image loaded from storage in doExecute already has the prefix, so it is not saved
        // again. Only an image without one is named here before saveImage, which lets the next
        // doExecute find it with existsImage.
        if (getImage().getPrefix().isEmpty())
        {
            try
            {
                getImage().setIdMedia(idNotification.intValue());
                getImage().setPrefix(IMAGE_PREFIX);
                getImage().saveImage();
                getImage().loadFromSD(IMAGE_RESOLUTION);
            }
            catch (Exception e)
            {
                // A failure here is only printed; the image stays as the base class set it.
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region setters and getters
    public final Integer getIdNotification()
    {
        return idNotification;
    }
    public final void setIdNotification(Integer idNotification)
    {
        this.idNotification = idNotification;
        // Clearing the image stops a previous notification's image from carrying over to the new
        // id.
        this.setImage(null);
    }
    //endregion
}
