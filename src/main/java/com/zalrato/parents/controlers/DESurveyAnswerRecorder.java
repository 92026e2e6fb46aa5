/*
 * Sends a user's survey answers for one document to the survey endpoint and marks the document as
 * answered when the service reports success. The document object is shared with the caller, so the
 * flag change is visible to whoever holds it.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DESurveyDocument;

import org.json.JSONObject;

public class DESurveyAnswerRecorder extends DEServiceCaller {
	private final DESurveyDocument document;
	public static final int POST_TEXT = 1;


	public DESurveyAnswerRecorder(Activity activity, DESurveyDocument document) {
		super(activity, "surveyService", "setAnswer");
		this.document = document;
	}

	protected String getServiceAddress(){
		return DEConnectionManager.getBaseGatewayAddress() + "services/survey/surveyService.php";
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode", getRegisterCode());
		parameters.put("idSurveyDocument", document.getIdSurveyDocument());
		parameters.put("idPost", document.getIdPost());
		// Answers go as the array the document builds, together with the survey document id and
		// post id that identify what is being answered.
		parameters.put("answers", document.getAnswersArray());
		return parameters;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception {
		if(response.isResponseOk()){
			document.setIsAnswerPosted(true);
		}
	}
}
