/*
 * Fetches students and loads them into a list model, optionally with a callback passed to the base
 * caller. The response is stored on the list whatever its status, but the data array is loaded
 * only on success. getStudentByID then searches that loaded list.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEStudent;
import com.zalrato.parents.models.DEStudentList;

import org.json.JSONObject;

public class DEStudentsDataLoader extends DEServiceCaller {
	private final DEStudentList studentList;

	public DEStudentsDataLoader(Activity activity) {
		super(activity, "responsible", "getStudentsData");
		this.studentList = new DEStudentList();
	}
	
	public DEStudentsDataLoader(ServiceCallback callBack, Activity activity) {
		super(callBack, activity, "responsible", "getStudentsData");
		this.studentList = new DEStudentList();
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
		studentList.setServiceResponse(response);
		if(response.isResponseOk()){
			studentList.load(data.getJSONArray("data"));
		}
	}
	
	public final DEStudentList getStudentList(){
		return this.studentList;
	}

	/**
	 * Linear scan that returns the first student whose id equals the argument, or null when none
	 * matches or nothing has been loaded.
	 */
	public final DEStudent getStudentByID(Long id) {
		for(DEStudent student : studentList.getList()){
			if (student.getIdStudent().equals(id)){
				return student;
			}
		}
		
		return null;
	}

}
