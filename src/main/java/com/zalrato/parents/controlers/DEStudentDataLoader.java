/*
 * Calls getStudentToArrival on the gateway endpoint and loads the returned array into a list model
 * that callers read through getStudentDataList. Before the call, callers may restrict the request
 * to chosen students with setSelectedStudents. The list keeps the service response even when the
 * call fails.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEStudentData;
import com.zalrato.parents.models.DEStudentDataList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEStudentDataLoader extends DEServiceCaller {
	private final DEStudentDataList studentDataList;
	private ArrayList<DEStudentData> selectedStudents;
	
	public DEStudentDataLoader(Activity activity) {
		super(activity, "responsible", "getStudentToArrival");
		this.studentDataList = new DEStudentDataList();
	}
	
	/**
	 * Stores the caller's list reference rather than a copy, so later changes to that list affect
	 * the ids sent.
	 */
	public void setSelectedStudents(ArrayList<DEStudentData> students){
		selectedStudents = students;
	}
	
	protected String getServiceAddress() {
		return DEConnectionManager.getBaseGatewayAddress() + "services/gateway.php";
	}

	@Override
	public JSONObject getInputServiceParameter() throws Exception {
		JSONObject parameters = new JSONObject();
		parameters.put("registerCode", getRegisterCode());
		
		// A null or empty selection leaves out studentIds. Otherwise each student adds its id in
		// list order; for example, students with ids 5 and 9 send [5, 9].
		if((selectedStudents != null)&&(!selectedStudents.isEmpty())){
			JSONArray studentsArray = new JSONArray();
			for(DEStudentData data : selectedStudents){
				studentsArray.put(data.getIdStudent());
			}
			parameters.put("studentIds", studentsArray);
		}
		return parameters;
	}

	@Override
	public void onServiceFinished(DEServiceResponse response, JSONObject data)
			throws Exception {
		// Set before the status check so callers can inspect a failed response through the list.
		studentDataList.setServiceResponse(response);
		if(response.isResponseOk()){
			studentDataList.load(data.getJSONArray("data"));
		}
		
	}
	
	public final DEStudentDataList getStudentDataList(){
		return this.studentDataList;
	}

}
