package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DEStudentData implements Comparable<DEStudentData> {
    private Integer           idStudent;
    private String            name;
    private DEServiceResponse serviceResponse;

    public DEStudentData() {
        this.idStudent = 0;
        this.name = "Todos";
        this.serviceResponse = new DEServiceResponse(true);
    }

    /**
     * idStudent is read through JSONSafe. The name is replaced only when the key is present.
     */
    public final void load(final JSONObject value) throws Exception {
        final JSONSafe jsonSafe = new JSONSafe(value);
        this.setIdStudent(jsonSafe.getInt("idStudent"));
        if (jsonSafe.has("name")) {
            this.setName(jsonSafe.getString("name"));
        }
    }

    public final JSONObject save() throws Exception {
        final JSONObject obj = new JSONObject();
        obj.put("idStudent", this.getIdStudent());
        obj.put("name", this.getName());
        return obj;
    }

    public final DEServiceResponse getServiceResponse() {
        return this.serviceResponse;
    }

    public final void setServiceResponse(final DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public Integer getIdStudent() {
        return idStudent;
    }

    public void setIdStudent(final Integer idStudent) {
        this.idStudent = idStudent;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Uses case-sensitive String order, so "b" sorts after "Z".
     */
    @Override
    public int compareTo(final DEStudentData reference) {
        return this.getName().compareTo(reference.getName());
    }
}
