/*
 * Holds one album media item and shows it in an ImageView. Setting the media or thumbnail URL also
 * stores the last path segment as the matching file name. putInImageView uses the thumbnail pair
 * for video MIME types and the media pair otherwise. It tries the stored copy through DEImage and,
 * if no bitmap is found, starts a download into the same DEImage. The bitmap is set only once the
 * image's service status is COMPLETED.
 */
package com.zalrato.parents.models;

import android.app.Activity;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;

public class DEAlbum
{
    /**
     * Its service status is the state shared between calls: UNKNOWN allows a load attempt, while
     * EXCECUTING blocks a second one.
     */
    private DEImage image = new DEImage();
    private String mediaURL = "";
    private String fileName = "";
    private String thumbnailURL = "";
    private String thumbnailFileName = "";
    private String mimeType = "";
    private Boolean isCoverPageImage = false;
    private String  originalFileName = "";
    private boolean isDownloadingVideo = false;

    public DEAlbum() {
    }

    public boolean isDownloadingVideo() {
        return isDownloadingVideo;
    }

    public void setDownloadingVideo(boolean downloadingVideo) {
        isDownloadingVideo = downloadingVideo;
    }

    public DEImage getImage() {
        return image;
    }

    public void setImage(DEImage image) {
        this.image = image;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setMediaURL(String imageURL) {
        this.mediaURL = imageURL;
        // For example, "media/12/photo.jpg" gives "photo.jpg". A trailing slash is dropped by
        // split, so "media/12/" gives "12", and a null URL throws NullPointerException.
        String[] name = imageURL.split("/");
        fileName = name[name.length - 1];
    }

    public String getFileName() { return fileName; }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setCoverPageImage(Boolean coverPageImage) {
        isCoverPageImage = coverPageImage;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;

        String[] name = thumbnailURL.split("/");
        this.thumbnailFileName = name[name.length - 1];
    }

    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    public void putInImageView(ImageView imageView){

        // A MIME type such as "video/mp4" uses the thumbnail; the default empty MIME type uses the
        // full media.
        if (mimeType.contains("video")) {
            putInImageView(imageView, thumbnailFileName, thumbnailURL);
        } else {
            putInImageView(imageView, fileName, mediaURL);
        }
    }

    private void putInImageView(ImageView imageView, String fileName, String url) {
        if (image.getServiceStatus() == DEServiceStatus.UNKNOWN) {
            // Try the saved copy first; download the image if it is not there.
            if (!this.fileName.isEmpty()) {
                image.setPrefix(fileName);
                image.setIdMedia(1);
                image.loadHighResFromSD();
                if (!image.hasBitmap()) {
                    // The view's context must be an Activity, or this cast throws
                    // ClassCastException.
                    Activity activity = (Activity) imageView.getContext();
                    DEServiceCallerURLImageGet serviceCaller = new DEServiceCallerURLImageGet(activity, image, url);
                    // Marked before the call starts, so later calls made during the download skip
                    // the block above.
                    image.setServiceStatus(DEServiceStatus.EXCECUTING);
                    serviceCaller.setTag(this);
                    serviceCaller.doExecute();
                }
            }
        }
        // While the status is anything else, including during a download, the view is left
        // unchanged.
        if (image.getServiceStatus() == DEServiceStatus.COMPLETED) {
            imageView.setImageBitmap(this.image.getBitmapImage());
        }
    }



}
