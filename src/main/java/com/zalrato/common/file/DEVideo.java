/*
 * Treats an mp4 video as a DEImage whose bitmap holds only a preview frame and whose byte content
 * is the video file itself. Setting the path regenerates the preview through makeThumbnail.
 * toByteArray reads the file at that path, while getThumbnailBytes gives the preview as tagged
 * JPEG bytes. showInVideoViewer opens the video in an external player and copies it to the user's
 * media store, preferring a set Uri over the path.
 */
package com.zalrato.common.file;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class DEVideo extends DEImage {

	public DEVideo() {
		super();
		setMimeType("video/mp4");
	}

	public void makeThumbnail() {
		if (absolutePath != null && !absolutePath.equals("")) {
			// Produces a small preview frame, and the result may be null when the video cannot be
			// read.
			// A path with no readable video yet (saveImage names the target before writing) keeps
			// the preview there is.
			Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(absolutePath, MediaStore.Images.Thumbnails.MICRO_KIND);
			if (thumbnail != null)
				bitmapImage = thumbnail;
		}
	}

	/**
	 * Every path change, including those made by saveImage and fromFileName, triggers a new
	 * preview attempt.
	 */
	@Override
	public void setAbsolutePath(String value) {
		super.setAbsolutePath(value);
		makeThumbnail();
	}

	@Override
	public byte[] toByteArray() {
		// Returns the raw video rather than a compressed bitmap; it returns null when no path is
		// set or the file cannot be read, and toString then yields an empty string.
		if ( absolutePath != null && !absolutePath.isEmpty() ) {
			byte[] videoData = DEFileManager.getFileContents(absolutePath);
			if (videoData != null)
				return videoData;
		}
		return null;
	}

	public byte[] getThumbnailBytes() {
		if (getBitmapImage() != null) {
			// The fixed ASCII tag goes in front of the image data; for example, the 20 tag bytes
			// plus a 5000-byte JPEG give 5020 bytes.
			byte[] tag = "#DE_VIDEO_THUMBNAIL=".getBytes();
			// super.toByteArray compresses the bitmap as JPEG at quality 90, because this class's
			// own toByteArray returns the video.
			byte[] dataImg = super.toByteArray();
			byte[] dataOut = new byte[tag.length + dataImg.length];
			System.arraycopy(tag, 0, dataOut, 0, tag.length);
			System.arraycopy(dataImg, 0, dataOut, tag.length, dataImg.length);
			return dataOut;
		}
		return null;
	}

	private void showVideoFromUri(Activity activity, Uri uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setDataAndType(uri, "video/*");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}

	public void showInVideoViewer(Activity activity, String authority) {
		try {
			Uri uri = getUri();
			// A set Uri wins; it is shown and copied to the media store on every SDK level, with
			// no pre-Q scan.
			if (uri != null) {
				showVideoFromUri(activity, uri);
				putInUserFiles(uri);
				return;
			}
			if (absolutePath != null && !absolutePath.equals("")) {
				File file = new File(absolutePath);
				Uri videoUri = FileProvider.getUriForFile(activity, authority, file);
				showVideoFromUri(activity, videoUri);
				// From Android Q the file is copied into MediaStore; older versions only notify
				// the media scanner of the path.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					putInUserFiles(videoUri);
				} else {
					DEFileManager.notifyMediaFile(absolutePath, getMimeType());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getFileName() {
		// Ignores prefix and suffix, so getBitmapImageFile, saveImage and putInUserFiles use this
		// name, while the thumbnail and cache files still build their names from prefix and
		// suffix.
		return "Video_" + getIdMedia() + ".mp4";
	}
}
