/*
 * Runs one remote service call for a screen and reports its lifecycle back on the UI thread.
 * doExecute first posts onServiceStart, then picks one of three transports: a Volley request with
 * org.json results, the same request with Jackson results, or a subclass's own doPostMessage run
 * on one static executor shared by every caller. Each failure path moves to the next gateway base
 * address and retries, up to three retries, and then finishes with a DEServiceError response.
 * Finishing stores serviceResponse, calls onServiceFinished, and then calls onServiceFinish on the
 * callback, or on the activity when no callback was given.
 */
package com.zalrato.common.services;

import android.app.Activity;
import android.content.Context;

import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.logger.DELogger;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.volley.DEVolleyCallback;
import com.zalrato.common.volley.DEVolleyCallbackJackson;
import com.zalrato.common.volley.DEVolleyRequest;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class DEServiceCaller {

	/**
	 * Single thread shared by all instances, so custom posts from every caller, retries included,
	 * run one at a time in submission order.
	 */
	protected static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Base captured at construction; rotateGatewayAddress compares it with the process-wide base
	 * to tell whether another caller has already rotated it.
	 */
	private String gatewayBase = DEConnectionManager.getBaseGatewayAddress();
	protected String serviceAddress = gatewayBase + "services/gateway.php";

	protected DEServiceResponse serviceResponse;
	protected String serviceClassName;
	protected String serviceMethodName;
	private String uniqueTag;
	private String registerCode;
	protected Activity activity;
	/**
	 * Loaded from preferences in the constructor; only getServiceParameter reads it, adding a
	 * noCommit flag to the request body.
	 */
	protected Boolean noCommit = false;
	protected boolean isCustomPost = false;
	protected boolean isExecuting;
	protected boolean multipleThreadsEnabled = false;
	protected boolean useJackson = false;
	/**
	 * Retries used in the current doExecute; each failure path retries while this is below 3, so
	 * one execution makes at most four attempts.
	 */
	private int serviceAtepmt = 0;
	/**
	 * Default observer ignores progress, so the transports can report progress without a null
	 * check.
	 */
	protected DEConnectionProgressObserver progressObserver = new DEConnectionProgressObserver() {
		@Override
		public void onDownloadProgress(int progress) {

		}

		@Override
		public void onUploadProgress(int progress) {

		}
	};

	/**
	 * When null, every lifecycle notification casts the activity to ServiceCallback, so the
	 * activity must then implement it.
	 */
	protected ServiceCallback callback;

	public interface ServiceCallback {

		void onServiceStart(DEServiceCaller caller);

		void onServiceFinish(DEServiceCaller caller);

		void onServiceCancel(DEServiceCaller caller);
	}

	public void setServiceCallback( ServiceCallback callback ) {

		this.callback = callback;
	}

	public void setProgressObserver( DEConnectionProgressObserver progressObserver) {

		this.progressObserver = progressObserver;
	}

	protected String getServiceAddress() {

		return serviceAddress;
	}

	public DEServiceCaller(Activity activity, String serviceClassName, String serviceMethodName) {
		this(activity, serviceClassName, serviceMethodName, "");
	}


	public DEServiceCaller(Activity activity, String serviceClassName, String serviceMethodName, String uniqueTag) {
		this((ServiceCallback)null, activity, serviceClassName, serviceMethodName, uniqueTag );
	}

	public DEServiceCaller(ServiceCallback callback,  Activity activity, String serviceClassName, String serviceMethodName) {
		this(callback, activity, serviceClassName, serviceMethodName, "");
	}

	public DEServiceCaller( ServiceCallback callback, Activity activity, String serviceClassName, String serviceMethodName, String uniqueTag) {

		this.activity = activity;
		this.serviceClassName = serviceClassName;
		this.serviceMethodName = serviceMethodName;
		this.uniqueTag = uniqueTag;

		// Register code and noCommit are read once here; getRegisterCode reloads the code only if
		// it was stored empty.
		registerCode = DEUserPreferences.getRegisterCode(activity);
		noCommit = DEUserPreferences.getNoCommit(activity);

		this.callback = callback;
	}

	/**
	 * Example: class Users, method login and the empty tag from the shorter constructors give
	 * "Users.login." with a trailing dot.
	 */
	public String getServiceTag()  {

		return serviceClassName + "." + serviceMethodName + "." + uniqueTag;
	}

	public String getRegisterCode() {

		if (registerCode.isEmpty()) {

			registerCode = DEUserPreferences.getRegisterCode(activity);
		}

		return registerCode;
	}

	public void setRegisterCode(String registerCode) {

		this.registerCode = registerCode;
	}

	public DEServiceResponse getServiceResponse() {

		return serviceResponse;
	}

	public void doExecute() {

		// Resets the retry budget so each execution gets its own three retries; the start
		// notification is queued on the UI thread before the request goes out.
		serviceAtepmt = 0;
		callServiceStarted();

		if(!isCustomPost) {

			if (!useJackson) {
				doCallServiceRegular();
			}
			else {
				doCallServiceJackson();
			}
		}
		else  {

			doCallServiceCustom();
		}
	}

	public boolean isExecuting(){

		return this.isExecuting;
	}

	private void doCallServiceJackson() {

		DELogger.infoBegin(getClass().getSimpleName(), "doCallService");
		// Each retry builds a new request that delegates address, tag and body back to this
		// caller, so it uses the base just rotated. The body comes from getInputServiceParameter,
		// without the flag getServiceParameter adds.
		DEVolleyRequest request = new DEVolleyRequest(serviceClassName, serviceMethodName) {

			@Override
			protected String getServiceAddress() {
				return DEServiceCaller.this.getServiceAddress();
			}

			@Override
			protected String getServiceTag() {
				return DEServiceCaller.this.getServiceTag();
			}

			@Override
			protected JSONObject getParameters(Context context) throws Exception {

				return getInputServiceParameter();
			}
		};

		try {

			isExecuting = true;

			request.postJackson(activity, new DEVolleyCallbackJackson() {

				@Override
				public void onRequestResponse(DEServiceResponse serviceResponse, JsonNode jsonResult) throws Exception {

					// The JWT is stored after the finish notification has been queued, not after
					// it has run; isExecuting also turns false while onServiceFinished may still
					// be pending on the UI thread.
					callServiceFinishedJackson(serviceResponse, jsonResult);
					DEConnectionManager.storeJWT(activity);
					isExecuting = false;
				}

				@Override
				public void onRequestError(Exception e) throws  Exception {

					// Asynchronous failure: retry against the next gateway; once the third retry
					// fails, report a generic unexpected error.
					if(serviceAtepmt < 3) {

						serviceAtepmt++;
						rotateGatewayAddress();
						doCallServiceJackson();
					}
					else {

						serviceResponse = new DEServiceResponse(new DEServiceError(activity, "Internal.Error.Unexpected"));
						callServiceFinishedJackson(serviceResponse, null);
						isExecuting = false;
					}
				}
			});
		}
		catch(SocketTimeoutException exception) {

			// SocketTimeoutException extends IOException, so this catch must stay first; a timeout
			// cancels at once, with no retry and no finish notification, on the calling thread.
			isExecuting = false;
			if(callback != null) {

				callback.onServiceCancel(this);
			}
			else {

				((ServiceCallback) activity).onServiceCancel(this);
			}
		}
		catch (IOException exception)	{

			// A synchronous I/O failure while posting is retried like an asynchronous error, but
			// it ends as a no-internet error.
			if(serviceAtepmt < 3) {

				serviceAtepmt++;
				rotateGatewayAddress();
				doCallServiceJackson();
			}
			else {

				serviceResponse = new DEServiceResponse(new DEServiceError(activity, "Internal.Error.NoInternet"));
				callServiceFinishedJackson(serviceResponse, null);
				isExecuting = false;
			}
		}
		catch (Exception e)	{

			if(serviceAtepmt < 3) {

				serviceAtepmt++;
				rotateGatewayAddress();
				doCallServiceJackson();
			}
			else {

				serviceResponse = new DEServiceResponse(new DEServiceError(activity, "Internal.Error.Unexpected"));
				callServiceFinishedJackson(serviceResponse, null);
				isExecuting = false;
			}
		}
	}

	/**
	 * Result handling is posted to the UI thread; an exception from onServiceFinished or the
	 * callback is only logged, so onServiceFinish is skipped when onServiceFinished throws.
	 */
	protected void callServiceFinished(final DEServiceResponse serviceResponse, final JSONObject jsonResult) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {

					DEServiceCaller.this.serviceResponse = serviceResponse;

					onServiceFinished(serviceResponse, jsonResult);
					if(callback != null) {

						callback.onServiceFinish(DEServiceCaller.this);
					}
					else {

						((ServiceCallback)activity).onServiceFinish(DEServiceCaller.this);
					}
				}
				catch (Exception e) {

					DELogger.log("DEServiceCaller", "doCallServiceRegular", e);
				}
			}
		});
	}

	protected void callServiceStarted() {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {

					if(callback != null) {

						callback.onServiceStart(DEServiceCaller.this);
					}
					else {

						((ServiceCallback)activity).onServiceStart(DEServiceCaller.this);
					}
				}
				catch (Exception e) {

					DELogger.log("DEServiceCaller", "callServiceStarted", e);
				}
			}
		});
	}

	/**
	 * Same flow as callServiceFinished, but it routes to the JsonNode overload of
	 * onServiceFinished, which does nothing unless overridden.
	 */
	protected void callServiceFinishedJackson(final DEServiceResponse serviceResponse, final JsonNode jsonResult) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {

					DEServiceCaller.this.serviceResponse = serviceResponse;

					onServiceFinished(serviceResponse, jsonResult);
					if(callback != null) {

						callback.onServiceFinish(DEServiceCaller.this);
					}
					else {

						((ServiceCallback)activity).onServiceFinish(DEServiceCaller.this);
					}
				}
				catch (Exception e) {

					DELogger.log("DEServiceCaller", "doCallServiceRegular", e);
				}
			}
		});
	}


	/**
	 * doPostMessage must set serviceResponse, because that field is what gets reported. A retry
	 * submits a fresh task, which queues behind any other caller's pending work on the shared
	 * executor.
	 */
	protected void doCallServiceCustom() {

		isExecuting = true;
		executor.submit( new Runnable() {

			@Override
			public void run() {

				try {

					JSONObject jsonResult = doPostMessage();
					callServiceFinished(serviceResponse, jsonResult);
					isExecuting = false;
				}
				catch (Exception e) {

					if(serviceAtepmt < 3) {

						serviceAtepmt++;
						rotateGatewayAddress();
						doCallServiceCustom();
					}
					else {

						serviceResponse = new DEServiceResponse(new DEServiceError(activity, "Internal.Error.Unexpected"));
						callServiceFinished(serviceResponse, null);
						isExecuting = false;
					}
				}
			}
		});
	}


	/**
	 * Example: with this caller on base A and the shared base still A, the shared base rotates to
	 * B and A/services/gateway.php becomes B/services/gateway.php. If another caller already moved
	 * the shared base to B, this caller adopts B without rotating again.
	 */
	protected void rotateGatewayAddress( ) {

		String oldURL = DEConnectionManager.getBaseGatewayAddress();
		if (oldURL.equals(gatewayBase)) {
			DEConnectionManager.rotateBaseGatewayAddress();
		}
		String newURL = DEConnectionManager.getBaseGatewayAddress();

		serviceAddress = serviceAddress.replace(gatewayBase, newURL);
		gatewayBase = newURL;

	}

	protected void doCallServiceRegular() {

		DELogger.infoBegin(getClass().getSimpleName(), "doCallService");
		DEVolleyRequest request = new DEVolleyRequest(serviceClassName, serviceMethodName) {

			@Override
			protected String getServiceAddress() {
				return DEServiceCaller.this.getServiceAddress();
			}

			@Override
			protected String getServiceTag() {
				return DEServiceCaller.this.getServiceTag();
			}

			@Override
			protected JSONObject getParameters(Context context) throws Exception {

				return getInputServiceParameter();
			}
		};

		try {

			isExecuting = true;

			request.post(activity, new DEVolleyCallback() {

				@Override
				public void onRequestResponse(final DEServiceResponse serviceResponse, final JSONObject jsonResult) throws Exception {

					callServiceFinished(serviceResponse, jsonResult);
					DEConnectionManager.storeJWT(activity);
					isExecuting = false;
				}

				@Override
				public void onRequestError(Exception e) throws  Exception {

					if(serviceAtepmt < 3) {

						serviceAtepmt++;
						rotateGatewayAddress();
						doCallServiceRegular();
					}
					else {

						// Volley's error is matched by class simple name, so a no-connection
						// failure after the last retry maps to the no-internet message.
						if (e.getClass().getSimpleName().contains("NoConnectionError")) {

							serviceResponse = new DEServiceResponse(new DEServiceError(activity, "Internal.Error.NoInternet"));
						}
						else {

							serviceResponse = new DEServiceResponse(new DEServiceError(activity, "Internal.Error.Unexpected"));
						}
						callServiceFinished(serviceResponse, null);
						isExecuting = false;
					}
				}
			});
		}
		catch(SocketTimeoutException exception) {

			isExecuting = false;
			if(callback != null) {

				callback.onServiceCancel(this);
			}
			else {

				((ServiceCallback) activity).onServiceCancel(this);
			}
		}
		catch (IOException exception)	{

			if(serviceAtepmt < 3) {

				serviceAtepmt++;
				rotateGatewayAddress();
				doCallServiceRegular();
			}
			else {

				serviceResponse = new DEServiceResponse(new DEServiceError(activity, "Internal.Error.NoInternet"));
				callServiceFinished(serviceResponse, null);
				isExecuting = false;
			}
		}
		catch (Exception e)	{

			if(serviceAtepmt < 3) {

				serviceAtepmt++;
				rotateGatewayAddress();
				doCallServiceRegular();
			}
			else {

				serviceResponse = new DEServiceResponse(new DEServiceError(activity, "Internal.Error.Unexpected"));
				callServiceFinished(serviceResponse, null);
				isExecuting = false;
			}
		}
	}

	/**
	 * Used by the custom-post subclasses; it adds noCommit to the object from
	 * getInputServiceParameter, which must not be null while noCommit is set.
	 */
	protected JSONObject getServiceParameter( ) throws Exception {

		JSONObject serviceParameters = getInputServiceParameter();
		if(noCommit) {
			serviceParameters.put("noCommit", true);
		}
		return serviceParameters;
	}

	public boolean isMultipleThreadsEnabled() {
		return multipleThreadsEnabled;
	}

	public void setMultipleThreadsEnabled(boolean multipleThreadsEnabled) {
		this.multipleThreadsEnabled = multipleThreadsEnabled;
	}

	public abstract JSONObject getInputServiceParameter( ) throws Exception;

	/**
	 * Default timeout; DEServiceCallerImageSet raises it when an image will be uploaded.
	 */
	public long getTaskTimeOut( ) {

		return 30000;
	}
	public abstract void onServiceFinished(DEServiceResponse serviceResponse, JSONObject jsonResult) throws Exception;

	/**
	 * Jackson results arrive here; the default ignores them, so subclasses that set useJackson
	 * override this overload.
	 */
	public void onServiceFinished(DEServiceResponse serviceResponse, JsonNode jsonResult) throws Exception {

	}

	// Overridden by subclasses that do their own posting (isCustomPost); runs on the executor thread
	protected JSONObject doPostMessage( ) throws Exception {

		return null;
	}
}
