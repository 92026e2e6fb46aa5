/*
 * Requests report-card data for the stored register code and keeps the parsed result for callers
 * to read. The request carries only registerCode. On an OK response, onServiceFinished reads the
 * object nested at data.data, takes an optional video string, and rebuilds two lists by loading
 * each JSON element into a new model: time frames and report-card document types. The getters
 * return the same list instances the loader refills, so a later successful call changes lists a
 * caller already holds.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEDocument;
import com.zalrato.parents.models.DETimeFrame;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEReportCardLoader extends DEServiceCaller{
	
	private final ArrayList<DETimeFrame> timeFrames = new ArrayList<DETimeFrame>();
	private final ArrayList<DEDocument> reportCardTypes = new ArrayList<DEDocument>();
	private String reportCardVideo;


	public DEReportCardLoader(Activity activity) {
		super(activity, "responsible", "getReportCard");
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode", getRegisterCode());
		return parameters;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject data)
			throws Exception {
		
		if (response.isResponseOk()) {
			JSONArray jsonTimeFrames;
			JSONObject jsonTImeframe;
			DETimeFrame timeframe;
			JSONArray jsonReportCardTypes;
			JSONObject jsonReportCardType;
			DEDocument reportCardType;
			
			JSONObject jsonData = data.getJSONObject("data").getJSONObject("data");
			// A missing key and a JSON null both become an empty string. Before any OK response
			// the field is still null.
			this.reportCardVideo = (jsonData.has("reportCardVideo") && (!jsonData.isNull("reportCardVideo")))
									?jsonData.getString("reportCardVideo"):"";
			
			jsonTimeFrames = jsonData.getJSONArray("timeFrames");
			// Lists are cleared only on an OK response, so a failed call keeps the previous
			// contents. A missing array throws after the fields handled earlier were already
			// replaced.
			timeFrames.clear();
			for (int i = 0, count = jsonTimeFrames.length(); i < count; i++) {
				jsonTImeframe = jsonTimeFrames.getJSONObject(i);
				timeframe = new DETimeFrame();
				timeframe.load(jsonTImeframe);
				this.timeFrames.add(timeframe);
			}
			
			jsonReportCardTypes = jsonData.getJSONArray("reportCardTypes");
			reportCardTypes.clear();
			for (int i = 0, count = jsonReportCardTypes.length(); i < count; i++) {
				jsonReportCardType = jsonReportCardTypes.getJSONObject(i);
				reportCardType = new DEDocument();
				reportCardType.load(jsonReportCardType);
				this.reportCardTypes.add(reportCardType);
			}
		}
	}
		
	

	public String getReportCardVideo() {
		return reportCardVideo;
	}

	public ArrayList<DETimeFrame> getTimeFrames() {
		return timeFrames;
	}


	




	public ArrayList<DEDocument> getReportCardTypes() {
		return reportCardTypes;
	}
	
	

}
