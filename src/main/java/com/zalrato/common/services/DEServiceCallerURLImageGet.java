/*
 * Downloads an image from a fixed URL into a DEImage supplied by the caller, using the custom-post
 * path so the work runs on the shared executor. doExecute marks the image as executing,
 * doPostMessage downloads into it, and onServiceFinished marks it completed or errored from the
 * response.
 */
package com.zalrato.common.services;

import android.app.Activity;

import com.zalrato.common.file.DEImage;

import org.json.JSONObject;

public class DEServiceCallerURLImageGet extends DEServiceCaller {

	private DEImage image;
	private String URLAddress;
	private Object tag;

	public DEServiceCallerURLImageGet(Activity activity, DEImage image, String URLAddress) {
		// Class and method names are empty; getServiceAddress returns the URL instead of the
		// gateway address.
		super(activity, "", "");

		this.image = image;
		multipleThreadsEnabled = true;
		this.URLAddress = URLAddress;
		this.isCustomPost = true;
	}

	public DEServiceCallerURLImageGet(ServiceCallback callback, Activity activity, DEImage image, String URLAddress) {
		super(callback, activity, "", "");

		this.image = image;
		multipleThreadsEnabled = true;
		this.URLAddress = URLAddress;
		this.isCustomPost = true;
	}

	public Object getTag() {

		return tag;
	}

	public void setTag(Object tag) {

		this.tag = tag;
	}

	@Override
	protected String getServiceAddress( ) {

		return this.URLAddress;
	}

	@Override
	public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {

		if (serviceResponse.isResponseOk()) {

			this.image.setServiceStatus(DEServiceStatus.COMPLETED);
		} else {

			this.image.setServiceStatus(DEServiceStatus.ERROR);
		}
	}

	public final DEImage getImage() {

		return this.image;
	}

	@Override
	public void doExecute() {

		if(this.image != null) {

			this.image.setServiceStatus(DEServiceStatus.EXCECUTING);
		}

		super.doExecute();
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		return null;
	}

	@Override
	protected JSONObject doPostMessage() throws Exception {

		if (this.image != null) {

			DEConnectionManager.doDownloadImage(getServiceAddress(), this.image, progressObserver);
			// Success is reported whenever the download returns normally; an exception thrown by
			// it goes to the base retry logic instead.
			this.serviceResponse = new DEServiceResponse(true);
		}
		else {

			this.serviceResponse = new DEServiceResponse(true);
		}

		return null;
	}
}
