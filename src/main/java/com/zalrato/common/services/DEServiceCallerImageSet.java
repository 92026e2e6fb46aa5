/*
 * Uploads an image's bytes and then posts the service call that refers to them, all inside
 * doPostMessage on the shared executor. The subclass supplies the image through getImage and the
 * request body through getInputServiceParameter. The hash returned by the upload is put into that
 * body's data object before the post.
 */
package com.zalrato.common.services;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.preferences.DEUserPreferences;

import org.json.JSONObject;

public abstract class DEServiceCallerImageSet extends DEServiceCaller {

	public abstract DEImage getImage();

	public DEServiceCallerImageSet(Activity activity, String serviceClassName, String serviceMethodName) {

		super(activity, serviceClassName, serviceMethodName);
		isCustomPost = true;
	}

	/**
	 * Reset at the start of each doPostMessage, so each attempt sends only the hash its own upload
	 * returned, or null when there is no bitmap.
	 */
	protected String uploadHash =  null;

	@Override
	public long getTaskTimeOut( ) {

		// Doubles the default 30000 only when there is a bitmap to upload.
		DEImage image = getImage();
		if(image != null) {

			if (image.getBitmapImage() != null) {

				return 60000;
			}
		}

		return 30000;
	}

	@Override
	protected JSONObject doPostMessage() throws Exception  {

		uploadHash = null;
		JSONObject jsonResult;
		DEImage image = getImage();

		if(image != null) {

			if(image.getBitmapImage() != null) {

				uploadHash = DEConnectionManager.doUploadBytes("https://www.googleapis.com/upload/storage/v1/b/example-bucket/o", image.toByteArray(), progressObserver);
			}
		}

		JSONObject serviceParams = getServiceParameter();
		if(serviceParams != null) {

			// The hash is added only when the body has a data object; otherwise it is not sent at
			// all.
			if(serviceParams.has("data")) {

				serviceParams.getJSONObject("data").put("uploadHash", uploadHash);
			}
		}

		String requestType = DEUserPreferences.getRequestType(activity);
		String cookie = DEUserPreferences.getAppCookie(activity);
		// Videos also send their thumbnail bytes with the post; plain images send the parameters
		// alone.
		if(image instanceof DEVideo) {

			jsonResult = DEConnectionManager.doPostMessage(requestType, cookie, getServiceAddress(), serviceClassName, serviceMethodName, serviceParams, ((DEVideo) image).getThumbnailBytes(), progressObserver);
		}
		else {

			jsonResult = DEConnectionManager.doPostMessage(requestType, cookie, getServiceAddress(), serviceClassName, serviceMethodName, serviceParams, progressObserver);
		}

		serviceResponse = DEConnectionManager.getServiceResponse(jsonResult);

		return jsonResult;
	}
}
