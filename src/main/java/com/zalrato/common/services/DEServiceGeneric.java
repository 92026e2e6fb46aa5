/*
 * Base for ad hoc service calls that fill a JSONObject of parameters up front and split the result
 * into onResponseOk or onResponseError. It gives the base caller a no-op callback, so the activity
 * need not implement ServiceCallback. It also passes a random 18-character tag, so each instance
 * gets a distinct service tag.
 */
package com.zalrato.common.services;

import android.app.Activity;

import com.zalrato.common.error.DEServiceError;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DEServiceGeneric extends DEServiceCaller {

	protected JSONObject serviceParameters = new JSONObject();

	protected static String getSaltString() {
		String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		StringBuilder salt = new StringBuilder();
		Random rnd = new Random();
		while (salt.length()  < 18) { // length of the random string.
			// nextFloat is in [0, 1), so the index stays within 0 to 35 for the 36 characters; 0.5
			// gives index 18, the character S.
			int index = (int) (rnd.nextFloat() * SALTCHARS.length());
			salt.append(SALTCHARS.charAt(index));
		}
		return salt.toString();

	}

	public DEServiceGeneric(Activity activity) {
		super(new ServiceCallback() {

			@Override
			public void onServiceStart(DEServiceCaller caller) {

			}

			@Override
			public void onServiceFinish(DEServiceCaller caller) {

			}

			@Override
			public void onServiceCancel(DEServiceCaller caller) {

			}
		}, activity, "", "", getSaltString());
		try {
			// Runs before any subclass field initializer or constructor body, so it can rely on
			// serviceParameters, already set, but not on subclass fields. A JSONException here is
			// printed, and the call goes ahead with whatever was filled.
			fillServiceParameters();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public abstract void fillServiceParameters() throws JSONException;

	public abstract void onResponseOk(JSONObject jsonResult) throws Exception;

	public void onResponseError(DEServiceError error) {

	}

	/**
	 * Always true for this class, whatever setMultipleThreadsEnabled stored.
	 */
	@Override
	public boolean isMultipleThreadsEnabled() {
		return true;
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		return this.serviceParameters;
	}

	@Override
	public void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception {
		if (serviceResponse.isResponseOk()) {
			onResponseOk(jsonResult);
		} else {
			onResponseError(serviceResponse.getServiceError());
		}

	}

}
