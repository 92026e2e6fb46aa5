/*
 * Fetches an image through the gateway using the custom-post path, so the work runs on the shared
 * executor. doPostMessage skips the network when the held image already has a bitmap and reports
 * success. Otherwise it replaces the image with the one DEConnectionManager returns, along with
 * that image's service response. The JSON result is always null, so subclasses read the outcome
 * through getImage.
 */
package com.zalrato.common.services;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;

import org.json.JSONObject;

public abstract class DEServiceCallerImageGet extends DEServiceCaller {

	/**
	 * Every constructor starts this as an empty DEImage; setImage can supply one that is already
	 * loaded, which makes the next execution a success without any request.
	 */
	private DEImage image;

	public DEServiceCallerImageGet( Activity activity, String serviceClassName, String serviceMethodName) {

		super(activity, serviceClassName, serviceMethodName);
		this.image = new DEImage();
		isCustomPost = true;
	}

	public DEServiceCallerImageGet( Activity activity, String serviceClassName, String serviceMethodName, String uniqueTag) {

		super(activity, serviceClassName, serviceMethodName, uniqueTag);
		this.image = new DEImage();
		isCustomPost = true;
	}

	public DEServiceCallerImageGet(ServiceCallback callback, Activity activity, String serviceClassName, String serviceMethodName) {
		super(callback, activity, serviceClassName, serviceMethodName);
		this.image = new DEImage();
		isCustomPost = true;
	}

	public DEServiceCallerImageGet(ServiceCallback callback, Activity activity, String serviceClassName, String serviceMethodName, String uniqueTag) {
		super(callback, activity, serviceClassName, serviceMethodName, uniqueTag);
		this.image = new DEImage();
		isCustomPost = true;
	}

	public final DEImage getImage() {

		return image;
	}

	protected final void setImage(DEImage image) {

		this.image = image;
	}

	@Override
	protected JSONObject doPostMessage() throws Exception  {

		String requestType = DEUserPreferences.getRequestType(activity);
		String cookie = DEUserPreferences.getAppCookie(activity);

		if (image == null || !image.hasBitmap()) {

			// The request body comes from getServiceParameter, so the noCommit flag is included
			// when it is set.
			image = DEConnectionManager.doQueryImage(requestType, cookie, getServiceAddress(), serviceClassName, serviceMethodName, getServiceParameter(), progressObserver);
			serviceResponse = image.getServiceResponse();
		}
		else {

			serviceResponse = new DEServiceResponse(true);
		}

		return null;
	}
}
