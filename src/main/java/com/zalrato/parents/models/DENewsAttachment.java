/*
 * Wraps one news attachment's full image and thumbnail, each a DEImage with its own URL. load sets
 * the URLs and gives both images distinct prefixes built from the news id and the attachment's
 * position. showInViewer and putThumbnailInImageView try memory first, then storage, then a URL
 * download. isLoading reports whether either download is running.
 */
package com.zalrato.parents.models;

import android.app.Activity;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;

import org.json.JSONObject;

public class DENewsAttachment {


    private String thumbnailUrl;
    private final DEImage thumbnail = new DEImage();

    private String imageUrl;
    private final DEImage image = new DEImage();
    private String mimeType;

    public DEImage getImage() { return image; }
    public DEImage getThumbnail() { return thumbnail; }

    /**
     * load must run before the show methods, since they call isEmpty on the URLs it sets. For
     * newsId 15 and idx 2, the prefixes are newsAttachmentImage15_2 and
     * newsAttachmentThumbnail15_2, and both images get idMedia 2.
     */
    public final void load(JSONObject jobj, long newsId, int idx) throws Exception {
        JSONSafe js = new JSONSafe(jobj);

        this.thumbnailUrl = js.getString("thumbnail");
        this.mimeType = js.getString("mimeType");
        this.imageUrl = js.getString("image");

        this.image.setPrefix(String.format("newsAttachmentImage%d_%d", newsId, idx));
        this.image.setIdMedia(idx);

        this.thumbnail.setPrefix(String.format("newsAttachmentThumbnail%d_%d", newsId, idx));
        this.thumbnail.setIdMedia(idx);
    }

    public void showInViewer(Activity activity) {
        if (image.hasBitmap()) {
            image.showInImageViewer(activity, "com.zalrato.parents.desenvolver");
            return;
        }

        // Waits up to 2000 ms for the stored image; the thumbnail path allows only 200 ms.
        final int tryMsToWait = 2000;
        if (image.loadFromSD(tryMsToWait)) {
            image.showInImageViewer(activity, "com.zalrato.parents.desenvolver");
            return;
        }

        // Setting EXCECUTING before doExecute means a repeated call sees a status other than
        // UNKNOWN and does not start a second download.
        if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !imageUrl.isEmpty()) {
            // load from url
            DEServiceCallerURLImageGet service = new DEServiceCallerURLImageGet(activity, this.image, imageUrl);
            image.setServiceStatus(DEServiceStatus.EXCECUTING);
            service.setTag(this);
            service.doExecute();
        }
    }

    public boolean isLoading() {
        return image.getServiceStatus() == DEServiceStatus.EXCECUTING
            || thumbnail.getServiceStatus() == DEServiceStatus.EXCECUTING;
    }

    public void putThumbnailInImageView(ImageView imageView) {
        if (thumbnail.hasBitmap()){
            imageView.setImageBitmap(thumbnail.getBitmapImage());
            return;
        }

        final int tryMsToWait = 200;
        if (thumbnail.loadFromSD(tryMsToWait)) {
            imageView.setImageBitmap(thumbnail.getBitmapImage());
            return;
        }

        if (thumbnail.getServiceStatus() == DEServiceStatus.UNKNOWN && !thumbnailUrl.isEmpty()) {
            // load from url
            Activity context = (Activity) imageView.getContext();
            DEServiceCallerURLImageGet service = new DEServiceCallerURLImageGet(context, this.thumbnail, thumbnailUrl);
            thumbnail.setServiceStatus(DEServiceStatus.EXCECUTING);
            service.setTag(this);
            service.doExecute();
        }
    }
}
